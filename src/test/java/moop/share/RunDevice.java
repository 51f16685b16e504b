/*
 * The start command: runs the app as one device on this machine. Robolectric stands in for
 * Android; this launches the manifest's launcher activity, starts TransferService from the
 * intents the app sends it, keeps the main looper turning for -Dmoop.seconds seconds, and prints
 * the main page's texts each time they change. The test run leaves it out (its name matches no
 * test pattern); README runs it with -Dtest=RunDevice.
 */
package moop.share;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RunDevice {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo ri = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("moop.seconds", 60);
        String last = "";
        while (System.currentTimeMillis() < end) {
            Dev.services();
            shadowOf(Looper.getMainLooper()).idle();
            String now = Dev.text(a.getWindow().getDecorView());
            if (!now.equals(last)) {
                last = now;
                System.out.println("──── " + new java.util.Date() + "\n" + last);
            }
            Thread.sleep(200);
        }
    }

    /** Texts of the visible views, one a line. */
    static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
    }
}
