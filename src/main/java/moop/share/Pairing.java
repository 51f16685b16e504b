/*
 * Keeps this device's identity, its paired peers and the short-lived secrets used to pair and
 * authenticate them, and persists them through a caller-supplied key/value Store. A host shows a
 * QR code from qrPayload; the scanner reads it with parseQr and derive. The host's acceptQr then
 * checks the scanner's HMAC over the token and stores a peer whose secret is derived from the
 * token and both ids. Later connections use challenge-response: newNonce issues a one-use nonce,
 * and verify checks an HMAC of that nonce keyed by the peer's secret. State-changing public
 * methods are synchronized on the instance.
 */
package moop.share;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** إدارة الأجهزة المقترن بها + توقيع/فك الـ QR + إبطال nonces. */
public final class Pairing {
    /**
     * Persistence hook using the keys dev_id, dev_name and peers; a missing key is expected to
     * come back as null.
     */
    public interface Store {
        String get(String k);
        void put(String k, String v);
    }

    public static final class Peer {
        public final String id, name, secret;
        Peer(String i, String n, String s) { id = i; name = n; secret = s; }
    }

    private static final SecureRandom RND = new SecureRandom();

    private final Store store;
    private final String myId;
    private String myName;
    /**
     * Insertion-ordered, so peers() and the saved text list peers in pairing order; re-adding an
     * existing id keeps its original position.
     */
    private final Map<String, Peer> peers = new LinkedHashMap<String, Peer>();
    // nonce -> وقت الإصدار (منع الإعادة)
    private final Map<String, Long> nonces = new HashMap<String, Long>();
    // توكن QR الحالي
    private String qrToken;
    private long qrExp;

    public Pairing(Store store, String defaultName) {
        this.store = store;
        String id = store.get("dev_id");
        // An id shorter than 16 characters is replaced with 32 random hex characters (16 bytes)
        // and saved, so the same id is reused on later launches.
        if (id == null || id.length() < 16) { id = randomHex(16); store.put("dev_id", id); }
        this.myId = id;
        String nm = store.get("dev_name");
        if (nm == null || !validName(nm)) {
            // Falls back to defaultName, or, if that is invalid too, to a fixed prefix plus the
            // first four characters of the id.
            nm = validName(defaultName) ? defaultName : ("جهاز-" + myId.substring(0, 4));
            store.put("dev_name", nm);
        }
        this.myName = nm;
        String raw = store.get("peers");
        if (raw != null) {
            for (String line : raw.split("\n")) {
                String[] p = line.split("\t");
                // Each saved line is id, hex-encoded name and secret separated by tabs; lines
                // without exactly three fields are skipped.
                if (p.length == 3) peers.put(p[0], new Peer(p[0], Proto.dec(p[1]), p[2]));
            }
        }
    }

    public String id() { return myId; }
    public synchronized String name() { return myName; }

