/*
 * Test helpers: the app as a user starts it (launch), a second device on loopback (peer), the
 * service intents the app sends (services), waiting on the main looper (until), and finding views
 * by their text.
 */
package moop.share;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

final class Dev {
    private Dev() {}

    private static final List<Engine> engines = new ArrayList<Engine>();
    private static final List<ActivityController<TransferActivity>> screens = new ArrayList<>();
    private static ServiceController<TransferService> service;

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static ActivityController<TransferActivity> launch() {
        ActivityController<TransferActivity> c = Robolectric.buildActivity(TransferActivity.class).setup();
        engines.add(Engine.get(c.get()));
        screens.add(c);
        return c;
    }

    /** Another device on this machine, with its own preferences; start it before launch(). */
    static Engine peer(String prefs) {
        Engine e = new Engine(app(), prefs);
        e.start();
        engines.add(e);
        return e;
    }

    /** "Kitchen TV", the second device of the tests. */
    static Engine kitchenTv() {
        Engine e = peer("peer");
        e.setName("Kitchen TV");
        return e;
    }

    /** Stops every engine of the test, so that the next test starts afresh. */
    static void cleanup() {
        for (ActivityController<TransferActivity> c : screens) c.pause().stop().destroy();
        screens.clear();
        for (Engine e : engines) e.stop();
        engines.clear();
        Engine.instance = null;
        service = null;
    }

    /** Hands the intents the app started TransferService with to the service. */
    static TransferService services() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(TransferService.class, i).create();
            service.withIntent(i).startCommand(0, 1);
        }
        return service == null ? null : service.get();
    }

    static void until(BooleanSupplier c) {
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** UploadClient.send of data on another thread, so that the main looper can turn meanwhile. */
    static Future<String> send(String host, int port, String name, byte[] data) {
        return Executors.newSingleThreadExecutor().submit(() -> UploadClient.send(host, port, name,
                data.length, null, () -> new ByteArrayInputStream(data), null));
    }

    /** The visible texts under v, one a line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        RunDevice.texts(v, sb);
        return sb.toString();
    }

    static String text(TransferActivity a) { return text(a.getWindow().getDecorView()); }

    /** The first view under v, shown or not, whose text is t. */
    static View view(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = view(((ViewGroup) v).getChildAt(i), t);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Presses a button of the latest dialog. */
    static void press(int which) {
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(TransferActivity a, String t) { click(a.getWindow().getDecorView(), t); }

    /** The views of the latest dialog. */
    static View dialog() { return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(); }

    /** Clicks the view with text t under root, or its nearest clickable parent. */
    static void click(View root, String t) {
        shadowOf(Looper.getMainLooper()).idle();
        View v = view(root, t);
        if (v == null) fail("no view " + t);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
