/*
 * Discovers devices advertising the _moop._tcp DNS-SD service on the local network within a fixed
 * wait and returns them as Discovery.Device entries. Discovery runs on a private HandlerThread:
 * the start and stop calls are posted to it, and the calling thread sleeps for waitMs in between.
 * Each service found is resolved so that its host address, name and port can be added to a
 * synchronized list. A one-element statusOut array, when given, receives a status message for the
 * caller to show.
 */
package moop.share;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NsdClient {
    private NsdClient() {}

    /**
     * Blocks the calling thread for about waitMs, so calling it on the UI thread would freeze that
     * thread for as long. Returns an empty list when NSD is unavailable or when anything throws.
     */
    public static List<Discovery.Device> find(Context ctx, int waitMs, String[] statusOut) {
        // Synchronized because resolve callbacks append from callback threads while this thread
        // reads the size and copies the list.
        final List<Discovery.Device> out = Collections.synchronizedList(new ArrayList<Discovery.Device>());
        HandlerThread ht = null;
        try {
            final NsdManager nm = (NsdManager) ctx.getApplicationContext().getSystemService(Context.NSD_SERVICE);
            if (nm == null) { if (statusOut != null && statusOut.length > 0) statusOut[0] = "الجهاز مش بيدعم mDNS"; return out; }
            ht = new HandlerThread("moop-nsd"); ht.start();
            final Handler h = new Handler(ht.getLooper());
            final NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
                public void onDiscoveryStarted(String s) {}
                public void onStartDiscoveryFailed(String s, int e) {}
                public void onStopDiscoveryFailed(String s, int e) {}
                public void onDiscoveryStopped(String s) {}
                public void onServiceLost(NsdServiceInfo info) {}
                public void onServiceFound(final NsdServiceInfo info) {
                    try {
                        nm.resolveService(info, new NsdManager.ResolveListener() {
                            // Older platforms resolve one service at a time, so a busy resolver
                            // is asked again shortly.
                            public void onResolveFailed(NsdServiceInfo i, int e) {
                                if (e == NsdManager.FAILURE_ALREADY_ACTIVE)
                                    h.postDelayed(new Runnable() { public void run() { onServiceFound(info); } }, 100);
                            }
                            public void onServiceResolved(NsdServiceInfo r) {
                                try {
                                    String ip = r.getHost() != null ? r.getHost().getHostAddress() : null;
                                    // Resolutions without a host address are dropped, and so are
                                    // loopback answers in the 127.x range.
                                    if (ip == null || ip.startsWith("127.")) return;
                                    String serviceName = r.getServiceName();
                                    // A null service name falls back to a fixed generic label, and
                                    // the resolved port is kept as reported.
                                    out.add(new Discovery.Device(ip, serviceName == null ? "شاشة" : serviceName, r.getPort()));
                                } catch (Throwable ignored) {}
                            }
                        });
                    } catch (Throwable ignored) {}
                }
            };
            h.post(new Runnable() { public void run() {
                try { nm.discoverServices("_moop._tcp", NsdManager.PROTOCOL_DNS_SD, listener); } catch (Throwable ignored) {}
            }});
            // An interrupted wait still posts the stop call, and the interrupt is kept.
            try { Thread.sleep(waitMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            h.post(new Runnable() { public void run() {
                try { nm.stopServiceDiscovery(listener); } catch (Throwable ignored) {}
            }});
            if (statusOut != null && statusOut.length > 0) statusOut[0] = out.size() + " عبر mDNS";
        } catch (Throwable t) {
            if (statusOut != null && statusOut.length > 0) statusOut[0] = "mDNS فشل";
        } finally {
            // quitSafely lets runnables that are already posted, such as the stop call, run before
            // the looper exits.
            if (ht != null) { try { ht.quitSafely(); } catch (Throwable ignored) {} }
        }
        // Returns a plain copy so callers are not tied to the synchronized wrapper.
        return new ArrayList<Discovery.Device>(out);
    }
}
