/*
 * Finds other devices running this app on the local network, in four steps run one after another
 * on the caller's (worker) thread: saved devices at their last-known addresses, mDNS through
 * NsdClient, a UDP broadcast of Proto.DISCOVER_REQ answered with Proto.DISCOVER_REP, and a scan of
 * the local /24 on Proto.DEFAULT_PORT. Every candidate is confirmed by its GET /id answer, whose
 * device id keeps each device once, in the order first found, and leaves this device out. The
 * answering side of the broadcast is respond, started with the engine.
 */
package moop.share;

import android.content.Context;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class Discovery {
    private Discovery() {}

    /** A device found on the network: where its server listens and the name it goes by. */
    public static final class Device {
        public final String host, name;
        public final int port;

        public Device(String host, String name, int port) {
            this.host = host;
            this.name = name;
            this.port = port;
        }

        /** Tells one device from another by where it is reached. */
        public String key() { return host + ":" + port; }
    }

    /**
     * Runs the four steps and returns the devices found, by device id, saved addresses first.
     * saved holds "host:port" entries; diag receives one line per step.
     */
    static Map<String, Device> find(Context ctx, String self, List<String> saved, StringBuilder diag) {
        Map<String, Device> out = new LinkedHashMap<String, Device>();
        int n = 0;
        for (String a : saved) {
            int c = a.lastIndexOf(':');
            String h = a.substring(0, c);
            int p = Integer.parseInt(a.substring(c + 1));
            if (UploadClient.ping(h, p) && add(out, self, h, p)) n++;
        }
        diag.append("محفوظ: ").append(n).append(" من ").append(saved.size()).append('\n');

        String[] st = {""};
        n = 0;
        for (Device d : NsdClient.find(ctx, 2500, st)) if (add(out, self, d.host, d.port)) n++;
        diag.append("mDNS: ").append(st[0]).append(" • جديد ").append(n).append('\n');

        String ip = NetUtil.primaryIPv4();
        if (ip == null) {
            diag.append("مفيش واي فاي: البث ومسح الشبكة اتلغوا\n");
            return out;
        }
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        n = 0;
        try {
            for (String[] hp : broadcast(prefix + "255")) {
                if (add(out, self, hp[0], Integer.parseInt(hp[1]))) n++;
            }
            diag.append("بث: جديد ").append(n).append('\n');
        } catch (Throwable t) {
            diag.append("بث فشل: ").append(t.getMessage()).append('\n');
        }

        n = 0;
        ExecutorService ex = Executors.newFixedThreadPool(32);
        try {
            List<Future<String>> pings = new ArrayList<Future<String>>();
            for (int i = 1; i < 255; i++) {
                final String h = prefix + i;
                pings.add(ex.submit(() -> UploadClient.ping(h, Proto.DEFAULT_PORT) ? h : null));
            }
            for (Future<String> f : pings) {
                String h = f.get();
                if (h != null && add(out, self, h, Proto.DEFAULT_PORT)) n++;
            }
            diag.append("مسح ").append(prefix).append("0/24: جديد ").append(n).append('\n');
        } catch (Throwable t) {
            diag.append("مسح الشبكة فشل: ").append(t.getMessage()).append('\n');
        } finally {
            ex.shutdownNow();
        }
        return out;
    }

    /**
     * Asks host:port for its /id; the device joins out under its id unless that id is self or
     * is there already. Returns whether it joined.
     */
    static boolean add(Map<String, Device> out, String self, String host, int port) {
        String r = UploadClient.rawGet(host, port, "/id", 2000, "");
        if (r == null) return false;
        String[] f = r.trim().split("\t");
        if (f.length < 3 || !f[0].equals("ID") || f[1].equals(self) || out.containsKey(f[1])) return false;
        out.put(f[1], new Device(host, Proto.dec(f[2]), port));
        return true;
    }

    /** Sends DISCOVER_REQ to the broadcast address and collects {host, port} answers for 1.5 s. */
    private static List<String[]> broadcast(String bcast) throws IOException {
        List<String[]> hits = new ArrayList<String[]>();
        DatagramSocket s = new DatagramSocket();
        try {
            s.setBroadcast(true);
            s.setSoTimeout(300);
            byte[] q = Proto.DISCOVER_REQ.getBytes("UTF-8");
            s.send(new DatagramPacket(q, q.length, InetAddress.getByName(bcast), Proto.DISCOVERY_PORT));
            long end = System.currentTimeMillis() + 1500;
            byte[] buf = new byte[256];
            while (System.currentTimeMillis() < end) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try { s.receive(p); } catch (SocketTimeoutException e) { continue; }
                String[] f = new String(p.getData(), 0, p.getLength(), "UTF-8").split("\t");
                if (f.length > 1 && f[0].equals(Proto.DISCOVER_REP))
                    hits.add(new String[]{p.getAddress().getHostAddress(), f[1]});
            }
        } finally {
            s.close();
        }
        return hits;
    }

    /**
     * Answers each DISCOVER_REQ on DISCOVERY_PORT with "DISCOVER_REP\t<port>" on a daemon thread
     * until the returned socket is closed; null when the port can't be had.
     */
    static DatagramSocket respond(final int port) {
        try {
            final DatagramSocket s = new DatagramSocket(Proto.DISCOVERY_PORT);
            Thread t = new Thread(() -> {
                byte[] b = new byte[256];
                while (!s.isClosed()) {
                    try {
                        DatagramPacket p = new DatagramPacket(b, b.length);
                        s.receive(p);
                        if (!new String(p.getData(), 0, p.getLength(), "UTF-8").startsWith(Proto.DISCOVER_REQ)) continue;
                        byte[] r = (Proto.DISCOVER_REP + "\t" + port).getBytes("UTF-8");
                        s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                    } catch (IOException ignored) {}
                }
            }, "moop-udp");
            t.setDaemon(true);
            t.start();
            return s;
        } catch (IOException e) {
            return null;
        }
    }
}
