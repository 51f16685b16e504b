/*
 * Serves one HTTP request per TCP connection. An accept thread hands each socket to a four-thread
 * pool, where handle reads the header block, records per-thread signature and requester state, and
 * then either answers a GET (ping, a file from Files, or text from Web) or streams a PUT body of
 * exactly X-Size bytes into the stream returned by Sink. The Gate, Web, Files and Pairing hooks
 * are volatile and may be swapped while serving. Hook code running on the worker can call trusted,
 * reqId, reqName and replyHeader to read or extend the current request's state.
 */
package moop.share;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Minimal HTTP server on a plain TCP socket.
 * GET  /ping               -> "OK".
 * GET  /file...            -> file download resolved by {@link Files}.
 * GET  other paths         -> plain text from {@link Web}.
 * PUT  with X-Name/X-Size  -> Sink-handled upload.
 * Connections are handled on a small thread pool.
 */
public class UploadServer {

    /**
     * open is called once per approved upload, after the gate and onStart; done(true) follows a
     * fully written and closed stream. done(false) runs from cleanup whenever an X-Name header was
     * parsed but no upload completed, including refused, malformed or GET requests, so it can
     * arrive without any open.
     */
    public interface Sink {
        java.io.OutputStream open(String relPath, long size, String mime) throws
                java.io.IOException;

        void done(String relPath, long size, boolean ok) throws java.io.IOException;
    }

    /**
     * onProgress fires at most once per 120 ms during the body and then once more with done equal
     * to size; onDone fires whenever X-Name was parsed, with err null on success or the exception
     * message, which becomes "null" if the message was null.
     */
    public interface Listener {
        void onStart(String relPath, long size, String remoteHost);

        void onProgress(String relPath, long done, long size);

        void onDone(String relPath, long size, boolean ok, String err);
    }

    /** Optional: approve/deny an upload before writing. */
    public interface Gate {
        /**
         * relPath has already been normalized by safeName; false yields a 403 and the sink is
         * never opened.
         */
        boolean approve(String relPath, long size, String remoteHost);
    }

    /** Optional: serve other GET paths as plain text; null means not found. */
    public interface Web {
        /**
         * Called for GET paths not answered as /ping or by Files; the string is sent UTF-8
         * encoded, with Content-Length set to its byte count.
         */
        String body(String path, String host);
    }

    /**
	 * Optional: resolve a /file request to a local file to send back.
	 */
    public interface Files {
        /**
         * A null result or a path that is not a regular file yields a 404.
         */
        java.io.File file(String reqPath, String host);
    }

    private final Sink sink;
    private final Listener listener;
    /**
     * Setters may run while workers serve; each request reads whichever hook is current when it
     * reaches that step.
     */
    private volatile Gate gate;
    private volatile Web web;
    private volatile Files files;
    private volatile Pairing pairing;

    /** True when the current request carried a valid device signature. */
    public static boolean trusted() {
        // An unset ThreadLocal gives null, which counts as false, e.g. on a thread that never
        // handled a request.
        return Boolean.TRUE.equals(TRUSTED.get());
    }

    /** Install a pairing used to verify request signatures. */
    public void setPairing(Pairing p) {
        this.pairing = p;
    }

    /**
     * TRUSTED and REQ belong to the worker thread and are overwritten as each request's headers
     * are parsed, so they describe only the request that thread is currently handling.
     */
    private static final ThreadLocal<Boolean> TRUSTED = new ThreadLocal<Boolean>();
    /**
     * Holds {raw X-Id, decoded X-Dev}; either element may be null.
     */
    private static final ThreadLocal<String[]> REQ = new ThreadLocal<String[]>();

    public static String reqId() {
        String[] r = REQ.get();
        return r == null ? null : r[0];
    }

    public static String reqName() {
        String[] r = REQ.get();
        return r == null ? null : r[1];
    }

    /**
     * Extra response header lines for the current request; only the 200 reply after a successful
     * upload includes them.
     */
    private static final ThreadLocal<StringBuilder> EXTRA = new ThreadLocal<StringBuilder>();

    /**
     * h must be one header line without CRLF; replyHeader("X-A: 1") adds "X-A: 1\r\n" ahead of the
     * blank line that ends the reply.
     */
    public static void replyHeader(String h) {
        StringBuilder b = EXTRA.get();
        if (b == null) {
            b = new StringBuilder();
            EXTRA.set(b);
        }
        b.append(h).append("\r\n");
    }