    /** الاسم الصالح: ≥3 حروف، ≤24 حرف، بدون \t أو سطر جديد. */
    public static boolean validName(String n) {
        if (n == null) return false;
        String s = n.trim();
        // After trimming, more than 24 characters or any tab or newline fails, and at least three
        // characters must be letters in any script; e.g. "a1 b2" has only two letters and fails.
        if (s.length() > 24 || !oneField(s)) return false;
        int letters = 0;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) letters++;
        return letters >= 3;
    }

    public synchronized String setName(String n) {
        if (!validName(n)) return "الاسم لازم يكون 3 حروف على الأقل";
        // Returns null on success and an error message otherwise; the trimmed form is what gets
        // stored.
        myName = n.trim(); store.put("dev_name", myName);
        return null;
    }

    public synchronized List<Peer> peers() { return new ArrayList<Peer>(peers.values()); }
    public synchronized Peer peer(String id) { return peers.get(id); }

    public synchronized void addPeer(String id, String name, String secret) {
        if (!oneField(id)) return;
        peers.put(id, new Peer(id, name, secret));
        save();
    }

    /** A tab or newline in an id would split its saved line, so such ids are not stored. */
    private static boolean oneField(String s) { return s.indexOf('\t') < 0 && s.indexOf('\n') < 0; }

    public synchronized void unpair(String id) { peers.remove(id); save(); }

    private void save() {
        StringBuilder sb = new StringBuilder();
        for (Peer p : peers.values()) {
            // The name is hex-encoded so that no character in it can break the tab and newline
            // separators.
            sb.append(p.id).append('\t').append(Proto.enc(p.name)).append('\t').append(p.secret).append('\n');
        }
        store.put("peers", sb.toString());
    }

    /** أصدر nonce جديد (يُبطل عند أول استخدام، عمر 60 ث). */
    public synchronized String newNonce() {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = nonces.entrySet().iterator(); it.hasNext(); ) {
            // Drops nonces older than 60 seconds before issuing a new one, so the map holds only
            // recent nonces.
            if (now - it.next().getValue() > 60000) it.remove();
        }
        // If more than 200 still remain, every outstanding nonce is discarded, and any pending
        // verify for them then fails.
        if (nonces.size() > 200) nonces.clear(); // حماية من الإغراق
        String n = randomHex(16);
        nonces.put(n, now);
        return n;
    }

    /** تحقق MAC المصادقة. يُبطل الـ nonce بغض النظر عن النتيجة (مرة واحدة). */
    public synchronized boolean verify(String id, String nonce, String macHex) {
        if (id == null || nonce == null || macHex == null) return false;
        // Removing the nonce before any other check makes each nonce single-use: a failed or
        // repeated attempt cannot reuse it.
        Long issued = nonces.remove(nonce);
        if (issued == null || System.currentTimeMillis() - issued > 60000) return false;
        Peer p = peers.get(id);
        if (p == null) return false;
        String expect = hmac(p.secret, nonce);
        // Compares the lowercase hex the peer sent against the expected hex, so a different case
        // or length fails.
        return MessageDigest.isEqual(expect.getBytes(), macHex.getBytes());
    }

    // ── الاقتران بـ QR ───────────────────────────────────────────────
    public synchronized String newQrToken() {
        qrToken = randomHex(16);
        // The token lives five minutes (300000 ms); acceptQr refuses it after that.
        qrExp = System.currentTimeMillis() + 5 * 60 * 1000;
        return qrToken;
    }

    public synchronized String qrPayload(String host, int port) {
        // Reuses a still-valid token, so repeated QR redraws encode the same one, and mints a
        // fresh token once the old one has expired or been consumed.
        if (qrToken == null || System.currentTimeMillis() > qrExp) newQrToken();
        // The name is hex-encoded so its characters cannot collide with the & and = separators;
        // the host is inserted as given.
        return "moopshare://pair?h=" + host + "&p=" + port
                + "&i=" + myId + "&n=" + Proto.enc(myName) + "&t=" + qrToken;
    }

    /** يفكك الـ QR → [host, port, id, name, token] أو null. */
    public static String[] parseQr(String raw) {
        if (raw == null) return null;
        raw = raw.trim();
        String prefix = "moopshare://pair?";
        if (!raw.startsWith(prefix)) return null;
        String q = raw.substring(prefix.length());
        Map<String, String> m = new HashMap<String, String>();
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            // Pieces without '=' or with an empty key are ignored, and a repeated key keeps its
            // last value.
            if (eq > 0) m.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        try {
            String h = m.get("h"), p = m.get("p"), i = m.get("i"), n = m.get("n"), t = m.get("t");
            if (h == null || p == null || i == null || n == null || t == null) return null;
            Integer.parseInt(p);
            // A non-numeric port fails through the parse exception; a host over 64 characters, or
            // an id or token shorter than 16 characters, or an id with a tab or newline, also yields
            // null.
            if (h.length() > 64 || i.length() < 16 || t.length() < 16 || !oneField(i)) return null;
            return new String[]{h, p, i, Proto.dec(n), t};
        } catch (Throwable e) { return null; }
    }

    /** المضيف يؤكد مطابقة التوكن ويسجل الجهاز الجديد. */
    public synchronized boolean acceptQr(String id, String name, String macHex) {
        if (qrToken == null || System.currentTimeMillis() > qrExp) return false;
        if (id == null || macHex == null || !oneField(id)) return false;
        // The scanner proves it holds the token by sending HMAC-SHA256, keyed with the token, over
        // "pair:" plus its own id.
        String expect = hmac(qrToken, "pair:" + id);
        if (!MessageDigest.isEqual(expect.getBytes(), macHex.getBytes())) return false;
        String secret = derive(qrToken, id, myId);
        // Clearing the token after a success means each QR code pairs only one device; a later
        // scan needs a new token.
        qrToken = null;
        peers.put(id, new Peer(id, name, secret));
        save();
        return true;
    }

    /** يشتق السر المشترك من التوكن ومعرّفي الجهازين. */
    public static String derive(String token, String scannerId, String hostId) {
        // Both sides must pass the same token and ids in this order, scanner id first, to reach
        // the same SHA-256 hex secret.
        return sha256(token + ":" + scannerId + ":" + hostId);
    }

    // ── مساعدات تشفير ────────────────────────────────────────────────
    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        return hex(b);
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // Lowercase, two digits per byte, with the sign bits masked off; e.g. byte -1 gives
            // "ff" and byte 10 gives "0a".
            sb.append(Character.forDigit((v >> 4) & 0xf, 16)).append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }

    public static String sha256(String s) {
        try {
            // Checked exceptions are rethrown unchecked because Java requires SHA-256, HmacSHA256
            // and UTF-8 to be available.
            return hex(MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8")));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public static String hmac(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
