/*
 * Holds the app's whole state and logic, one instance a process (Engine.get), shared by
 * TransferActivity and TransferService. It runs the UploadServer with its hooks: the Sink and
 * Listener that land received files in Download/MoopTransfer and keep the Incoming rows, the Gate
 * that applies the privacy toggles and raises Approvals, and the Web and Files hooks that answer
 * /id, QR pairing (/pair) and browsing (/list, /file). It sends the outbox, runs discovery and
 * pairing on worker threads, and keeps settings, saved devices (Pairing.Store), last-known
 * addresses and history in SharedPreferences. Listeners hear every change on the main thread.
 */
package moop.share;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class Engine {

    /** What the activity hears: changes (redraw), short messages and incoming approvals. */
    public interface Listener {
        void onChanged();
        void onToast(String m);
        void onApproval(Approval a);
    }

    /** An item of the outbox; state 0 queued, 1 sending, 2 done, 3 failed. */
    public static final class SendItem {
        /**
         * Assigned by queue from a counter it increments under the outbox lock, so ids start at 1
         * and rise in the order items are queued; removeItem finds an item by this id.
         */
        public final long id;
        public final String name, text;
        /**
         * Null for a text item; send picks the text or the document as the source by whether text
         * is set.
         */
        final Uri uri;
        /**
         * size stays -1 until send counts the bytes, when the provider reports no size; sent goes
         * back to 0 at the start of each attempt.
         */
        public volatile long size, sent;
        /**
         * attempt goes up by one on each call to send, retries included.
         */
        public volatile int state, attempt;
        /**
         * Bytes per second since this attempt began: 5,000,000 bytes sent after 2,000 ms gives
         * 2,500,000.0.
         */
        public volatile double speed;
        /**
         * Null after a success; otherwise the error that UploadClient.send returned, or the
         * message of what it threw.
         */
        public volatile String err;

        SendItem(long id, String name, long size, Uri uri, String text) {
            this.id = id; this.name = name; this.size = size; this.uri = uri; this.text = text;
        }
    }

    /** An Incoming row; state 0 receiving, 1 received, 2 failed. text is set for a received text. */
    public static final class RecvRow {
        /**
         * from is the name the sender gave in its request, or its host address when it gave none;
         * for a pull it is the device's name.
         */
        public final String name, from;
        public final long size;
        public volatile long done;
        public volatile int state;
        public volatile double speed;
        public volatile String err, text;
        /**
         * Set when the row is made, which happens as the upload starts, so speed counts from the
         * start of the transfer.
         */
        final long t0 = System.currentTimeMillis();
        /**
         * Set by the sink's open for a file upload; the sink's done deletes it when the upload
         * fails, so a failed file leaves no partial file behind.
         */
        File file;
        /**
         * Holds a text upload in memory; the sink's done turns it into text once the upload
         * succeeds.
         */
        ByteArrayOutputStream buf;

        RecvRow(String name, String from, long size) { this.name = name; this.from = from; this.size = size; }
    }

    /** A history entry, in or out. */
    public static final class Hist {
        public final boolean incoming, ok;
        public final String name, dev;
        /**
         * ts is wall-clock milliseconds at the time addHist ran.
         */
        public final long size, ts;

        /**
         * The order of the arguments differs from the stored line, which saveHistory writes as
         * incoming, ok, size, ts, name, dev; the constructor of Engine maps f[0], f[4], f[2],
         * f[5], f[3], f[1] back to this order.
         */
        Hist(boolean incoming, String name, long size, String dev, long ts, boolean ok) {
            this.incoming = incoming; this.name = name; this.size = size; this.dev = dev; this.ts = ts; this.ok = ok;
        }
    }

    /**
     * An incoming transfer waiting for the user's answer: resolve 0 refuses, 1 accepts once, 2
     * accepts and saves the sender. The first answer counts.
     */
    public final class Approval {
        /**
         * Unique within the process. The approval's notification uses 1000 + id, and its actions
         * use request codes id * 4 + r.
         */
        public final int id = ids.incrementAndGet();
        public final String title, msg;
        /**
         * True only when the request carried both a device id and a name, since saving a sender
         * needs both.
         */
        public final boolean canSave;
        /**
         * Released once by the first resolve; ask waits on it.
         */
        private final CountDownLatch answered = new CountDownLatch(1);
        /**
         * Written before the latch is released, so ask reads it only after the answer is in.
         */
        private volatile int result;

        Approval(String title, String msg, boolean canSave) { this.title = title; this.msg = msg; this.canSave = canSave; }

        public void resolve(int r) {
            synchronized (this) {
                // A later answer returns here and leaves result as it was; for example, a
                // notification tap that comes after the timeout has already resolved 0.
                if (answered.getCount() == 0) return;
                result = r;
                answered.countDown();
            }
            // These steps run only for the first answer, including the timeout's 0, so the
            // approval leaves the pending list and its notification is cancelled once.
            pending.remove(this);
            notifications().cancel(1000 + id);
        }
    }

    /** Name of the empty upload by which pairWith asks another device to save this one. */
    static final String PAIR_NAME = ".moop-pair";
    /** X-Mime of a text item; the receiver keeps it as the row's text. */
    static final String TEXT_MIME = "text/x-moop-text";
    /** How long an unanswered approval waits before it counts as refused. */
    static long approvalWaitMs = 60000;
    private static final String CHANNEL = "moop";
    static Engine instance;

    public final Pairing pairing;
    /** The main thread, where listeners are called and the activity posts its results. */
    public final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Replaced by the port that start actually bound, which may differ from DEFAULT_PORT;
     * discovery replies, NSD, the report and the notification all show this value.
     */
    public volatile int port = Proto.DEFAULT_PORT;
    /**
     * Read by the activity after each change: the pairing progress line, the last discovery's
     * per-step log, and the device report.
     */
    public volatile String pairStatus = "", diag = "", reportSummary = "";
    public volatile boolean pairOk;

    private final Context app;
    private final SharedPreferences prefs;
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    /**
     * Approvals that are still waiting, oldest first; firstPending gives the activity the first
     * one.
     */
    private final List<Approval> pending = new CopyOnWriteArrayList<Approval>();
    /**
     * The lists are copy-on-write, so server threads, worker threads and the main thread can read
     * and change them at once, and a loop may remove items from the list it walks.
     */
    private final List<SendItem> outbox = new CopyOnWriteArrayList<SendItem>();
    private final List<RecvRow> recv = new CopyOnWriteArrayList<RecvRow>();
    private final List<Hist> history = new CopyOnWriteArrayList<Hist>();
    /**
     * Links one upload's hooks (onStart, the sink's open and done, onProgress, onDone) to its row.
     * Each of them looks up the row on its own thread, so uploads on separate threads never share
     * a row. The pair upload gets no row, so the lookup stays null for it.
     */
    private final ThreadLocal<RecvRow> current = new ThreadLocal<RecvRow>();
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * Replaced as a whole by discover and never changed in place, so a reader keeps a stable list.
     */
    private volatile List<Discovery.Device> nearby = new ArrayList<Discovery.Device>();
    private volatile Discovery.Device target;
    private volatile boolean scanning, sending;
    /**
     * The activity now in front. When there is one, approvals go to the listeners; otherwise they
     * go to a notification.
     */
    private volatile Activity front;
    /**
     * Guarded by the engine's lock: start, stop and running are synchronized on it.
     */
    private UploadServer server;
    private DatagramSocket responder;
    private NsdManager.RegistrationListener nsdReg;
    /**
     * Guarded by the outbox lock in queue.
     */
    private long nextItem;

    /**
     * Synchronized, so concurrent first calls still make a single engine. The engine keeps the
     * application context, so it holds on to no activity.
     */
    public static synchronized Engine get(Context c) {
        if (instance == null) instance = new Engine(c.getApplicationContext(), "moop");
        return instance;
    }

    /** One device's engine over the preferences file prefsName. */
    Engine(Context app, String prefsName) {
        this.app = app;
        prefs = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Keeps the saved devices in the same preferences file; apply writes in the background.
        pairing = new Pairing(new Pairing.Store() {
            public String get(String k) { return prefs.getString(k, null); }
            public void put(String k, String v) { prefs.edit().putString(k, v).apply(); }
        }, Build.MODEL);
        // An empty or missing "hist" gives one empty line, which splits into a single field and
        // fails the six-field check, so history starts empty.
        for (String line : prefs.getString("hist", "").split("\n")) {
            String[] f = line.split("\t");
            if (f.length == 6) history.add(new Hist(f[0].equals("1"), Proto.dec(f[4]),
                    Long.parseLong(f[2]), Proto.dec(f[5]), Long.parseLong(f[3]), f[1].equals("1")));
        }
    }

    // ======== listeners ========
    public void addListener(Listener l) { listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }
    public void setFront(Activity a) { front = a; }
    /**
     * Clears only if a is still in front, so an activity that has already taken its place is not
     * lost when the old one leaves.
     */
    public void clearFront(Activity a) { if (front == a) front = null; }

    /**
     * Callable from any thread; listeners always run on the main thread.
     */
    private void changed() {
        ui.post(() -> { for (Listener l : listeners) l.onChanged(); });
    }

    private void toast(String m) {
        ui.post(() -> { for (Listener l : listeners) l.onToast(m); });
    }

    // ======== receiving ========
    public synchronized boolean running() { return server != null; }

    /** Starts receiving (once): the server on DEFAULT_PORT or the next free one, the UDP responder and NSD. */
    public synchronized void start() {
        // A second start while running does nothing.
        if (server != null) return;
        UploadServer s = new UploadServer(sink, recvListener);
        s.setGate(this::approve);
        s.setWeb(this::body);
        s.setFiles((path, host) -> shared(path));
        s.setPairing(pairing);
        try {
            // Tries DEFAULT_PORT first and returns the port that was bound.
            port = s.start(Proto.DEFAULT_PORT);
        } catch (IOException e) {
            toast("مقدرناش نشغّل الاستقبال: " + e.getMessage());
            // server stays null, so start can be tried again later.
            return;
        }
        server = s;
        UploadClient.setPairing(pairing);
        // Whatever id, name and secret the client hands to this hook become a saved device, and
        // the screen is redrawn.
        UploadClient.setPairHook((id, name, secret) -> { pairing.addPeer(id, name, secret); changed(); });
        // Null when the discovery port cannot be had; stop checks for this before closing.
        responder = Discovery.respond(port);
        registerNsd();
        updateReport();
        changed();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop();
        server = null;
        if (responder != null) responder.close();
        responder = null;
        // nsdReg is null after a failed registration; the catch covers that case as well as a
        // refused unregister.
        try { nsd().unregisterService(nsdReg); } catch (Throwable ignored) {}
        nsdReg = null;
        updateReport();
        changed();
    }

    /** Registers _moop._tcp under the device's name, replacing an earlier registration. */
    private void registerNsd() {
        try {
            // Drops the earlier registration first, so that after a rename only the new name is
            // advertised.
            if (nsdReg != null) nsd().unregisterService(nsdReg);
            NsdServiceInfo si = new NsdServiceInfo();
            si.setServiceName(pairing.name());
            si.setServiceType("_moop._tcp");
            si.setPort(port);
            nsdReg = new NsdManager.RegistrationListener() {
                public void onRegistrationFailed(NsdServiceInfo i, int e) {}
                public void onUnregistrationFailed(NsdServiceInfo i, int e) {}
                public void onServiceRegistered(NsdServiceInfo i) {}
                public void onServiceUnregistered(NsdServiceInfo i) {}
            };
            nsd().registerService(si, NsdManager.PROTOCOL_DNS_SD, nsdReg);
        } catch (Throwable t) { nsdReg = null; }
    }

    private NsdManager nsd() { return (NsdManager) app.getSystemService(Context.NSD_SERVICE); }

    /** Sends the process's own connections over Wi-Fi, when there is a Wi-Fi network. */
    public void bindToWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Binds to the first network that has Wi-Fi transport and stops there. With no Wi-Fi
            // network, or on any error, the binding stays as it was.
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities c = cm.getNetworkCapabilities(n);
                if (c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    cm.bindProcessToNetwork(n);
                    return;
                }
            }
        } catch (Throwable ignored) {}
    }

    static File inbox() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MoopTransfer");
    }

    private RecvRow newRow(String name, String from, long size) {
        RecvRow r = new RecvRow(name, from, size);
        // Newest first, at index 0. Setting the thread-local here lets the later hooks on this
        // thread, and the sink, find the row.
        recv.add(0, r);
        current.set(r);
        changed();
        return r;
    }

    private void progress(RecvRow r, long done) {
        r.done = done;
        // Same rate as a SendItem: 1,048,576 bytes at 512 ms after the row began gives 2,048,000
        // bytes per second. The max of 1 avoids dividing by zero in the first millisecond.
        r.speed = done * 1000.0 / Math.max(1, System.currentTimeMillis() - r.t0);
        changed();
    }

    private void finish(RecvRow r, boolean ok, String err) {
        // Unlinked first, so any hook that runs later on this thread sees no row and does nothing.
        current.remove();
        // A success shows as complete even when the progress hook missed the last bytes.
        if (ok) r.done = r.size;
        r.err = err;
        r.state = ok ? 1 : 2;
        addHist(true, r.name, r.size, r.from, ok);
    }

    /** Writes into the row of the current thread: a text in memory, a file under inbox(). */
    private final UploadServer.Sink sink = new UploadServer.Sink() {
        public OutputStream open(String rel, long size, String mime) throws IOException {
            RecvRow r = current.get();
            if (r == null) return new ByteArrayOutputStream(); // the pair request carries no file
            if (TEXT_MIME.equals(mime)) return r.buf = new ByteArrayOutputStream();
            // rel may hold folders, for example "Photos/x/a.jpg" from a sent tree; the missing
            // folders are made before the file is opened.
            File f = new File(inbox(), rel);
            f.getParentFile().mkdirs();
            r.file = f;
            return new FileOutputStream(f);
        }

        public void done(String rel, long size, boolean ok) throws IOException {
            RecvRow r = current.get();
            if (r == null) return;
            // Only a text upload has buf; a file upload's bytes are already on disk.
            if (ok && r.buf != null) r.text = r.buf.toString("UTF-8");
            if (!ok && r.file != null) r.file.delete();
        }
    };

    private final UploadServer.Listener recvListener = new UploadServer.Listener() {
        public void onStart(String rel, long size, String host) {
            // The name the sender put in its request, if it sent one.
            String who = UploadServer.reqName();
            // The pair request gets no row, so it shows no Incoming entry and no history entry.
            if (!PAIR_NAME.equals(rel)) newRow(rel, who != null ? who : host, size);
        }

        public void onProgress(String rel, long done, long size) {
            RecvRow r = current.get();
            if (r != null) progress(r, done);
        }

        public void onDone(String rel, long size, boolean ok, String err) {
            RecvRow r = current.get();
            if (r != null) finish(r, ok, err);
        }
    };

    /**
     * A signed saved sender passes; "saved only" refuses everyone else; a pair request, or any
     * upload while "ask" is on, waits for the user's answer.
     */
    private boolean approve(String rel, long size, String host) {
        // A signed saved sender passes before any toggle is checked, so "saved only" and "ask"
        // never stop it.
        if (UploadServer.trusted()) return true;
        if (savedOnly()) return false;
        boolean pairReq = PAIR_NAME.equals(rel);
        // With "ask" off, every other upload passes, while a pair request still goes on to the
        // question.
        if (!pairReq && !askBeforeReceive()) return true;
        String id = UploadServer.reqId(), name = UploadServer.reqName();
        String who = name != null ? name : host;
        boolean canSave = id != null && name != null;
        Approval a = pairReq
                ? new Approval("طلب حفظ", who + " عايز يحفظ جهازك عنده ويتحفظ عندك", canSave)
                : new Approval("استقبال من " + who, rel + "  •  " + Proto.human(size), canSave);
        // Blocks this server thread until the user answers or approvalWaitMs runs out.
        int r = ask(a);
        if (r == 2 && a.canSave) {
            // The sender is saved with a fresh random secret. The reply headers below then give it
            // this device's id, name and that secret, so it can save this device in turn.
            String secret = Pairing.randomHex(32);
            pairing.addPeer(id, name, secret);
            UploadServer.replyHeader("X-Server-Id: " + pairing.id());
            UploadServer.replyHeader("X-Server-Name: " + Proto.enc(pairing.name()));
            UploadServer.replyHeader("X-Pair-Secret: " + secret);
            changed();
        }
        // 1 and 2 accept. 0 refuses, and that includes a timeout.
        return r > 0;
    }

    /** Shows a through the activity in front, else as a notification, and waits for the answer. */
    private int ask(Approval a) {
        pending.add(a);
        // The listeners get the approval on the main thread only while an activity is in front;
        // otherwise a notification with action buttons asks instead.
        if (front != null) ui.post(() -> { for (Listener l : listeners) l.onApproval(a); });
        else notifyApproval(a);
        try {
            // On a timeout, resolve(0) is ignored if the user answered in the meantime; because
            // resolve keeps only the first answer, a late answer from the user still stands.
            if (!a.answered.await(approvalWaitMs, TimeUnit.MILLISECONDS)) a.resolve(0);
        } catch (InterruptedException e) { a.resolve(0); }
        return a.result;
    }

    /**
     * Lets an activity that comes to the front show an approval raised while it was away.
     */
    public Approval firstPending() { return pending.isEmpty() ? null : pending.get(0); }

    /** The answer from a notification action, through TransferService. */
    public void resolveApproval(int id, int result) {
        // An id that is no longer pending matches nothing, so a stale notification action does
        // nothing.
        for (Approval a : pending) if (a.id == id) a.resolve(result);
    }

    // ======== notifications ========
    private NotificationManager notifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and the channel is created only once.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "نقل سريع", NotificationManager.IMPORTANCE_HIGH));
        return nm;
    }

    private Notification.Builder builder() {
        notifications();
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(app, CHANNEL)
                : new Notification.Builder(app);
        // Tapping the notification opens TransferActivity.
        return b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(PendingIntent.getActivity(app, 0, new Intent(app, TransferActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private PendingIntent service(int code, Intent i) {
        // Each request code gives a separate PendingIntent. With FLAG_UPDATE_CURRENT, two intents
        // sharing one code would overwrite each other's extras.
        return PendingIntent.getService(app, code, i.setClass(app, TransferService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The ongoing notification of TransferService, with a STOP action. */
    public Notification foregroundNotification() {
        String ip = NetUtil.primaryIPv4();
        return builder().setContentTitle("الاستقبال شغال")
                .setContentText(pairing.name() + (ip == null ? "" : " • " + ip + ":" + port))
                .setOngoing(true)
                .addAction(0, "إيقاف", service(1, new Intent("moop.share.STOP")))
                .build();
    }

    private void notifyApproval(Approval a) {
        Notification.Builder b = builder().setContentTitle(a.title).setContentText(a.msg).setAutoCancel(true);
        // Adds the buttons in the order accept and save, accept, refuse; accept and save appears
        // only when canSave is set. For approval 3, the request codes are 14, 13 and 12. Since ids
        // start at 1, these codes never reach the STOP action's code 1.
        for (int r = a.canSave ? 2 : 1; r >= 0; r--) {
            b.addAction(0, r == 2 ? "اقبل واحفظ" : r == 1 ? "اقبل" : "ارفض", service(a.id * 4 + r,
                    new Intent("moop.share.APPROVE").putExtra("id", a.id).putExtra("result", r)));
        }
        // Same id that resolve cancels.
        notifications().notify(1000 + a.id, b.build());
    }

    // ======== Incoming and history ========
    public List<RecvRow> recvSnapshot() { return new ArrayList<RecvRow>(recv); }

    public void clearFinishedRecv() {
        // Keeps only rows that are still receiving.
        for (RecvRow r : recv) if (r.state != 0) recv.remove(r);
    }

    public List<Hist> historySnapshot() { return new ArrayList<Hist>(history); }

    public void clearHistory() {
        history.clear();
        saveHistory();
        changed();
    }

    private void addHist(boolean incoming, String name, long size, String dev, boolean ok) {
        history.add(0, new Hist(incoming, name, size, dev, System.currentTimeMillis(), ok));
        while (history.size() > 200) history.remove(200);
        saveHistory();
        changed();
    }

    /**
     * Synchronized, so saves from different threads do not interleave. Each entry becomes one
     * line: incoming, ok, size, ts, then the encoded name and device.
     */
    private synchronized void saveHistory() {
        StringBuilder sb = new StringBuilder();
        for (Hist h : history) {
            sb.append(h.incoming ? '1' : '0').append('\t').append(h.ok ? '1' : '0').append('\t').append(h.size)
                    .append('\t').append(h.ts).append('\t').append(Proto.enc(h.name)).append('\t')
                    .append(Proto.enc(h.dev)).append('\n');
        }
        prefs.edit().putString("hist", sb.toString()).apply();
    }

    // ======== settings ========
    public String setName(String n) {
        String err = pairing.setName(n);
        if (err == null) {
            // A rename is re-advertised over NSD only while receiving is on; start registers the
            // current name anyway.
            synchronized (this) { if (server != null) registerNsd(); }
            updateReport();
            changed();
        }
        return err;
    }

    /**
     * All three toggles are off until set.
     */
    public boolean askBeforeReceive() { return prefs.getBoolean("ask", false); }
    public void setAskBeforeReceive(boolean on) { prefs.edit().putBoolean("ask", on).apply(); }
    public boolean savedOnly() { return prefs.getBoolean("saved_only", false); }
    public void setSavedOnly(boolean on) { prefs.edit().putBoolean("saved_only", on).apply(); }
    public boolean browseAllowed() { return prefs.getBoolean("browse", false); }
    public void setBrowseAllowed(boolean on) { prefs.edit().putBoolean("browse", on).apply(); }

    private void updateReport() {
        File dl = inbox().getParentFile();
        reportSummary = "الجهاز: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nأندرويد: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nالاسم: " + pairing.name() + "\nالمعرّف: " + pairing.id()
                + "\nالعنوان: " + NetUtil.primaryIPv4() + ":" + port
                + "\nالاستقبال: " + (running() ? "شغال" : "واقف")
                + "\nالأجهزة المحفوظة: " + pairing.peers().size()
                + "\nالمساحة الفاضية: " + Proto.human(dl.getFreeSpace());
    }

    public String clipboardText() {
        try {
            ClipData c = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
            // Null for an empty clipboard, an empty text or any error, so callers only have to
            // check for null.
            CharSequence t = c == null || c.getItemCount() == 0 ? null : c.getItemAt(0).coerceToText(app);
            return t == null || t.length() == 0 ? null : t.toString();
        } catch (Throwable t) { return null; }
    }

    public void copyToClipboard(String label, String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(label, text));
    }
    // ======== sending ========
    public List<SendItem> outboxSnapshot() { return new ArrayList<SendItem>(outbox); }
    public boolean sending() { return sending; }

    private void queue(String name, long size, Uri uri, String text) {
        // Under the outbox lock, so items queued from two threads get distinct ids in queue order.
        synchronized (outbox) { outbox.add(new SendItem(++nextItem, name, size, uri, text)); }
        changed();
    }

    /** Queues picked documents with their display names and sizes (-1 when unknown). */
    public void addUris(List<Uri> uris) {
        for (Uri u : uris) {
            // Falls back to the last path segment and -1 when the provider gives no name or size,
            // or when the query fails.
            String name = u.getLastPathSegment();
            long size = -1;
            try (Cursor c = app.getContentResolver().query(u, null, null, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int n = c.getColumnIndex(OpenableColumns.DISPLAY_NAME), z = c.getColumnIndex(OpenableColumns.SIZE);
                    if (n >= 0 && !c.isNull(n)) name = c.getString(n);
                    if (z >= 0 && !c.isNull(z)) size = c.getLong(z);
                }
            } catch (Throwable ignored) {}
            queue(name, size, u, null);
        }
    }

    /** Queues every file under a picked tree, named by its path from the tree's parent. */
    public void addTree(Uri tree) {
        String root = DocumentsContract.getTreeDocumentId(tree);
        // The first row of a query on the tree's root document gives the root's display name.
        // Every queued path starts with it; for example, a tree "Photos" holding x/a.jpg queues
        // "Photos/x/a.jpg".
        String[] top = children(tree, DocumentsContract.buildDocumentUriUsingTree(tree, root)).get(0);
        walk(tree, root, top[1]);
    }

    private void walk(Uri tree, String doc, String rel) {
        for (String[] f : children(tree, DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc))) {
            // Folders are entered recursively; everything else is queued, with -1 when its size
            // column is empty.
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(f[2])) walk(tree, f[0], rel + "/" + f[1]);
            else queue(rel + "/" + f[1], f[3] == null ? -1 : Long.parseLong(f[3]),
                    DocumentsContract.buildDocumentUriUsingTree(tree, f[0]), null);
        }
    }

    /** Rows of {document id, name, mime, size or null} that a documents query gives. */
    private List<String[]> children(Uri tree, Uri q) {
        List<String[]> out = new ArrayList<String[]>();
        try (Cursor c = app.getContentResolver().query(q, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE}, null, null, null, null)) {
            // A null cursor yields an empty list.
            while (c != null && c.moveToNext())
                out.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.isNull(3) ? null : c.getString(3)});
        }
        return out;
    }

    public void addText(String text) {
        if (text == null || text.length() == 0) return;
        // size counts UTF-8 bytes, not characters: the four Arabic letters of "سلام" make 8 bytes.
        queue("نص.txt", text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length, null, text);
    }

    public void retry(SendItem it) {
        // Only a failed item can be retried. sendAll then sends every queued item, not just this
        // one.
        if (it.state != 3) return;
        it.state = 0;
        it.err = null;
        sendAll();
    }

    public void removeItem(long id) {
        // An item that is being sent stays, so the send worker never loses it midway.
        for (SendItem it : outbox) if (it.id == id && it.state != 1) outbox.remove(it);
        changed();
    }

    public void clearOutbox() {
        for (SendItem it : outbox) if (it.state != 1) outbox.remove(it);
        changed();
    }

    /** Sends the queued items in order to target() on a worker thread. */
    public void sendAll() {
        // The target is read once, so a target change during the run does not split the batch
        // between two devices.
        final Discovery.Device t = target;
        if (t == null) { toast("اختار جهاز من القريبة الأول"); return; }
        // Checked and set under the lock, so only one send worker runs at a time; a second call
        // returns and relies on the running worker.
        synchronized (this) {
            if (sending) return;
            sending = true;
        }
        changed();
        new Thread(() -> {
            try {
                // Iterates the list as it was when the loop began. An item queued during the run
                // waits for the next sendAll, while retried items already in the list are seen by
                // their state.
                for (SendItem it : outbox) if (it.state == 0) send(t, it);
            } finally {
                // Reset even when a send throws, so sending can start again.
                sending = false;
                changed();
            }
        }, "moop-send").start();
    }

    private void send(Discovery.Device t, SendItem it) {
        it.state = 1;
        it.attempt++;
        it.sent = 0;
        changed();
        ContentResolver cr = app.getContentResolver();
        // The source can be opened more than once: count reads it once and the upload reads it
        // again.
        UploadClient.Source src = it.text != null
                ? () -> new ByteArrayInputStream(it.text.getBytes("UTF-8"))
                : () -> cr.openInputStream(it.uri);
        String err;
        try {
            if (it.size < 0) it.size = count(src);
            final long t0 = System.currentTimeMillis();
            err = UploadClient.send(t.host, t.port, it.name, it.size,
                    it.text != null ? TEXT_MIME : cr.getType(it.uri), src, (n, done, total) -> {
                        it.sent = done;
                        it.speed = done * 1000.0 / Math.max(1, System.currentTimeMillis() - t0);
                        changed();
                    });
        } catch (Throwable e) {
            // String.valueOf turns a null message into "null", so any throw still marks the item
            // failed.
            err = String.valueOf(e.getMessage());
        }
        it.err = err;
        it.state = err == null ? 2 : 3;
        // Every attempt, success or failure, goes to history under the target's name.
        addHist(false, it.name, it.size, t.name, err == null);
    }

    /** Reads a source of unknown size once, so that the upload can declare its exact length. */
    private static long count(UploadClient.Source src) throws IOException {
        long n = 0;
        byte[] b = new byte[Proto.BUF];
        try (InputStream in = src.open()) {
            // Stops at end of stream, where read returns -1.
            for (int r; (r = in.read(b)) > 0; ) n += r;
        }
        return n;
    }

    // ======== nearby devices ========
    public List<Discovery.Device> nearby() { return nearby; }
    public boolean scanning() { return scanning; }
    public Discovery.Device target() { return target; }

    public void setTarget(Discovery.Device d) {
        target = d;
        changed();
    }

    public boolean isSavedName(String name) { return savedPeer(name) != null; }

    private Pairing.Peer savedPeer(String name) {
        // Matches by name regardless of case and returns the first saved device with that name.
        for (Pairing.Peer p : pairing.peers()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Runs discovery on a worker thread, unless one runs already. */
    public void refreshNearby() {
        // Only reads the flag; discover sets it itself once it runs.
        if (scanning) return;
        new Thread(this::discover, "moop-discover").start();
    }

    /** saved → mDNS → broadcast → network scan; keeps what it finds, and where saved devices are. */
    private void discover() {
        scanning = true;
        changed();
        StringBuilder d = new StringBuilder();
        try {
            // Only saved devices that have a remembered address are tried at their last place.
            List<String> saved = new ArrayList<String>();
            for (Pairing.Peer p : pairing.peers()) {
                String a = prefs.getString("addr_" + p.id, null);
                if (a != null) saved.add(a);
            }
            Map<String, Discovery.Device> found = Discovery.find(app, pairing.id(), saved, d);
            for (Map.Entry<String, Discovery.Device> e : found.entrySet()) {
                // Updates the address only of devices that are saved, so the next scan tries them
                // where they were just seen.
                if (pairing.peer(e.getKey()) != null) remember(e.getKey(), e.getValue());
            }
            // Found devices keep the order of discovery: saved addresses first, then mDNS,
            // broadcast and the scan.
            nearby = new ArrayList<Discovery.Device>(found.values());
            d.append("لقينا ").append(found.size()).append(" جهاز");
        } catch (Throwable t) {
            d.append("فشل: ").append(t);
        } finally {
            // The per-step log is published even when discovery throws.
            diag = d.toString();
            scanning = false;
            changed();
        }
    }

    private void remember(String id, Discovery.Device d) {
        // Stored as "host:port", the form Discovery.find parses back.
        prefs.edit().putString("addr_" + id, d.key()).apply();
    }

    // ======== pairing ========
    private void pairStatus(String s, boolean ok) {
        pairStatus = s;
        pairOk = ok;
        changed();
    }

    /** Pairs through a scanned or pasted link: proves the token to the host, then both save each other. */
    public void pairViaLink(String raw) {
        // From its use here, the parsed link gives the host, port, device id, name and token, in
        // that order; an unparseable link fails at once.
        final String[] q = Pairing.parseQr(raw);
        if (q == null) { pairStatus("الرابط ده مش رابط اقتران صالح", false); return; }
        pairStatus("بيتصل بـ " + q[3] + "...", true);
        new Thread(() -> {
            int p = Integer.parseInt(q[1]);
            // Proves the token without sending it: an HMAC over "pair:" plus this device's id.
            String r = UploadClient.getText(q[0], p, "/pair?m=" + Pairing.hmac(q[4], "pair:" + pairing.id()));
            if (r == null || !r.startsWith("OK")) {
                pairStatus("الجهاز رفض الاقتران (الرابط خلص أو اتستخدم) — اعرض كود جديد", false);
                return;
            }
            // The secret is derived from the token and both ids rather than received.
            pairing.addPeer(q[2], q[3], Pairing.derive(q[4], pairing.id(), q[2]));
            Discovery.Device d = new Discovery.Device(q[0], q[3], p);
            remember(q[2], d);
            // The newly paired device becomes the target of the next send.
            target = d;
            pairStatus("اتحفظ ✅ " + q[3], true);
        }, "moop-pair").start();
    }

    /** Asks a found device to save this one; on "accept and save" both sides store each other. */
    public void pairWith(Discovery.Device d) {
        new Thread(() -> pairNow(d), "moop-pair").start();
    }

    private void pairNow(Discovery.Device d) {
        pairStatus("مستني " + d.name + " يوافق...", true);
        // An empty upload named PAIR_NAME. The other side's approve shows it as a save request and
        // may hold it until its user answers or its wait runs out.
        String err = UploadClient.send(d.host, d.port, PAIR_NAME, 0, null, () -> new ByteArrayInputStream(new byte[0]), null);
        // Success is judged by whether a saved device of that name exists afterwards. Plain
        // "accept" returns no error but saves nobody, and the else branch reports that.
        Pairing.Peer p = savedPeer(d.name);
        if (err == null && p != null) {
            remember(p.id, d);
            pairStatus("اتحفظ ✅ " + d.name, true);
        } else {
            pairStatus(err != null ? "الحفظ اترفض: " + err : d.name + " قبل من غير حفظ", false);
        }
    }

    /** Finds the device of that name, running discovery when it is not in the list, and pairs with it. */
    public void pairByName(String name) {
        new Thread(() -> {
            Discovery.Device d = byName(name);
            if (d == null) {
                // Runs discovery on this thread, so the second lookup sees the refreshed list.
                discover();
                d = byName(name);
            }
            if (d == null) pairStatus("مفيش جهاز قريب اسمه " + name, false);
            else pairNow(d);
        }, "moop-pair").start();
    }

    private Discovery.Device byName(String name) {
        for (Discovery.Device d : nearby) if (d.name.equalsIgnoreCase(name)) return d;
        return null;
    }

    // ======== serving /id, /pair, /list and /file ========
    private String body(String path, String host) {
        // Tab-separated as "ID", id, encoded name, nonce; Discovery.add reads the first three
        // fields.
        if (path.equals("/id"))
            return "ID\t" + pairing.id() + "\t" + Proto.enc(pairing.name()) + "\t" + pairing.newNonce();
        if (path.startsWith("/pair?")) {
            // A null reply refuses the request; the id and name come from the request itself.
            if (!pairing.acceptQr(UploadServer.reqId(), UploadServer.reqName(), param(path, "m"))) return null;
            toast("اتحفظ " + UploadServer.reqName());
            changed();
            return "OK";
        }
        if (!path.startsWith("/list")) return null;
        File dir = shared(path);
        // Null when access is refused or when the path is not a folder; either way the request is
        // refused.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return null;
        // Folders first, then names regardless of case. For example, a folder "Music" and the
        // files "b.txt" and "A.mp3" list as Music, A.mp3, b.txt.
        Arrays.sort(kids, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        StringBuilder sb = new StringBuilder("PATH\t").append(dir.getPath()).append('\n');
        for (File f : kids) {
            // Lines look like "D\t0\tMusic" and "F\t1024\tb.txt": folders always show size 0.
            sb.append(f.isDirectory() ? "D\t0" : "F\t" + f.length()).append('\t').append(f.getName()).append('\n');
        }
        return sb.toString();
    }

    /**
     * The file that ?p= names (the storage root without it), only for a signed saved device while
     * browsing is allowed, and never above the root; null otherwise.
     */
    private File shared(String path) {
        // Both the browse toggle and a signed saved sender are needed for any listing or download.
        if (!browseAllowed() || !UploadServer.trusted()) return null;
        try {
            File root = Environment.getExternalStorageDirectory().getCanonicalFile();
            String p = param(path, "p");
            // Canonical form resolves ".." and links, so a path that climbs out of the root is
            // judged by where it really ends up.
            File f = p == null ? root : new File(Proto.dec(p)).getCanonicalFile();
            // The trailing "/" keeps a sibling such as "/storage/emulated/01" from passing as a
            // child of "/storage/emulated/0".
            return f.equals(root) || f.getPath().startsWith(root.getPath() + "/") ? f : null;
        } catch (Throwable t) { return null; }
    }

    private static String param(String path, String key) {
        int q = path.indexOf('?');
        if (q < 0) return null;
        // Returns the raw value of the first matching key, still encoded. For "/list?p=abc&x=1"
        // with key "p", it returns "abc"; a key of "pp" would not match "p".
        for (String kv : path.substring(q + 1).split("&")) {
            if (kv.startsWith(key + "=")) return kv.substring(key.length() + 1);
        }
        return null;
    }

    /** Downloads a listed file of a saved device into inbox() with an Incoming row; null or the error. */
    public String pull(Discovery.Device d, String path, String name, long size) {
        // newRow links the row to this thread, so the sink that getFile writes through saves under
        // inbox() in this row. The name goes through safeName first, and the call blocks until the
        // download ends.
        RecvRow r = newRow(UploadServer.safeName(name), d.name, size);
        String err = UploadClient.getFile(d.host, d.port, "/file?p=" + Proto.enc(path), r.name, size, sink,
                (n, done, total) -> progress(r, done));
        finish(r, err == null, err);
        return err;
    }
}