    /**
     * Connections beyond four wait in the executor queue; active counts from accept until the
     * handler finishes, so queued ones are included.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final AtomicInteger active = new AtomicInteger();
    private java.net.ServerSocket ss;
    private volatile boolean running;
    private Thread acceptThread;

    public UploadServer(Sink sink, Listener listener) {
        this.sink = sink;
        this.listener = listener;
    }

    public void setGate(Gate g) {
        this.gate = g;
    }

    public void setWeb(Web w) {
        this.web = w;
    }

    public void setFiles(Files f) {
        this.files = f;
    }

    /**
     * Tries basePort through basePort+19 and returns the port actually bound, e.g. 8002 when 8000
     * and 8001 are taken; if all 20 fail, the last bind error is thrown.
     */
    public int start(int basePort) throws java.io.IOException {
        java.io.IOException last = null;
        for (int port = basePort; port < basePort + 20; port++) {
            try {
                java.net.ServerSocket s = new java.net.ServerSocket();
                s.setReuseAddress(true);
                s.bind(new java.net.InetSocketAddress(port), 64);
                ss = s;
                break;
            } catch (java.io.IOException e) {
                last = e;
            }
        }
        if (ss == null) throw last != null ? last : new java.io.IOException("no port");
        running = true;
        acceptThread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "accept");
        // As a daemon, the accept thread does not by itself keep the JVM running.
        acceptThread.setDaemon(true);
        acceptThread.start();
        return ss.getLocalPort();
    }

    public int port() {
        return ss == null ? -1 : ss.getLocalPort();
    }

    public int activeCount() {
        return active.get();
    }

    public void stop() {
        // Clearing running first lets the exception from the closed accept end the loop instead of
        // retrying; shutdownNow discards queued tasks and interrupts workers.
        running = false;
        try {
            if (ss != null) ss.close();
        } catch (java.io.IOException ignored) {
        }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (running) {
            try {
                final java.net.Socket c = ss.accept();
                active.incrementAndGet();
                pool.execute(new Runnable() {
                    public void run() {
                        try {
                            handle(c);
                        } finally {
                            active.decrementAndGet();
                        }
                    }
                });
            } catch (java.io.IOException e) {
                // While running, accept errors are ignored and the loop keeps accepting.
                if (!running) return;
            }
        }
    }

    private void handle(java.net.Socket c) {
        String rel = null;
        long size = -1;
        boolean ok = false;
        java.io.OutputStream out = null;
        String err = null;
        try {
            // A header or body read stalled for 60 s throws and ends the request through the
            // failure path.
            c.setSoTimeout(60000);
            c.setReceiveBufferSize(1048576);
            c.setTcpNoDelay(true);
            java.io.InputStream in = new java.io.BufferedInputStream(c.getInputStream(), 131072);
            java.io.OutputStream o = new java.io.BufferedOutputStream(c.getOutputStream(), 4096);

            // read request headers (raw bytes line by line)
            String[] lines = readHeaders(in);
            // Null means EOF before the blank line, more than 16384 header bytes, or no non-empty
            // lines; the socket is closed without a response.
            if (lines == null) {
                closeQuietly(c);
                return;
            }
            String req = lines[0];
            String mime = "application/octet-stream";
            String sid = null, snon = null, sauth = null, sdev = null;
            // Names are matched case-insensitively up to the first colon, so values may contain
            // colons; a repeated header keeps its last value. A non-numeric X-Size throws into the
            // catch, and no reply is sent.
            for (int i = 1; i < lines.length; i++) {
                int k = lines[i].indexOf(':');
                if (k < 0) continue;
                String nm = lines[i].substring(0, k).trim().toLowerCase(Locale.US);
                String vl = lines[i].substring(k + 1).trim();
                if (nm.equals("x-name")) rel = Proto.dec(vl);
                else if (nm.equals("x-size")) size = Long.parseLong(vl);
                else if (nm.equals("x-mime")) mime = vl;
                else if (nm.equals("x-id")) sid = vl;
                else if (nm.equals("x-dev")) sdev = vl;
                else if (nm.equals("x-nonce")) snon = vl;
                else if (nm.equals("x-auth")) sauth = vl;
            }
            // verify the device signature when a pairing is installed
            Pairing pg = pairing;
            // The pairing is read once into pg so a concurrent setPairing cannot change it
            // mid-check; verify receives null for any absent header.
            TRUSTED.set(pg != null && pg.verify(sid, snon, sauth));
            String sname = null;
            // A failed X-Dev decode leaves the name null rather than failing the request.
            try { if (sdev != null) sname = Proto.dec(sdev); } catch (Throwable ig) {}
            REQ.set(new String[]{sid, sname});
            // Pool threads are reused, so without this reset headers added during an earlier
            // request on this thread would be sent.
            EXTRA.set(null);

            // The path is the second space-separated token of the request line, "/" if absent,
            // with any query string left attached.
            if (req.startsWith("GET ")) {
                String path = "/";
                String[] t = req.split(" ");
                if (t.length > 1) path = t[1];
                // Prefix matching means "/files" also lands here; when Files is unset, these paths
                // fall through to Web.
                if (path.startsWith("/file") && files != null) {
                    java.io.File f = files.file(path, c.getInetAddress().getHostAddress());
                    if (f != null && f.isFile()) {
                        long len = f.length();
                        o.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + len + "\r\n\r\n").getBytes("UTF-8"));
                        java.io.InputStream fin = new java.io.BufferedInputStream(new java.io.FileInputStream(f), Proto.BUF);
                        byte[] fb = new byte[Proto.BUF]; int n;
                        try { while ((n = fin.read(fb)) > 0) o.write(fb, 0, n); } finally { fin.close(); }
                        o.flush();
                    } else reply(o, 404, "no file");
                    return;
                }
                String b = null;
                // Answered without Web, also by prefix, so "/pingx" returns OK as well.
                if (path.startsWith("/ping")) b = "OK";
                else if (web != null) b = web.body(path, c.getInetAddress().getHostAddress());
                if (b == null) {
                    reply(o, 404, "not found");
                } else {
                    byte[] bb = b.getBytes("UTF-8");
                    o.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: " + bb.length + "\r\n\r\n").getBytes("UTF-8"));
                    o.write(bb);
                    o.flush();
                }
                return;
            }

            // X-Size 0 is accepted: the sink is opened and closed with nothing written.
            if (!req.startsWith("PUT") || rel == null || size < 0) {
                reply(o, 400, "bad request");
                return;
            }
            // Gate, listener and sink all receive the normalized name.
            rel = safeName(rel);
            String rh = c.getInetAddress().getHostAddress();
            if (gate != null && !gate.approve(rel, size, rh)) {
                reply(o, 403, "refused");
                return;
            }
            if (listener != null)
            	listener.onStart(rel, size, rh);
            out = sink.open(rel, size, mime);
            byte[] buf = new byte[Proto.BUF];
            long done = 0;
            long last = System.currentTimeMillis();
            // Each read is capped at the bytes still owed, so nothing past the body is consumed;
            // for size 300000 it reads up to 262144, then up to 37856.
            while (done < size) {
                int r = in.read(buf, 0, (int) Math.min(buf.length, size - done));
                // The message reports the bytes received so far and reaches onDone as err.
                if (r < 0) throw new java.io.EOFException("connection closed at " + done + "/" + size);
                out.write(buf, 0, r);
                done += r;
                long nowT = System.currentTimeMillis();
                if (listener != null && nowT - last > 120) {
                    last = nowT;
                    listener.onProgress(rel, done, size);
                }
            }
            out.flush();
            out.close();
            // Nulling out stops the finally block from closing it again; ok is set before
            // done(true), so if done(true) throws, done(false) is skipped and onDone reports ok
            // true with err set.
            out = null;
            ok = true;
            sink.done(rel, size, true);
            if (listener != null) listener.onProgress(rel, size, size);
            StringBuilder extra = EXTRA.get();
            reply(o, 200, "OK", extra == null ? "" : extra.toString());
        } catch (Throwable e) {
            err = String.valueOf(e.getMessage());
        } finally {
            if (out != null) try {
                out.close();
            } catch (Throwable ignore) {
            }
            if (!ok && rel != null) try {
                sink.done(rel, size, false);
            } catch (Throwable ignore) {
            }
            if (rel != null && listener != null) listener.onDone(rel, size, ok, err);
            closeQuietly(c);
        }
    }

    /**
     * Backslashes become slashes; trimmed segments that are empty, "." or ".." are dropped; each
     * segment keeps its last 120 chars and the whole its last 240; "file" if nothing remains.
     * Example: "..\a/./ b /c" gives "a/b/c".
     */
    static String safeName(String rel) {
        String[] parts = rel.replace('\\', '/').split("/");
        StringBuilder s = new StringBuilder();
        for (String p : parts) {
            p = p.trim();
            if (p.length() == 0 || p.equals(".") || p.equals("..")) continue;
            if (p.length() > 120) p = p.substring(p.length() - 120);
            if (s.length() > 0) s.append('/');
            s.append(p);
        }
        if (s.length() == 0) return "file";
        String r = s.toString();
        if (r.length() > 240) r = r.substring(r.length() - 240);
        return r;
    }

    /** Read header lines up to a blank line using raw bytes; null on EOF or oversize. */
    static String[] readHeaders(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream(1024);
        int c, p1 = -1, p2 = -1, p3 = -1;
        while ((c = in.read()) >= 0) {
            b.write(c);
            if (b.size() > 16384) return null;
            if (c == '\n' && p1 == '\r' && p2 == '\n' && p3 == '\r') break;
            if (c == '\n' && p1 == '\n') break;
            p3 = p2;
            p2 = p1;
            p1 = c;
        }
        // A negative c means the stream ended before any terminator was seen.
        if (c < 0) return null;
        String s = new String(b.toByteArray(), "UTF-8");
        String[] lines = s.split("\r?\n");
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (String l : lines) if (l.length() > 0) out.add(l);
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }

    private static void reply(java.io.OutputStream o, int code, String msg) throws
            java.io.IOException {
        reply(o, code, msg, "");
    }

    /**
     * extra must be zero or more complete CRLF-terminated header lines; they are placed before the
     * final blank line, and the body is always empty.
     */
    private static void reply(java.io.OutputStream o, int code, String msg, String extra) throws
            java.io.IOException {
        o.write(("HTTP/1.1 " + code + " " + msg + "\r\nContent-Length: 0\r\n" + extra + "\r\n").getBytes("UTF-8"));
        o.flush();
    }

    private static void closeQuietly(java.net.Socket c) {
        try {
            c.close();
        } catch (Throwable ignore) {
        }
    }
}
