/*
 * Finds this device's address on the local network: the IPv4 of its Wi-Fi or hotspot interface.
 * The system property moop.ip, when set, stands in for that address, so that a run on a machine
 * without Wi-Fi (tests, the start command) shows, pairs and scans on the address it names.
 */
package moop.share;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class NetUtil {
    private NetUtil() {}

    /** IPv4 of the Wi-Fi (wlan*) or hotspot (ap*, swlan*, softap*) interface, or null without one. */
    public static String primaryIPv4() {
        String set = System.getProperty("moop.ip");
        if (set != null && set.length() > 0) return set;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String n = ni.getName();
                if (!ni.isUp() || !(n.startsWith("wlan") || n.startsWith("ap")
                        || n.startsWith("swlan") || n.startsWith("softap"))) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
