/*
 * Speaks a small HTTP/1.1 dialect over raw sockets to another device: send uploads a stream with
 * PUT /up, getFile downloads a body into a sink, getText and rawGet fetch short text replies, and
 * ping checks reachability. Shared static pairing state, set by the host, drives authentication:
 * authHeaders first fetches /id from the peer on its own connection, then signs the returned nonce
 * with the stored secret, so each authenticated request costs an extra round trip. When an upload
 * reply carries server identity and secret headers, they go to the pair hook. Failures come back
 * as text or null rather than exceptions.
 */
package moop.share;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/** PC/other-device side: streams a byte source to a MOOP server. */
public final class UploadClient {
    private UploadClient() {}

    /** Local identity used to authenticate to paired remote devices. */
    private static volatile Pairing pairing;
    private static volatile PairHook pairHook;

    public static void setPairing(Pairing p) { pairing = p; }

    /** Optional: called when a pair completes so the host can store the device. */
    public static void setPairHook(PairHook h) { pairHook = h; }

    /** Build the X-Dev/X-Id/X-Auth header block we send to a remote device. */
    static String authHeaders(String host, int port) {
        // Reading the volatile field once keeps a single Pairing for the whole header build, even
        // if setPairing runs at the same time.
        Pairing p = pairing;
        if (p == null) return "";
        // Identity headers are sent whenever a pairing exists; the nonce and HMAC lines are added
        // only for a known peer.
        String base = "X-Dev: " + Proto.enc(p.name()) + "\r\nX-Id: " + p.id() + "\r\n";
        try {
            // /id is fetched without auth headers, and its reply must be tab-separated with "ID"
            // first, the peer id second and the nonce fourth. For example, fields ID, p1, x, n1
            // give X-Nonce: n1 and X-Auth: hmac(secret of p1, "n1"). Any error falls back to the
            // identity-only headers.
            String idReply = rawGet(host, port, "/id", 4000, "");
            if (idReply == null) return base;
            String[] f = idReply.trim().split("\t");
            if (f.length < 4 || !f[0].equals("ID")) return base;
            Pairing.Peer peer = p.peer(f[1]);
            if (peer == null) return base; // not paired yet → unauthenticated (pair flow)
            return base + "X-Nonce: " + f[3] + "\r\nX-Auth: "
                    + Pairing.hmac(peer.secret, f[3]) + "\r\n";
        } catch (Throwable ignored) { return base; }
    }

    /** Optional: called when a pair completes so the host can store the device. */
    public interface PairHook { void onPaired(String id, String name, String secret); }

    public interface Source { InputStream open() throws IOException; }

    public interface Listener { void onProgress(String name, long done, long total); }

    /** Streams {@code source} to /up. Returns null on success, error text on failure. */
    public static String send(String host, int port, String name, long size, String mime,
                              Source source, Listener listener) {
        Socket socket = null;
        try {
            socket = new Socket();
            // A large send buffer and no Nagle delay favour throughput; connect waits at most 8 s,
            // and each read waits at most 120 s.
            socket.setSendBufferSize(1024 * 1024);
            socket.setTcpNoDelay(true);
            socket.connect(new InetSocketAddress(host, port), 8000);
            socket.setSoTimeout(120000);

            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 128 * 1024);
            StringBuilder req = new StringBuilder(256);
            req.append("PUT /up HTTP/1.1\r\n");
            req.append("X-Name: ").append(Proto.enc(name)).append("\r\n");
            req.append("X-Size: ").append(size).append("\r\n");
            req.append("X-Mime: ").append(mime == null ? "application/octet-stream" : mime)
                    .append("\r\n");
            // authHeaders opens a second connection to the same device while this socket is
            // already connected but has not yet sent anything.
            req.append(authHeaders(host, port));
            req.append("\r\n");
            out.write(req.toString().getBytes("UTF-8"));

            InputStream in = source.open();
            long done = 0;
            try {
                byte[] buf = new byte[Proto.BUF];
                int n;
                long lastTick = System.currentTimeMillis();
                // A read that returns 0 ends the loop just like end of stream.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress calls are limited to at most one per 120 ms, and a final call with
                    // done equal to size follows the flush.
                    if (listener != null && now - lastTick > 120) {
                        lastTick = now;
                        listener.onProgress(name, done, size);
                    }
                }
                // If the byte count differs from the declared X-Size, shorter or longer, an error
                // comes back before the flush and no reply is read; the finally blocks still close
                // the stream and the socket.
                if (done != size) return "read " + done + " of " + size + " bytes";
            } finally {
                try { in.close(); } catch (Throwable ignored) {}
            }
            out.flush();
            if (listener != null) listener.onProgress(name, size, size);

