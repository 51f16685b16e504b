/*
 * Runs as a foreground service that keeps the shared Engine running. It is also the route by which
 * a STOP action shuts the engine down and an APPROVE action hands an approval result to it.
 */
package moop.share;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** خدمة أمامية تبقي الاستقبال شغال. */
public class TransferService extends Service {

    public static void startIt(Context c) {
        try {
            Intent i = new Intent(c, TransferService.class);
            // From API 26 the service is started through startForegroundService; any failure to
            // start is swallowed.
            if (Build.VERSION.SDK_INT >= 26) c.startForegroundService(i);
            else c.startService(i);
        } catch (Throwable ignored) {}
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Engine e = Engine.get(this);
        // A null intent is handled because a START_STICKY restart delivers none.
        String action = intent == null ? null : intent.getAction();
        if ("moop.share.STOP".equals(action)) {
            e.stop();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // If the notification cannot be shown, the engine is still started.
        try { startForeground(4711, e.foregroundNotification()); } catch (Throwable t) { /* إشعار مش مسموح */ }
        e.start();
        if ("moop.share.APPROVE".equals(action) && intent != null) {
            // تمرير نتيجة الموافقة للمحرك
            e.resolveApproval(intent.getIntExtra("id", -1), intent.getIntExtra("result", 0));
        }
        return START_STICKY;
    }
}
