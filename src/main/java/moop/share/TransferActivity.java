/*
 * Builds and drives the app's single screen for Wi-Fi file transfer, with three stacked pages
 * (main, settings, remote browse) in one FrameLayout, and only one page visible at a time. Every
 * piece of state lives in the shared Engine: the activity registers as its listener, and each
 * onChanged callback triggers renderAll. renderAll tears down and rebuilds the dynamic lists from
 * engine snapshots. User actions such as picking files, scanning a QR code, pairing, sending or
 * changing settings are forwarded to Engine methods, and the activity waits for the next change
 * callback. Network reads for remote browsing, file pulls and the app list run on plain worker
 * threads, and their results come back through eng.ui.post before any view is touched.
 */
package moop.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements Engine.Listener so the engine can push three kinds of events: state changes (rebuild
 * the views), short messages (toast) and incoming-transfer approvals (modal dialog).
 */
public class TransferActivity extends Activity implements Engine.Listener {

    // ======== صفحات ========
    private static final int REQ_PICK = 1001, REQ_SCAN = 1002, REQ_TREE = 1003, REQ_PERM = 2000;
    /**
     * Page ids used by showPage to pick which of the three ScrollViews in host is visible.
     * PAGE_MAIN is also the page the back button returns to.
     */
    private static final int PAGE_MAIN = 0, PAGE_SET = 1, PAGE_BROWSE = 2;
    /**
     * Shared engine instance obtained in onCreate through Engine.get. All data shown here is read
     * from it, and every button action is delegated to it.
     */
    private Engine eng;
    private FrameLayout host;
    private ScrollView mainSv, setSv, browseSv;
    /**
     * Currently visible page. onBackPressed uses it to decide whether to leave the activity,
     * renderAll uses it to refresh the settings lists, and onRequestPermissionsResult uses it to
     * redraw the permission rows.
     */
    private int page = PAGE_MAIN;
    // الشاشة الرئيسية
    private TextView statusTv, nameTv, pairStatusTv, qrInfo, targetTv;
    private ImageView qrView;
    private LinearLayout nearBox, sendBox, recvBox, histBox;
    private Button sendBtn;
    /**
     * Whether the history card is expanded. When false, renderHistory only clears histBox and adds
     * nothing.
     */
    private boolean histOpen = false;
    /**
     * Payload last encoded into qrView. renderQr compares against it so the bitmap is re-encoded
     * only when the payload text changes. It is reset to empty when Wi-Fi drops so the code is
     * rebuilt when the address returns.
     */
    private String lastQr = "";
    // الإعدادات
    private EditText nameEt;
    private LinearLayout savedBox, permBox, appsBox;
    private TextView reportTv;
    private CheckBox askChk, savedChk;
    // التصفح
    private CheckBox browseChk;
    private LinearLayout browseBox;
    private TextView browsePathTv, browseStatusTv;
    /**
     * Path reported by the first successful listing after openBrowse. The "up" button never
     * navigates above it, and it is reset to null each time browsing starts.
     */
    private String browseRoot;

    /**
     * The three pages are built and added before showPage runs, because showPage sets visibility
     * on all of them and calls renderAll. The listener is registered only after the views exist,
     * so callbacks never reach unbuilt widgets.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        eng = Engine.get(this);
        host = new FrameLayout(this);
        // خلفية RTL
        host.setBackgroundColor(Ui.BG);
        host.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        mainSv = buildMain();
        setSv = buildSettings();
        browseSv = buildBrowse();
        host.addView(mainSv);
        host.addView(setSv);
        host.addView(browseSv);
        setContentView(host);
        showPage(PAGE_MAIN);
        // Starts the background TransferService before the engine. The main screen's own text says
        // receiving keeps running after the app is closed.
        TransferService.startIt(this);
        eng.start();
        askBasicPermissions();
        eng.addListener(this);
        eng.refreshNearby();
    }

    /**
     * Marks this activity as the foreground one and rebinds networking on every return. It then
     * redraws from current engine state, since changes may have happened while paused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        eng.setFront(this);
        eng.bindToWifi();
        eng.start();
        renderAll();
        // An approval that arrived while the activity was not in front is shown now. Only the
        // first pending one is handled here.
        Engine.Approval pa = eng.firstPending();
        if (pa != null) onApproval(pa);
        eng.refreshNearby();
    }

    /**
     * Paired with setFront in onResume, so the engine knows no screen is in front while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        eng.clearFront(this);
    }

    /**
     * Unregisters so the engine stops calling into a destroyed activity. The listener was added in
     * onCreate, so the two calls are balanced.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        eng.removeListener(this);
    }

    /**
     * From settings or browse, back returns to the main page instead of closing the activity.
     */
    @Override
    public void onBackPressed() {
        if (page != PAGE_MAIN) showPage(PAGE_MAIN);
        else super.onBackPressed();
    }

    /**
     * Only the chosen page is VISIBLE, and the others are GONE so they take no layout space.
     * Entering settings resyncs its inputs from the engine, and entering main rebuilds all lists.
     */
    private void showPage(int p) {
        page = p;
        mainSv.setVisibility(p == PAGE_MAIN ? View.VISIBLE : View.GONE);
        setSv.setVisibility(p == PAGE_SET ? View.VISIBLE : View.GONE);
        browseSv.setVisibility(p == PAGE_BROWSE ? View.VISIBLE : View.GONE);
        // renderSettings overwrites the name field and checkboxes, so it runs only on entering the
        // page. Later engine changes go through renderSettingsLive, which leaves unsaved typing
        // alone.
        if (p == PAGE_SET) renderSettings();
        if (p == PAGE_MAIN) renderAll();
    }

