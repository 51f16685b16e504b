/*
 * Holds constants and string helpers shared across the app: hex text encoding, used for names
 * inside stored and QR strings, and a human-readable byte-size formatter.
 */
package moop.share;

import java.nio.charset.Charset;
import java.util.Locale;

/** البروتوكول المشترك + مساعدات الترميز + اكتشاف اللاسلكي. */
public final class Proto {
    private Proto() {}

    public static final int DEFAULT_PORT = 8899;
    public static final int DISCOVERY_PORT = 8765;
    public static final String DISCOVER_REQ = "MOOP_DISCOVER_V1";
    public static final String DISCOVER_REP = "MOOP_HERE_V1";

    public static final int BUF = 256 * 1024;

    /** ترميز النص بـ hex من بايتات UTF-8. */
    public static String enc(String s) {
        byte[] b = s.getBytes(Charset.forName("UTF-8"));
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            sb.append(Character.forDigit((v >> 4) & 0xf, 16));
            sb.append(Character.forDigit(v & 0xf, 16));
        }
        return sb.toString();
    }

    public static String dec(String hex) {
        // Reverses enc, two hex digits per byte; an odd trailing character is ignored.
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4)
                    | Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return new String(b, Charset.forName("UTF-8"));
    }

    public static String human(long bytes) {
        // Scales by 1024 at each step, using fewer decimals at smaller units; e.g. 1536 gives "2
        // KB" and 1572864 gives "1.5 MB". Locale.US keeps the dot as the decimal separator.
        if (bytes < 1024) return bytes + " B";
        double b = bytes / 1024.0;
        if (b < 1024) return String.format(Locale.US, "%.0f KB", b);
        b /= 1024;
        if (b < 1024) return String.format(Locale.US, "%.1f MB", b);
        b /= 1024;
        return String.format(Locale.US, "%.2f GB", b);
    }
}