            String[] reply = readReply(socket.getInputStream());
            String status = reply == null ? null : reply[0];
            // The hook fires only when all three pairing headers arrived, and its exceptions are
            // swallowed so they cannot change the upload result.
            if (reply != null && reply.length > 3 && pairHook != null && reply[1] != null) {
                try { pairHook.onPaired(reply[1], Proto.dec(reply[2]), reply[3]); }
                catch (Throwable ignored) {}
            }
            if (status == null) return "no reply from device";
            // Any status line containing "200" counts as success and yields null; anything else
            // comes back as text.
            return status.contains("200") ? null : "device replied: " + status;
        } catch (Throwable e) {
            String msg = String.valueOf(e.getMessage());
            String lower = msg.toLowerCase(Locale.US);
            // Broken pipe, reset and abort messages map to one fixed localized message; other
            // messages pass through, and a null message becomes the text "null".
            if (lower.contains("broken pipe") || lower.contains("reset")
                    || lower.contains("abort")) {
                return "الجهاز رفض الاستقبال أو قطع الاتصال";
            }
            return msg;
        } finally {
            if (socket != null) try { socket.close(); } catch (Throwable ignored) {}
        }
    }

    /** GET a small text resource. Returns the body or null. */
    public static String getText(String host, int port, String path) {
        return getText(host, port, path, 20000);
    }

    /** Auth-aware GET with a custom read timeout. */
    public static String getText(String host, int port, String path, int soTimeout) {
        return rawGet(host, port, path, soTimeout, authHeaders(host, port));
    }

    /** GET with the given extra headers; returns the body of a 200 reply or null. */
    static String rawGet(String host, int port, String path, int soTimeout, String extraHeaders) {
        Socket s = null;
        try {
            s = new Socket();
            s.connect(new InetSocketAddress(host, port), 4000);
            s.setSoTimeout(soTimeout);
            // No Host header is sent; a non-empty extraHeaders must end in CRLF, as authHeaders
            // output does, so that the final CRLF closes the header block.
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\n" + extraHeaders + "\r\n")
                    .getBytes("UTF-8"));
            s.getOutputStream().flush();
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            InputStream in = s.getInputStream();
            while ((n = in.read(buf)) > 0) all.write(buf, 0, n);
            String resp = new String(all.toByteArray(), "UTF-8");
            int idx = resp.indexOf("\r\n\r\n");
            if (idx < 0) return null;
            // Only an exact "HTTP/1.1 200" prefix is accepted, and the body is everything after
            // the first blank line, decoded as UTF-8.
            if (!resp.startsWith("HTTP/1.1 200")) return null;
            return resp.substring(idx + 4);
        } catch (Throwable e) {
            return null;
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** GET a file and stream its body to a sink (no memory buffering). */
    public static String getFile(String host, int port, String path, String name, long size,
                                 UploadServer.Sink sink, Listener listener) {
        Socket s = null;
        OutputStream fos = null;
        boolean saved = false;
        try {
            s = new Socket();
            s.setReceiveBufferSize(1024 * 1024);
            s.connect(new InetSocketAddress(host, port), 8000);
            s.setSoTimeout(60000);
            OutputStream rawOut = s.getOutputStream();
            rawOut.write(("GET " + path + " HTTP/1.1\r\n" + authHeaders(host, port) + "\r\n")
                    .getBytes("UTF-8"));
            rawOut.flush();
            InputStream in = new BufferedInputStream(s.getInputStream(), 128 * 1024);

            String[] head = UploadServer.readHeaders(in);
            if (head == null) return "no reply";
            if (!head[0].contains("200")) return "الجهاز رفض: " + head[0];
            // The caller's size is used unless a Content-Length header parses; an unparsable value
            // keeps the previous value.
            long len = size;
            for (int i = 1; i < head.length; i++) {
                int idx = head[i].indexOf(':');
                if (idx < 0) continue;
                if (head[i].substring(0, idx).trim().equalsIgnoreCase("content-length")) {
                    try { len = Long.parseLong(head[i].substring(idx + 1).trim()); }
                    catch (Throwable ignored) {}
                }
            }
            // A negative length, from the caller or the header, returns a localized error before
            // the sink is opened.
            if (len < 0) return "حجم غير معروف";
            fos = sink.open(name, len, "application/octet-stream");
            byte[] buf = new byte[Proto.BUF];
            long got = 0;
            long lastTick = System.currentTimeMillis();
            while (got < len) {
                // Each read asks for no more than the bytes still due, so data after the body is
                // never consumed.
                int want = (int) Math.min(buf.length, len - got);
                int n = in.read(buf, 0, want);
                // An early end of stream throws with the count reached, and the catch turns that
                // into the returned message.
                if (n < 0) throw new EOFException("قطع عند " + got);
                fos.write(buf, 0, n);
                got += n;
                long now = System.currentTimeMillis();
                if (listener != null && now - lastTick > 120) {
                    lastTick = now;
                    listener.onProgress(name, got, len);
                }
            }
            fos.flush();
            fos.close();
            // Clearing fos and setting saved keep the finally block from closing the stream twice
            // or reporting failure after success.
            fos = null;
            saved = true;
            sink.done(name, len, true);
            if (listener != null) listener.onProgress(name, len, len);
            return null;
        } catch (Throwable e) {
            return String.valueOf(e.getMessage());
        } finally {
            if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            // On any failure the sink gets done with false and the caller's size, not the header
            // length.
            if (!saved) try { sink.done(name, size, false); } catch (Throwable ignored) {}
            if (s != null) try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** Quick reachability check for a remote MOOP server. */
    public static boolean ping(String host, int port) {
        Socket s = null;
        try {
            s = new Socket();
            // Connect and read each wait at most 1.5 s, and only the status line is read.
            s.connect(new InetSocketAddress(host, port), 1500);
            s.setSoTimeout(1500);
            OutputStream out = s.getOutputStream();
            out.write("GET /ping HTTP/1.1\r\n\r\n".getBytes("UTF-8"));
            out.flush();
            String status = readStatus(s.getInputStream());
            return status != null && status.contains("200");
        } catch (Throwable e) {
            return false;
        } finally {
            if (s != null) try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /** Returns {status, id, encoded name, secret} when the reply carries pairing headers, {status} otherwise. */
    private static String[] readReply(InputStream in) throws IOException {
        // Index 0 is the status line; each header is split at its first colon and its name
        // compared in lower case.
        String[] head = UploadServer.readHeaders(in);
        if (head == null) return null;
        String id = null, name = null, secret = null;
        for (int i = 1; i < head.length; i++) {
            int idx = head[i].indexOf(':');
            if (idx < 0) continue;
            String k = head[i].substring(0, idx).trim().toLowerCase(Locale.US);
            String v = head[i].substring(idx + 1).trim();
            if (k.equals("x-server-id")) id = v;
            else if (k.equals("x-server-name")) name = v;
            else if (k.equals("x-pair-secret")) secret = v;
        }
        // All three pairing values must be present; a partial set yields only the status.
        if (id != null && name != null && secret != null)
            return new String[]{head[0], id, name, secret};
        return new String[]{head[0]};
    }

    /** Reads just the HTTP status line (at most 200 characters). */
    private static String readStatus(InputStream in) throws IOException {
        BufferedInputStream b = new BufferedInputStream(in, 1024);
        StringBuilder sb = new StringBuilder();
        int c, prev = -1;
        while (sb.length() < 200 && (c = b.read()) >= 0) {
            // A CRLF ends the read, and CR and LF are never appended; reading also stops at 200
            // characters or at end of stream.
            if (c == '\n' && (prev == '\n' || prev == '\r')) break; // end of the status line
            if (c != '\r' && c != '\n') sb.append((char) c);
            prev = c;
        }
        // Nothing read gives null, which ping treats as unreachable.
        return sb.length() == 0 ? null : sb.toString();
    }
}