    // ======== أذونات ========
    private void askBasicPermissions() {
        // Asks once at startup only for what is still missing. If both checks pass, no dialog
        // appears. Any exception from the platform call is swallowed, so startup never fails here.
        try {
            List<String> need = new ArrayList<>();
            // Notification permission exists as a runtime permission only from API 33. It is named
            // by string so this compiles against older SDK constants.
            if (Build.VERSION.SDK_INT >= 33
                    && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED)
                need.add("android.permission.POST_NOTIFICATIONS");
            // Legacy storage write is requested only on API 23 to 28. Below 23 it is granted at
            // install, and from 29 on the code does not ask for it.
            if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                    && checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                need.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!need.isEmpty()) requestPermissions(need.toArray(new String[0]), REQ_PERM);
        } catch (Throwable ignored) {}
    }

    // ======== Listener ========
    @Override public void onChanged() { renderAll(); }
    @Override public void onToast(String m) { toast(m); }

    /**
     * Maps each button to the resolution code passed to a.resolve: 2 means accept and save the
     * peer (offered only when a.canSave), 1 means accept this once, and 0 means reject. If the
     * dialog cannot be built or shown, the catch resolves 0 so the sender is refused rather than
     * left waiting.
     */
    @Override
    public void onApproval(Engine.Approval a) {
        try {
            AlertDialog.Builder db = new AlertDialog.Builder(this)
                    .setTitle(a.title).setMessage(a.msg);
            if (a.canSave) {
                db.setPositiveButton("اقبل واحفظ", (d, w) -> a.resolve(2));
                db.setNeutralButton("اقبل مرة", (d, w) -> a.resolve(1));
            } else {
                db.setPositiveButton("اقبل", (d, w) -> a.resolve(1));
            }
            db.setNegativeButton("ارفض", (d, w) -> a.resolve(0));
            // Dismissing by back or outside touch counts as a rejection, not as a pending
            // decision.
            db.setOnCancelListener(d -> a.resolve(0));
            db.show();
        } catch (Throwable t) { a.resolve(0); }
    }

    // ======== الشاشة الرئيسية ========
    private ScrollView buildMain() {
        // Main page layout, top to bottom: header with settings button, device name and status,
        // then QR card, nearby devices, send queue, incoming transfers and a collapsible history.
        // Only the containers kept in fields are refreshed later, and everything else is static.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        int p = Ui.dp(this, 14);
        col.setPadding(p, p, p, Ui.dp(this, 40));
        // The column fills the scroll width and grows with its content.
        sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // رأس: عنوان + زر إعدادات
        LinearLayout top = Ui.row(this);
        LinearLayout tCol = Ui.col(this);
        tCol.addView(Ui.text(this, "نقل سريع", 24, Ui.TXT, true));
        tCol.addView(Ui.text(this, "الإصدار 5.0  (build 5)", 12, Ui.DIM, false));
        // Zero width with weight 1 lets the title column take all space left after the settings
        // button.
        top.addView(tCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        top.addView(Ui.button(this, "⚙ الإعدادات", Ui.CARD2, v -> showPage(PAGE_SET)));
        col.addView(top);

        // Left empty here. renderHeader fills the name and the colored receive status on every
        // render.
        nameTv = Ui.text(this, "", 14, Ui.TXT, true);
        col.addView(nameTv, Ui.lp(this, 6));
        statusTv = Ui.text(this, "", 13, Ui.DIM, false);
        col.addView(statusTv, Ui.lp(this, 2));

        // ===== QR الضيف =====
        LinearLayout qrCard = Ui.card(this);
        qrCard.setGravity(Gravity.CENTER_HORIZONTAL);
        qrCard.addView(Ui.text(this, "ضيف جهاز بسرعة", 17, Ui.TXT, true));
        qrCard.addView(Ui.text(this,
                "امسح الكود ده من الجهاز التاني، أو امسح كود الجهاز التاني.",
                13, Ui.DIM, false), Ui.lp(this, 2));
        qrView = new ImageView(this);
        qrView.setBackground(Ui.round(this, 0xFFFFFFFF, 12));
        // The QR image is a fixed 210dp square, and the 600px bitmap from makeQr is scaled into
        // it.
        int qs = Ui.dp(this, 210);
        LinearLayout.LayoutParams qlp = new LinearLayout.LayoutParams(qs, qs);
        qlp.topMargin = Ui.dp(this, 10);
        qlp.gravity = Gravity.CENTER_HORIZONTAL;
        qrView.setPadding(Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8), Ui.dp(this, 8));
        qrCard.addView(qrView, qlp);
        qrInfo = Ui.text(this, "", 12, Ui.DIM, false);
        qrCard.addView(qrInfo, Ui.lp(this, 4));
        pairStatusTv = Ui.text(this, "", 14, Ui.GREEN, false);
        qrCard.addView(pairStatusTv, Ui.lp(this, 4));
        LinearLayout qrBtns = Ui.row(this);
        qrBtns.addView(Ui.button(this, "📷 امسح QR", Ui.BLUE, v -> startScan()), Ui.weight(this, 3));
        qrBtns.addView(Ui.button(this, "➕ جهاز جديد", Ui.CARD2, v -> showAddDialog()), Ui.weight(this, 3));
        qrCard.addView(qrBtns, Ui.lp(this, 10));
        col.addView(qrCard, Ui.lp(this, 12));

        // ===== الأجهزة القريبة =====
        LinearLayout devCard = Ui.card(this);
        LinearLayout dh = Ui.row(this);
        dh.addView(Ui.text(this, "الأجهزة القريبة", 17, Ui.TXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        dh.addView(Ui.button(this, "⟳ تحديث", Ui.CARD2, v -> eng.refreshNearby()));
        devCard.addView(dh);
        // nearBox is cleared and refilled on every renderNearby call, so views added here at build
        // time would be lost.
        nearBox = Ui.col(this);
        devCard.addView(nearBox, Ui.lp(this, 8));
        col.addView(devCard, Ui.lp(this, 12));

        // ===== الإرسال =====
        LinearLayout sendCard = Ui.card(this);
        sendCard.addView(Ui.text(this, "إرسال", 17, Ui.TXT, true));
        targetTv = Ui.text(this, "", 14, Ui.DIM, false);
        sendCard.addView(targetTv, Ui.lp(this, 2));
        LinearLayout addBtns = Ui.row(this);
        addBtns.addView(Ui.button(this, "📄 ملفات", Ui.CARD2, v -> pickFiles()), Ui.weight(this, 3));
        addBtns.addView(Ui.button(this, "📁 مجلد", Ui.CARD2, v -> pickFolder()), Ui.weight(this, 3));
        sendCard.addView(addBtns, Ui.lp(this, 8));
        LinearLayout txtBtns = Ui.row(this);
        txtBtns.addView(Ui.button(this, "📋 نص", Ui.CARD2, v -> textDialog()), Ui.weight(this, 3));
        // تصفح ملفات الجهاز المختار — يشتغل مع المحفوظ بس
        txtBtns.addView(Ui.button(this, "🗂 تصفح ملفاته", Ui.CARD2, v -> openBrowse()), Ui.weight(this, 3));
        sendCard.addView(txtBtns, Ui.lp(this, 6));
        sendBox = Ui.col(this);
        sendCard.addView(sendBox, Ui.lp(this, 8));
        LinearLayout sendRow = Ui.row(this);
        // Label and enabled state are recomputed in renderSend. The button is disabled while the
        // engine reports it is sending.
        sendBtn = Ui.button(this, "ابعت", Ui.GREEN, v -> eng.sendAll());
        sendRow.addView(sendBtn, Ui.weight(this, 3));
        sendRow.addView(Ui.button(this, "امسح القائمة", Ui.CARD2, v -> eng.clearOutbox()), Ui.weight(this, 3));
        sendCard.addView(sendRow, Ui.lp(this, 8));
        col.addView(sendCard, Ui.lp(this, 12));

        // ===== الوارد =====
        LinearLayout recvCard = Ui.card(this);
        LinearLayout rh = Ui.row(this);
        rh.addView(Ui.text(this, "الوارد", 17, Ui.TXT, true),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Redraws right away after clearing, instead of waiting for an engine change callback.
        rh.addView(Ui.button(this, "مسح المنتهي", Ui.CARD2, v -> { eng.clearFinishedRecv(); renderAll(); }));
        recvCard.addView(rh);
        recvBox = Ui.col(this);
        recvCard.addView(recvBox, Ui.lp(this, 8));
        recvCard.addView(Ui.text(this,
                "الملفات بتتحفظ في Download/MoopTransfer. الاستقبال شغال حتى لو قفلت التطبيق.",
                12, Ui.DIM, false), Ui.lp(this, 6));
        col.addView(recvCard, Ui.lp(this, 12));

        // ===== السجل =====
        LinearLayout histCard = Ui.card(this);
        LinearLayout hh = Ui.tile(this, Ui.CARD);
        hh.setPadding(0, 0, 0, 0);
        TextView ht = Ui.text(this, "السجل ▾", 17, Ui.TXT, true);
        hh.addView(ht, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Toggles the flag, swaps the arrow in the header, and rebuilds the list. Collapsing
        // clears histBox through renderHistory.
        hh.setOnClickListener(v -> {
            histOpen = !histOpen;
            ht.setText(histOpen ? "السجل ▴" : "السجل ▾");
            renderHistory();
        });
        histCard.addView(hh);
        histBox = Ui.col(this);
        histCard.addView(histBox, Ui.lp(this, 6));
        col.addView(histCard, Ui.lp(this, 12));
        return sv;
    }

    /**
     * Full refresh of the main page from engine snapshots. The settings lists are refreshed too
     * when that page is open, so saved peers and permission rows stay current.
     */
    private void renderAll() {
        // Returns early if the main page has not been built yet, because every render step below
        // writes to its views.
        if (mainSv == null) return;
        renderHeader();
        renderQr();
        renderNearby();
        renderSend();
        renderRecv();
        renderHistory();
        // Refreshes only the live parts of settings, never the editable fields, so a name being
        // typed is not replaced.
        if (page == PAGE_SET) renderSettingsLive();
    }

    /**
     * Shows the device name and one of three receive states, in priority order: engine stopped
     * (red), no IPv4 address (amber), or ready with address and port (green).
     */
    private void renderHeader() {
        String ip = NetUtil.primaryIPv4();
        nameTv.setText("اسم جهازك: " + eng.pairing.name());
        // The stopped check comes first, so a missing Wi-Fi address is reported only while the
        // engine is running.
        if (!eng.running()) {
            statusTv.setText("● الاستقبال واقف"); statusTv.setTextColor(Ui.BAD);
        } else if (ip == null) {
            statusTv.setText("● مفيش واي فاي - وصّل الجهاز بالشبكة");
            statusTv.setTextColor(Ui.WARN);
        } else {
            statusTv.setText("● جاهز للاستقبال • " + ip + ":" + eng.port);
            statusTv.setTextColor(Ui.GREEN);
        }
        pairStatusTv.setText(eng.pairStatus);
        // Pairing status text comes straight from the engine. Its color follows eng.pairOk: green
        // on success, red otherwise.
        pairStatusTv.setTextColor(eng.pairOk ? Ui.GREEN : Ui.BAD);
    }

    // ===== QR =====
    private void renderQr() {
        // Without an IPv4 address there is nothing to encode, so the image is cleared and a hint
        // is shown instead.
        String ip = NetUtil.primaryIPv4();
        if (ip == null) {
            qrView.setImageBitmap(null);
            qrInfo.setText("وصّل بالواي فاي عشان يظهر الكود");
            lastQr = "";
            return;
        }
        String payload = eng.pairing.qrPayload(ip, eng.port);
        qrInfo.setText("الكود صالح 5 دقايق ويتجدد لوحده");
        // Skips the costly re-encode when the payload is unchanged since the last draw. renderAll
        // runs on every engine change, so this matters.
        if (payload.equals(lastQr)) return;
        lastQr = payload;
        qrView.setImageBitmap(makeQr(payload));
    }

    /**
     * Encodes the text as a 600x600 QR matrix and copies it into an ARGB bitmap, with black for
     * set modules and white elsewhere. Any encoder or bitmap failure returns null, which leaves
     * the ImageView empty.
     */
    private android.graphics.Bitmap makeQr(String content) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // A margin of 1 keeps a thin quiet zone, so the code fills more of the 600px square
            // than the default margin would.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 600, 600, hints);
            int w = m.getWidth(), h = m.getHeight();
            int[] px = new int[w * h];
            // Row-major fill: the pixel at column x, row y goes to index y*w + x, the layout
            // setPixels expects when the stride equals w.
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++)
                px[y * w + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(w, h,
                    android.graphics.Bitmap.Config.ARGB_8888);
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            return bmp;
        } catch (Throwable t) { return null; }
    }

    // ===== الأجهزة =====
    private void renderNearby() {
        // Rebuilds the device list in three groups: saved peers that are nearby, unsaved
        // discovered devices, then saved peers not currently seen, which are greyed and not
        // clickable.
        nearBox.removeAllViews();
        List<Discovery.Device> devs = eng.nearby();
        // لو فيه جهاز واحد محفوظ قريب، نختاره تلقائياً
        Discovery.Device t = eng.target();
        // Auto-selects a target only when none is set and exactly one nearby device has a saved
        // name. With zero or two or more matches, the user must choose.
        if (t == null) {
            Discovery.Device only = null;
            int cnt = 0;
            for (Discovery.Device d : devs) if (eng.isSavedName(d.name)) { only = d; cnt++; }
            if (cnt == 1) { eng.setTarget(only); t = only; }
        }
        if (eng.scanning())
            nearBox.addView(Ui.text(this, "بيدوّر... (محفوظ ← mDNS ← بث ← مسح الشبكة)",
                    13, Ui.DIM, false));
        // The diagnostic report box appears only after scanning has finished and the engine has
        // non-empty diag text. The copy button copies the untrimmed text.
        if (!eng.scanning() && eng.diag != null && eng.diag.length() > 0) {
            LinearLayout db = Ui.col(this);
            db.setBackground(Ui.round(this, Ui.CARD2, 10));
            db.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            db.addView(Ui.text(this, eng.diag.trim(), 12, Ui.DIM, false));
            db.addView(Ui.button(this, "📋 انسخ التقرير", Ui.CARD, v -> {
                try {
                    ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("pair-report", eng.diag));
                    toast("اتنسخ — الصقه في واتساب");
                } catch (Throwable e) { toast("مقدرناش ننسخ"); }
            }), Ui.lp(this, 6));
            nearBox.addView(db, Ui.lp(this, 6));
        }
        // Lower-cased names of saved peers already drawn, so the third loop skips them and lists
        // only saved peers that are absent.
        List<String> shown = new ArrayList<>();
        // أولاً: المحفوظة القريبة
        for (Discovery.Device d : devs) {
            if (!eng.isSavedName(d.name)) continue;
            shown.add(d.name.toLowerCase(Locale.ROOT));
            nearBox.addView(deviceTile(d, true, t), Ui.lp(this, 6));
        }
        // ثانياً: اللي شغالة كمكتشفة بس
        for (Discovery.Device d : devs) {
            if (eng.isSavedName(d.name)) continue;
            nearBox.addView(deviceTile(d, false, t), Ui.lp(this, 6));
        }
        // ثالثاً: محفوظة لكن مش قريبة
        for (Pairing.Peer p : eng.pairing.peers()) {
            // The comparison uses Locale.ROOT lower-case on both sides, so a peer saved as "Tab"
            // matches a discovered "tab".
            if (shown.contains(p.name.toLowerCase(Locale.ROOT))) continue;
            LinearLayout tile = Ui.tile(this, Ui.CARD);
            tile.setClickable(false);
            tile.addView(Ui.text(this, "★ " + p.name + "  •  غير متصل", 15, Ui.DIM, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            nearBox.addView(tile, Ui.lp(this, 6));
        }
        // The empty hint appears only when nothing is nearby, no scan is running and there are no
        // saved peers at all. Otherwise the "not connected" tiles already fill the list.
        if (devs.isEmpty() && !eng.scanning() && eng.pairing.peers().isEmpty())
            nearBox.addView(Ui.text(this,
                    "مفيش أجهزة ظهرت. افتح التطبيق على الجهاز التاني ووصّلهم على نفس الواي فاي، أو ضيفه بالـQR.",
                    13, Ui.DIM, false));
    }

    private View deviceTile(Discovery.Device d, boolean saved, Discovery.Device sel) {
        // A tile counts as selected when its key equals the current target's key. The selected
        // tile gets a highlighted background and a "will send to it" suffix.
        boolean isSel = sel != null && sel.key().equals(d.key());
        LinearLayout tile = Ui.tile(this, isSel ? 0xFF24407A : Ui.CARD2);
        LinearLayout info = Ui.col(this);
        info.addView(Ui.text(this, (saved ? "★ " : "") + d.name, 16,
                saved ? Ui.GREEN : Ui.TXT, true));
        info.addView(Ui.text(this, d.host + (isSel ? "  •  هتبعتله" : ""), 12, Ui.DIM, false));
        tile.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Only unsaved devices get a save button, which starts pairing. Tapping any tile selects
        // it as the send target.
        if (!saved) tile.addView(Ui.button(this, "حفظ", Ui.BLUE, v -> eng.pairWith(d)));
        tile.setOnClickListener(v -> {
            eng.setTarget(d);
            toast("هتبعت إلى " + d.name);
        });
        return tile;
    }

    // ===== الإرسال =====
    private void renderSend() {
        // Header shows the chosen recipient or a prompt to choose one. The queue is then rebuilt
        // from an engine snapshot, so the rows reflect a single moment.
        Discovery.Device t = eng.target();
        targetTv.setText(t == null ? "المستلم: اختار جهاز من القريبة"
                : "المستلم: " + t.name + " (" + t.host + ")");
        targetTv.setTextColor(t == null ? Ui.WARN : Ui.GREEN);

        sendBox.removeAllViews();
        List<Engine.SendItem> its = eng.outboxSnapshot();
        int pending = 0; long total = 0;
        for (Engine.SendItem it : its) {
            // Pending counts every item not yet done (state 2), including failed ones, and the
            // count appears on the send button.
            if (it.state != 2) pending++;
            // Only known positive sizes are summed. An item whose size is unknown (negative) adds
            // nothing to the total.
            if (it.size > 0) total += it.size;
            LinearLayout row = Ui.col(this);
            row.setBackground(Ui.round(this, Ui.CARD2, 12));
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            // عنوان + إزالة
            LinearLayout hr = Ui.row(this);
            TextView nm = Ui.text(this, (it.text != null ? "📋 " : "") + it.name, 14, Ui.TXT, false);
            nm.setSingleLine(true);
            nm.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            hr.addView(nm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // 3 = فشل، 1 = شغال
            if (it.state == 3)
                hr.addView(Ui.button(this, "↻", Ui.BLUE, v -> eng.retry(it)));
            // Removal is hidden while an item is transferring (state 1). A failed item (state 3)
            // shows both retry and remove.
            if (it.state != 1)
                hr.addView(Ui.button(this, "✕", Ui.CARD, v -> eng.removeItem(it.id)));
            row.addView(hr);
            // سطر الحالة + سرعة + ETA
            String status;
            int sc = Ui.DIM;
            if (it.state == 0 || it.state == 1 && it.size < 0) {
                // A queued item shows its size, or "unknown size" when the size is negative, as it
                // also is while being counted before the upload.
                status = it.size >= 0 ? Proto.human(it.size) : "حجم غير معروف";
            } else if (it.state == 1) {
                // Math.max(1, size) avoids division by zero. For example, sent 250 of size 1000
                // gives 250*100/1000 = 25%, plus speed, ETA and the attempt number once it exceeds
                // 1.
                long tot = Math.max(1, it.size);
                status = Proto.human(it.sent) + " / " + Proto.human(tot) + "  "
                        + (it.sent * 100 / tot) + "%"
                        + speedEta(it.speed, tot - it.sent)
                        + (it.attempt > 1 ? "  (محاولة " + it.attempt + ")" : "");
            } else if (it.state == 2) {
                status = "تم ✅ " + Proto.human(it.size);
                sc = Ui.GREEN;
            } else {
                status = "فشل: " + it.err;
                sc = Ui.BAD;
            }
            row.addView(Ui.text(this, status, 12, sc, false));
            if (it.state == 1 && it.size >= 0) {
                ProgressBar pb = new ProgressBar(this, null,
                        android.R.attr.progressBarStyleHorizontal);
                pb.setMax(1000);
                // The progress scale is 0 to 1000 for finer steps than percent. Sent 250 of 1000
                // gives 250*1000/1000 = 250, a quarter of the bar.
                pb.setProgress((int) (it.sent * 1000L / Math.max(1, it.size)));
                row.addView(pb, Ui.lp(this, 4));
            }
            sendBox.addView(row, Ui.lp(this, 6));
        }
        // Label priority: "sending..." while active, otherwise the send label with the pending
        // count in brackets, or the bare label when nothing is pending.
        sendBtn.setText(eng.sending() ? "بيبعت..."
                : (pending > 0 ? "ابعت (" + pending + ")" : "ابعت"));
        sendBtn.setEnabled(!eng.sending());
        // The total line is added only when the queue is non-empty and at least one size was
        // known.
        if (!its.isEmpty() && total > 0)
            sendBox.addView(Ui.text(this, "الإجمالي: " + Proto.human(total),
                    12, Ui.DIM, false), Ui.lp(this, 4));
    }

    /**
     * Returns an empty string below 1 byte per second. Otherwise it builds the rate and an ETA in
     * minutes and seconds, for example 2,000,000 B/s with 150,000,000 bytes left gives 75 s, shown
     * as 1 minute 15 seconds.
     */
    private static String speedEta(double bps, long remaining) {
        if (bps < 1) return "";
        String s = "  " + Proto.human((long) bps) + "/ث";
        long sec = (long) (remaining / bps);
        // The remaining time is shown only under one hour. Minutes are included only from 60
        // seconds up, so 45 s shows as just 45 seconds.
        if (sec < 3600) s += "  باقي " + (sec >= 60 ? (sec / 60) + "د " : "") + (sec % 60) + "ث";
        return s;
    }

    // ===== الوارد =====
    private void renderRecv() {
        // Rebuilds incoming rows from an engine snapshot: state 0 means in progress with a bar,
        // state 1 means received, and anything else is a failure with an optional error text.
        recvBox.removeAllViews();
        List<Engine.RecvRow> rows = eng.recvSnapshot();
        if (rows.isEmpty()) {
            recvBox.addView(Ui.text(this, "لسه مفيش حاجة وصلت.", 13, Ui.DIM, false));
            return;
        }
        for (Engine.RecvRow r : rows) {
            LinearLayout row = Ui.col(this);
            row.setBackground(Ui.round(this, Ui.CARD2, 12));
            row.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
            TextView nm = Ui.text(this, r.name, 14, Ui.TXT, false);
            nm.setSingleLine(true);
            nm.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            row.addView(nm);
            String status;
            int sc = Ui.DIM;
            if (r.state == 0) {
                // Same guarded percent as the send rows. done 512 of size 2048 shows 25% and a bar
                // at 250 of 1000.
                long tot = Math.max(1, r.size);
                status = "من " + r.from + "  " + Proto.human(r.done) + " / " + Proto.human(tot)
                        + "  " + (r.done * 100 / tot) + "%" + speedEta(r.speed, tot - r.done);
            } else if (r.state == 1) {
                status = "من " + r.from + "  وصل ✅ " + Proto.human(r.size);
                sc = Ui.GREEN;
            } else {
                status = "من " + r.from + "  فشل" + (r.err != null ? ": " + r.err : "");
                sc = Ui.BAD;
            }
            row.addView(Ui.text(this, status, 12, sc, false));
            if (r.state == 0) {
                ProgressBar pb = new ProgressBar(this, null,
                        android.R.attr.progressBarStyleHorizontal);
                pb.setMax(1000);
                pb.setProgress((int) (r.done * 1000L / Math.max(1, r.size)));
                row.addView(pb, Ui.lp(this, 4));
            }
            if (r.text != null) {
                // Received text longer than 300 characters is cut to the first 300 plus "..." for
                // display only.
                TextView tv = Ui.text(this, r.text.length() > 300 ? r.text.substring(0, 300) + "..." : r.text,
                        14, Ui.TXT, false);
                tv.setTextIsSelectable(true);
                tv.setBackground(Ui.round(this, Ui.CARD, 8));
                tv.setPadding(Ui.dp(this, 8), Ui.dp(this, 6), Ui.dp(this, 8), Ui.dp(this, 6));
                row.addView(tv, Ui.lp(this, 4));
                row.addView(Ui.button(this, "نسخ النص", Ui.BLUE, v -> {
                    // Copies the full r.text, not the truncated preview shown above.
                    eng.copyToClipboard("نص", r.text);
                    toast("اتنسخ");
                }), Ui.lp(this, 4));
            }
            recvBox.addView(row, Ui.lp(this, 6));
        }
    }

    // ===== السجل =====
    private void renderHistory() {
        // Clears first so collapsing empties the card. When expanded, it lists entries from the
        // engine's history snapshot.
        histBox.removeAllViews();
        if (!histOpen) return;
        List<Engine.Hist> h = eng.historySnapshot();
        if (h.isEmpty()) {
            histBox.addView(Ui.text(this, "السجل فاضي.", 13, Ui.DIM, false));
            return;
        }
        // Day/month and 24-hour time, with Locale.US so the digits stay Latin regardless of the
        // device language.
        SimpleDateFormat df = new SimpleDateFormat("d/M HH:mm", Locale.US);
        int n = 0;
        for (Engine.Hist e : h) {
            // At most the first 30 entries are drawn, and the check runs before each row is built.
            if (n++ >= 30) break;
            TextView tv = Ui.text(this,
                    (e.incoming ? "⬇ " : "⬆ ") + e.name + "  •  " + Proto.human(e.size)
                    + "  •  " + e.dev + "  •  " + df.format(new java.util.Date(e.ts))
                    + (e.ok ? "" : "  ✗ فشل"), 12, e.ok ? Ui.DIM : Ui.BAD, false);
            tv.setSingleLine(true);
            tv.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
            histBox.addView(tv, Ui.lp(this, 4));
        }
        histBox.addView(Ui.button(this, "مسح السجل", Ui.CARD2, v -> eng.clearHistory()),
                Ui.lp(this, 8));
    }

    // ======== إجراءات ========
    private void startScan() {
        // Without a camera the scanner is not opened, and the toast points to the link or name
        // alternatives.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            toast("الجهاز ده مفيهوش كاميرا. اعرض الكود بتاعه على الجهاز التاني، أو استخدم الرابط أو الاسم.");
            return;
        }
        startActivityForResult(new Intent(this, ScanActivity.class), REQ_SCAN);
    }

    private void pickFiles() {
        try {
            // Lets the user pick several documents of any type. Results arrive in onActivityResult
            // under REQ_PICK.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(i, REQ_PICK);
        } catch (ActivityNotFoundException e) { toast("الجهاز ده مفيهوش منتقي ملفات"); }
    }

    private void pickFolder() {
        try {
            // Picks a whole directory tree. The returned tree URI is handed to eng.addTree.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(i, REQ_TREE);
        } catch (ActivityNotFoundException e) { toast("الجهاز ده مفيهوش منتقي مجلدات"); }
    }

    private void textDialog() {
        final EditText et = new EditText(this);
        // Pre-fills the text box with the current clipboard text when there is any, so a copied
        // text can be sent in one tap.
        String clip = eng.clipboardText();
        if (clip != null) et.setText(clip);
        et.setMinLines(3);
        et.setGravity(Gravity.TOP | Gravity.START);
        new AlertDialog.Builder(this).setTitle("ابعت نص")
                .setView(et)
                .setPositiveButton("أضف", (d, w) -> eng.addText(et.getText().toString()))
                .setNegativeButton("إلغاء", null).show();
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Cancelled pickers or scans, and results without data, are ignored for all three request
        // codes.
        if (res != RESULT_OK || data == null) return;
        if (req == REQ_SCAN) {
            // The scanner returns the decoded QR text in the "text" extra, and it is handled as a
            // pairing link.
            eng.pairViaLink(data.getStringExtra("text"));
        } else if (req == REQ_PICK) {
            List<Uri> uris = new ArrayList<>();
            // Multi-select results arrive as ClipData items. A single pick may arrive only as
            // getData, so both paths fill the same list.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    uris.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) uris.add(data.getData());
            eng.addUris(uris);
        } else if (req == REQ_TREE && data.getData() != null) {
            eng.addTree(data.getData());
        }
    }

    // ===== حوار الإضافة =====
    private void showAddDialog() {
        // Dialog listing unsaved nearby devices plus three other ways to pair. Each choice closes
        // this dialog before starting its own flow.
        LinearLayout box = Ui.col(this);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = Ui.dp(this, 16);
        box.setPadding(p, p, p, p);

        // One-element holder so the click lambdas can reach the dialog, which is created only
        // after the tiles are built. Taps can only happen after show() has filled it.
        final AlertDialog[] dref = new AlertDialog[1];
        box.addView(Ui.text(this, "أجهزة قريبة (دوس على الجهاز عشان تضيفه)",
                13, Ui.DIM, false));
        int cnt = 0;
        for (Discovery.Device d : eng.nearby()) {
            if (eng.isSavedName(d.name)) continue; // المحفوظة ظاهرة في الرئيسية
            cnt++;
            LinearLayout tile = Ui.tile(this, Ui.CARD2);
            tile.addView(Ui.text(this, d.name + "  •  " + d.host, 15, Ui.TXT, false));
            tile.setOnClickListener(v -> { dref[0].dismiss(); eng.pairWith(d); });
            box.addView(tile, Ui.lp(this, 6));
        }
        if (cnt == 0) box.addView(Ui.text(this, "مفيش أجهزة جديدة قريبة.", 13, Ui.DIM, false),
                Ui.lp(this, 4));

        // Dismisses first so the scanner or the next dialog does not open on top of this one.
        box.addView(Ui.button(this, "📷 امسح QR", Ui.BLUE, v -> { dref[0].dismiss(); startScan(); }),
                Ui.lp(this, 12));
        box.addView(Ui.button(this, "🔗 رابط الاقتران", Ui.CARD2,
                v -> { dref[0].dismiss(); linkDialog(); }), Ui.lp(this, 6));
        box.addView(Ui.button(this, "👤 باسم الجهاز", Ui.CARD2,
                v -> { dref[0].dismiss(); nameDialog(); }), Ui.lp(this, 6));

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        dref[0] = new AlertDialog.Builder(this)
                .setTitle("إضافة جهاز جديد").setView(sv)
                .setNegativeButton("إغلاق", null).show();
    }

    private void linkDialog() {
        // Builds this device's own link from the same payload as the QR code. With no IPv4 address
        // the payload is empty and a hint is shown instead.
        String ip = NetUtil.primaryIPv4();
        String payload = ip == null ? "" : eng.pairing.qrPayload(ip, eng.port);

        LinearLayout box = Ui.col(this);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int p = Ui.dp(this, 16);
        box.setPadding(p, p, p, p);
        box.addView(Ui.text(this, "رابطك (ابعته للجهاز التاني وهو يلصقه عنده):",
                13, Ui.DIM, false));
        TextView lv = Ui.text(this, payload.length() == 0 ? "وصّل بالواي فاي الأول" : payload,
                12, Ui.TXT, false);
        lv.setTextIsSelectable(true);
        lv.setTextDirection(View.TEXT_DIRECTION_LTR);
        box.addView(lv, Ui.lp(this, 4));
        LinearLayout br = Ui.row(this);
        br.addView(Ui.button(this, "نسخ", Ui.CARD2, v -> {
            eng.copyToClipboard("رابط", payload); toast("اتنسخ");
        }), Ui.weight(this, 3));
        br.addView(Ui.button(this, "مشاركة", Ui.CARD2, v -> {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, payload);
            startActivity(Intent.createChooser(i, "شارك الرابط"));
        }), Ui.weight(this, 3));
        box.addView(br, Ui.lp(this, 8));

        box.addView(Ui.text(this, "أو الصق رابط الجهاز التاني هنا:", 13, Ui.DIM, false),
                Ui.lp(this, 14));
        final EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setTextDirection(View.TEXT_DIRECTION_LTR);
        String clip = eng.clipboardText();
        if (clip != null && clip.startsWith("moopshare://")) in.setText(clip);
        box.addView(in);

        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        // The typed or pasted link goes to the same eng.pairViaLink used for scanned QR codes.
        new AlertDialog.Builder(this).setTitle("إضافة بالرابط").setView(sv)
                .setPositiveButton("اتصل", (d, w) -> eng.pairViaLink(in.getText().toString()))
                .setNegativeButton("إغلاق", null).show();
    }

    private void nameDialog() {
        final EditText in = new EditText(this);
        in.setSingleLine(true);
        in.setHint("اسم الجهاز التاني");
        // Trims the entered name before passing it to eng.pairByName, so stray spaces are not part
        // of the lookup.
        new AlertDialog.Builder(this).setTitle("إضافة باسم الجهاز")
                .setView(in)
                .setMessage("اكتب الاسم زي ما ظاهر عند الجهاز التاني (لازم يكون مفتوح على نفس الواي فاي).")
                .setPositiveButton("دوّر وأضف",
                        (d, w) -> eng.pairByName(in.getText().toString().trim()))
                .setNegativeButton("إلغاء", null).show();
    }

    // ======== شاشة الإعدادات ========
    /** قسم قابل للطي: يرجّع الـ body عشان تحط جواه اللي انت عايزه. */
    private LinearLayout section(LinearLayout parent, String title, boolean open, View content) {
        // Builds a card with a clickable header and the given content in a body. The arrow shows
        // whether the body is expanded, and the body is added to parent.
        LinearLayout card = Ui.card(this);
        TextView head = Ui.text(this, (open ? "▴ " : "▾ ") + title, 16, Ui.TXT, true);
        LinearLayout body = Ui.col(this);
        body.addView(content);
        body.setVisibility(open ? View.VISIBLE : View.GONE);
        LinearLayout hb = Ui.tile(this, Ui.CARD);
        hb.setPadding(0, 0, 0, 0);
        hb.addView(head, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hb.setOnClickListener(v -> {
            // The new state is read from the body's current visibility rather than kept in a flag,
            // so each section toggles on its own.
            boolean expand = body.getVisibility() != View.VISIBLE;
            body.setVisibility(expand ? View.VISIBLE : View.GONE);
            head.setText((expand ? "▴ " : "▾ ") + title);
        });
        card.addView(hb);
        card.addView(body, Ui.lp(this, 8));
        parent.addView(card, Ui.lp(this, 10));
        return body;
    }

    private ScrollView buildSettings() {
        // Settings page built from collapsible sections. Only "Device" and "Saved devices" start
        // expanded. The fields kept here are refreshed by renderSettings and renderSettingsLive.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        int p = Ui.dp(this, 14);
        col.setPadding(p, p, p, Ui.dp(this, 40));
        sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // رأس
        LinearLayout top = Ui.row(this);
        top.addView(Ui.button(this, "→ رجوع", Ui.CARD2, v -> showPage(PAGE_MAIN)));
        top.addView(Ui.text(this, "  الإعدادات", 22, Ui.TXT, true));
        col.addView(top);

        // ===== الجهاز =====
        LinearLayout devBody = Ui.col(this);
        devBody.addView(Ui.text(this,
                "اسم جهازك (3 حروف على الأقل). الأجهزة التانية بتشوفك بيه.",
                13, Ui.DIM, false));
        nameEt = new EditText(this);
        nameEt.setSingleLine(true);
        nameEt.setTextColor(Ui.TXT);
        nameEt.setText(eng.pairing.name());
        devBody.addView(nameEt, Ui.lp(this, 4));
        // eng.setName returns an error message for a rejected name, or null on success. On success
        // the toast shows the name read back from pairing.
        devBody.addView(Ui.button(this, "حفظ الاسم", Ui.BLUE, v -> {
            String err = eng.setName(nameEt.getText().toString());
            toast(err != null ? err : "اتحفظ: " + eng.pairing.name());
        }), Ui.lp(this, 6));
        devBody.addView(Ui.text(this, "الإصدار 5.0  (build 5)", 12, Ui.DIM, false),
                Ui.lp(this, 10));
        section(col, "الجهاز", true, devBody);

        // ===== الأجهزة المحفوظة =====
        savedBox = Ui.col(this);
        section(col, "الأجهزة المحفوظة", true, savedBox);

        // ===== الخصوصية والأمان =====
        LinearLayout privBody = Ui.col(this);
        // Each checkbox writes straight to its engine setting when toggled. There is no separate
        // save button.
        askChk = check("اسألني قبل ما أستقبل من جهاز غير محفوظ",
                eng.askBeforeReceive(), (s, on) -> eng.setAskBeforeReceive(on));
        savedChk = check("اقبل الأجهزة المحفوظة بس (ارفض أي غريب)",
                eng.savedOnly(), (s, on) -> eng.setSavedOnly(on));
        // التصفح
        browseChk = check("اسمح للأجهزة المحفوظة تتصفح ملفاتي",
                eng.browseAllowed(), (s, on) -> eng.setBrowseAllowed(on));
        privBody.addView(askChk);
        privBody.addView(savedChk, Ui.lp(this, 6));
        privBody.addView(browseChk, Ui.lp(this, 6));
        privBody.addView(Ui.text(this,
                "التصفح مقفول افتراضيًا ومش بيشتغل غير مع أجهزة محفوظة.",
                12, Ui.DIM, false), Ui.lp(this, 6));
        // Privacy, permissions, report, apps and background sections start collapsed.
        section(col, "الخصوصية والأمان", false, privBody);

        // ===== الصلاحيات =====
        permBox = Ui.col(this);
        section(col, "الصلاحيات", false, permBox);

        // ===== تقرير الجهاز =====
        LinearLayout repBody = Ui.col(this);
        reportTv = Ui.text(this, "", 13, Ui.TXT, false);
        reportTv.setTextIsSelectable(true);
        repBody.addView(reportTv);
        repBody.addView(Ui.button(this, "نسخ", Ui.CARD2, v -> {
            eng.copyToClipboard("تقرير الجهاز", eng.reportSummary);
            toast("اتنسخ");
        }), Ui.lp(this, 8));
        section(col, "معلومات الجهاز", false, repBody);

        // ===== إذن الملفات لكل تطبيق =====
        appsBox = Ui.col(this);
        appsBox.addView(Ui.button(this, "اعرض التطبيقات", Ui.CARD2, v -> loadApps()));
        section(col, "التطبيقات وإذن الملفات", false, appsBox);

        // ===== الخلفية =====
        LinearLayout bgBody = Ui.col(this);
        bgBody.addView(Ui.text(this,
                "الاستقبال شغال في الخلفية عشان النقل يكمل لو قفلت التطبيق. "
                + "تقدر توقفه من هنا أو من الإشعار.", 13, Ui.DIM, false));
        // Sends the STOP action to TransferService, then redraws so the header can reflect the
        // stopped state.
        bgBody.addView(Ui.button(this, "إيقاف الاستقبال", Ui.BAD, v -> {
            Intent i = new Intent(this, TransferService.class);
            i.setAction("moop.share.STOP");
            startService(i);
            toast("اتوقف"); renderAll();
        }), Ui.lp(this, 8));
        section(col, "الخلفية", false, bgBody);
        return sv;
    }

    /**
     * Creates a checkbox with the given label and initial state.
     */
    private CheckBox check(String t, boolean on, CompoundButton.OnCheckedChangeListener l) {
        CheckBox c = new CheckBox(this);
        c.setText(t); c.setTextColor(Ui.TXT);
        c.setChecked(on);
        // The listener is attached after setChecked, so the initial state does not call the engine
        // setter.
        c.setOnCheckedChangeListener(l);
        return c;
    }

    /**
     * Copies engine values into the editable fields. A CheckBox only calls its listener when the
     * state actually changes, so resyncing a matching value writes nothing back.
     */
    private void renderSettings() {
        nameEt.setText(eng.pairing.name());
        askChk.setChecked(eng.askBeforeReceive());
        savedChk.setChecked(eng.savedOnly());
        browseChk.setChecked(eng.browseAllowed());
        reportTv.setText(eng.reportSummary);
        renderSettingsLive();
    }

    /**
     * Rebuilds the saved-peer list with delete buttons, then the permission rows. This runs on
     * entry and on each engine change while settings is open.
     */
    private void renderSettingsLive() {
        savedBox.removeAllViews();
        List<Pairing.Peer> pe = eng.pairing.peers();
        if (pe.isEmpty())
            savedBox.addView(Ui.text(this,
                    "لسه مفيش أجهزة محفوظة. ضيف جهاز من الشاشة الرئيسية.",
                    13, Ui.DIM, false));
        for (Pairing.Peer p : pe) {
            LinearLayout row = Ui.tile(this, Ui.CARD2);
            row.setClickable(false);
            row.addView(Ui.text(this, "★ " + p.name, 15, Ui.GREEN, true),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            row.addView(Ui.button(this, "حذف", Ui.CARD, v -> {
                // Unpairs by peer id, then does a full redraw, so the main page's saved markers
                // and this list update together.
                eng.pairing.unpair(p.id);
                toast("اتحذف " + p.name);
                renderAll();
            }));
            savedBox.addView(row, Ui.lp(this, 6));
        }
        renderPerms();
    }

    // ===== الصلاحيات =====
    private void renderPerms() {
        // Shows one row per permission that applies to this API level, with a status or a request
        // button, plus a "grant all" button when any are missing.
        permBox.removeAllViews();
        permBox.addView(Ui.text(this,
                "كل زرار بيفتح نافذة النظام (سماح / رفض).", 13, Ui.DIM, false));
        // [permission, label, minSdk, maxSdk]
        String[][] defs = {
            {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    "الملفات (أندرويد 9 وأقل)", "0", "28"},
            {android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    "قراءة الملفات (أندرويد 12 وأقل)", "0", "32"},
            {"android.permission.READ_MEDIA_IMAGES", "الصور", "33", "99"},
            {"android.permission.READ_MEDIA_VIDEO", "الفيديو", "33", "99"},
            {"android.permission.READ_MEDIA_AUDIO", "الصوتيات", "33", "99"},
            {"android.permission.POST_NOTIFICATIONS", "الإشعارات", "33", "99"},
            {android.Manifest.permission.CAMERA, "الكاميرا (لمسح QR)", "0", "99"},
        };
        // Collects the missing permissions shown below so the grant-all button can request them in
        // one system dialog.
        List<String> denied = new ArrayList<>();
        for (String[] d : defs) {
            // Each entry carries an inclusive API range. On API 30, for example, storage write (up
            // to 28) and the media entries (from 33) are skipped, while read-storage (up to 32)
            // and camera are shown.
            int mn = Integer.parseInt(d[2]), mx = Integer.parseInt(d[3]);
            if (Build.VERSION.SDK_INT < mn || Build.VERSION.SDK_INT > mx) continue;
            // Below API 23 permissions are granted at install, so they count as allowed without a
            // runtime check.
            boolean ok = Build.VERSION.SDK_INT < 23
                    || checkSelfPermission(d[0]) == PackageManager.PERMISSION_GRANTED;
            if (!ok) denied.add(d[0]);
            LinearLayout row = Ui.tile(this, Ui.CARD2);
            row.setClickable(false);
            row.addView(Ui.text(this, d[1], 14, Ui.TXT, false),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            if (ok) {
                row.addView(Ui.text(this, "مسموح ✅", 13, Ui.GREEN, false));
            } else {
                row.addView(Ui.button(this, "اسمح", Ui.BLUE, v -> {
                    // Single and bulk requests use REQ_PERM+1 and REQ_PERM+2. The result handler
                    // redraws rows for any request code.
                    try { requestPermissions(new String[]{d[0]}, REQ_PERM + 1); }
                    catch (Throwable t) {}
                }));
            }
            permBox.addView(row, Ui.lp(this, 6));
        }
        // The grant-all button appears only on API 23 or later and only when at least one listed
        // permission is missing.
        if (!denied.isEmpty() && Build.VERSION.SDK_INT >= 23)
            permBox.addView(Ui.button(this, "اسمح بالكل", Ui.BLUE, v -> {
                try { requestPermissions(denied.toArray(new String[0]), REQ_PERM + 2); }
                catch (Throwable t) {}
            }), Ui.lp(this, 8));
    }

    /**
     * After any permission dialog closes, the rows are redrawn if settings is showing, so granted
     * entries switch to "allowed".
     */
    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (page == PAGE_SET) renderPerms();
    }

    // ===== قائمة التطبيقات (لإذن الملفات لكل تطبيق) =====
    private void loadApps() {
        // Shows a loading line, then queries launcher activities on a worker thread. The views are
        // rebuilt only after posting back through eng.ui.
        appsBox.removeAllViews();
        appsBox.addView(Ui.text(this, "بيقرأ التطبيقات...", 13, Ui.DIM, false));
        // Package queries and label loading can be slow, so they run off the UI path. A failure
        // partway leaves whatever was collected before it.
        new Thread(() -> {
            final List<String[]> apps = new ArrayList<>();
            try {
                PackageManager pm = getPackageManager();
                Intent li = new Intent(Intent.ACTION_MAIN);
                li.addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo ri : pm.queryIntentActivities(li, 0)) {
                    if (ri == null || ri.activityInfo == null) continue;
                    String label;
                    try { label = String.valueOf(ri.loadLabel(pm)); }
                    catch (Throwable t) { label = ri.activityInfo.packageName; }
                    apps.add(new String[]{label, ri.activityInfo.packageName});
                }
                // Sorted by visible label, ignoring case. A label that fails to load falls back to
                // the package name and sorts by that.
                Collections.sort(apps, new Comparator<String[]>() {
                    @Override public int compare(String[] x, String[] y) {
                        return x[0].compareToIgnoreCase(y[0]);
                    }
                });
            } catch (Throwable ignored) {}
            // Replaces the loading line with one clickable row per app, or with an "no apps"
            // message when nothing was collected.
            eng.ui.post(() -> {
                appsBox.removeAllViews();
                if (apps.isEmpty()) appsBox.addView(Ui.text(this, "مفيش تطبيقات ظاهرة",
                        13, Ui.DIM, false));
                for (String[] a : apps) {
                    LinearLayout row = Ui.tile(this, Ui.CARD2);
                    LinearLayout info = Ui.col(this);
                    info.addView(Ui.text(this, a[0], 14, Ui.TXT, true));
                    info.addView(Ui.text(this, a[1], 11, Ui.DIM, false));
                    row.addView(info,
                            new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                    row.setOnClickListener(v -> openAppSettings(a[1]));
                    appsBox.addView(row, Ui.lp(this, 6));
                }
            });
        }).start();
    }

    /**
     * Opens the system app-details page for the package through a "package:" URI. If no settings
     * activity handles it, a toast appears instead.
     */
    private void openAppSettings(String pkg) {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + pkg));
            startActivity(i);
        } catch (Throwable t) { toast("مش قادر أفتح الإعدادات"); }
    }

    // ======== تصفح ملفات الجهاز المحفوظ ========
    private ScrollView buildBrowse() {
        // Static frame of the browse page. renderBrowse fills the path, status and entry list for
        // each directory listing.
        ScrollView sv = new ScrollView(this);
        LinearLayout col = Ui.col(this);
        int p = Ui.dp(this, 14);
        col.setPadding(p, p, p, Ui.dp(this, 40));
        sv.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout top = Ui.row(this);
        top.addView(Ui.button(this, "→ رجوع", Ui.CARD2, v -> showPage(PAGE_MAIN)));
        top.addView(Ui.text(this, "  تصفح ملفات الجهاز", 20, Ui.TXT, true));
        col.addView(top);
        browsePathTv = Ui.text(this, "", 12, Ui.DIM, false);
        col.addView(browsePathTv, Ui.lp(this, 8));
        browseStatusTv = Ui.text(this, "", 13, Ui.GREEN, false);
        col.addView(browseStatusTv, Ui.lp(this, 4));
        browseBox = Ui.col(this);
        col.addView(browseBox, Ui.lp(this, 6));
        return sv;
    }

    /**
     * Browsing is allowed only for a selected target whose name is saved. The root is cleared so
     * the first listing sets a new one.
     */
    private void openBrowse() {
        Discovery.Device t = eng.target();
        if (t == null) { toast("اختار جهاز الأول"); return; }
        if (!eng.isSavedName(t.name)) {
            toast("التصفح للأجهزة المحفوظة بس. اضغط «حفظ» على الجهاز الأول.");
            return;
        }
        // Reset before the request so renderBrowse takes the first returned path as the root of
        // navigation.
        browseRoot = null;
        showPage(PAGE_BROWSE);
        browseRemote(null);
    }

    /**
     * Shows a loading status, then fetches the listing for path p, or the default listing when p
     * is null, on a worker thread.
     */
    private void browseRemote(final String p) {
        final Discovery.Device t = eng.target();
        if (t == null) return;
        browseStatusTv.setTextColor(Ui.GREEN);
        browseStatusTv.setText("بيجيب القائمة...");
        new Thread(() -> {
            // The path is encoded with Proto.enc before going into the query string. A null result
            // is treated by renderBrowse as a refusal.
            String body = UploadClient.getText(t.host, t.port,
                    p == null ? "/list" : "/list?p=" + Proto.enc(p));
            eng.ui.post(() -> renderBrowse(t, body));
        }).start();
    }

    /**
     * Parses the text listing into the current path and entries, then draws an up button, folder
     * rows that browse deeper and file rows that pull the file.
     */
    private void renderBrowse(final Discovery.Device t, final String res) {
        browseBox.removeAllViews();
        browseStatusTv.setText("");
        // A null response means the request failed or was refused. The message explains that the
        // other side must have this device saved and browsing enabled.
        if (res == null) {
            browsePathTv.setText("");
            browseStatusTv.setTextColor(Ui.BAD);
            browseStatusTv.setText(
                    "الجهاز التاني رفض: لازم يكون محفوظ عنده، ومفعّل «اسمح للأجهزة المحفوظة "
                    + "تتصفح ملفاتي» في إعداداته.");
            return;
        }
        String cur = "";
        List<String[]> items = new ArrayList<>();
        // كل سطر: PATH<tab>المسار أو نوع<tab>حجم<tab>اسم
        for (String line : res.split("\n")) {
            if (line.length() == 0) continue;
            // The split limit of 3 keeps any tabs inside a name in the last field, so names are
            // never split further.
            String[] f = line.split("\t", 3);
            // "PATH" plus its tab is 5 characters, so substring(5) keeps the whole path even if it
            // contains tabs.
            if (f[0].equals("PATH") && f.length > 1) cur = line.substring(5);
            else if (f.length == 3) items.add(f);
        }
        // Set only on the first listing after openBrowse. Later listings keep the original root.
        if (browseRoot == null) browseRoot = cur;
        final String curF = cur;
        browsePathTv.setText(t.name + "  " + curF);
        // The up button is hidden at the root. Above the root, parent paths are computed by
        // cutting at the last slash.
        if (!curF.equals(browseRoot)) {
            browseBox.addView(Ui.button(this, "⬆ فوق", Ui.CARD2, v -> {
                // For example, "A/B/C" goes up to "A/B". A path with no slash after its first
                // character goes back to browseRoot.
                int sl = curF.lastIndexOf('/');
                browseRemote(sl > 0 ? curF.substring(0, sl) : browseRoot);
            }), Ui.lp(this, 4));
        }
        if (items.isEmpty())
            browseBox.addView(Ui.text(this, "المجلد فاضي أو مش مسموح تشوف اللي فيه.",
                    13, Ui.DIM, false), Ui.lp(this, 6));
        for (final String[] it : items) {
            // Child paths are built by joining the current path and the entry name with a slash.
            // This is what gets sent in the next list or pull request.
            final String childPath = curF + "/" + it[2];
            LinearLayout row = Ui.tile(this, Ui.CARD2);
            // Type "D" marks a folder. Any other type is treated as a file with a size field.
            if (it[0].equals("D")) {
                row.addView(Ui.text(this, "📁 " + it[2], 15, Ui.TXT, false));
                row.setOnClickListener(v -> browseRemote(childPath));
            } else {
                long sz = 0;
                // An unparsable size falls back to 0 for display and for the size passed to the
                // pull.
                try { sz = Long.parseLong(it[1]); } catch (Throwable ig) {}
                final long szF = sz;
                LinearLayout info = Ui.col(this);
                info.addView(Ui.text(this, it[2], 14, Ui.TXT, false));
                info.addView(Ui.text(this, Proto.human(sz) + "  •  دوس للتنزيل", 11, Ui.DIM, false));
                row.addView(info);
                row.setOnClickListener(v -> pullFile(t, childPath, it[2], szF));
            }
            browseBox.addView(row, Ui.lp(this, 4));
        }
    }

    /**
     * Downloads a remote file through eng.pull on a worker thread. pull returns null on success or
     * an error message, which is shown in the status line.
     */
    private void pullFile(final Discovery.Device t, String path, String name, final long size) {
        browseStatusTv.setTextColor(Ui.GREEN);
        browseStatusTv.setText("بينزّل " + name + " (هتلاقيه في الوارد)");
        new Thread(() -> {
            final String err = eng.pull(t, path, name, size);
            eng.ui.post(() -> {
                browseStatusTv.setTextColor(err == null ? Ui.GREEN : Ui.BAD);
                browseStatusTv.setText(err == null
                        ? "اتنزّل: " + name + " ✅" : "فشل: " + err);
            });
        }).start();
    }

    /**
     * Short toast used for all user messages, including those relayed from the engine through
     * onToast.
     */
    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }
}
