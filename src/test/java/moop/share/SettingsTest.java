/*
 * Drives the settings page of a launched app: the device report and its copy button, the
 * installed-apps list, the permission rows, and clearing finished incoming rows and history. Each
 * section is opened by clicking its header. Its effect is then checked through the page text, the
 * clipboard, the intent started, the last permission request, or a second Engine.
 */
package moop.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @After public void tearDown() { Dev.cleanup(); }

    @Test
    public void theDeviceReportShowsAndCopies() {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        Dev.click(a, "⚙ الإعدادات");
        Dev.click(a, "▾ معلومات الجهاز");
        // The report holds the pairing name and id, the loopback address with the engine's port,
        // and the receiving status.
        assertTrue(Dev.text(a).contains("الاسم: " + e.pairing.name() + "\nالمعرّف: " + e.pairing.id()
                + "\nالعنوان: 127.0.0.1:" + e.port + "\nالاستقبال: شغال"));
        Dev.click(a, "نسخ");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button must place the whole e.reportSummary on the clipboard.
        assertEquals(e.reportSummary, cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theAppsListOpensAnAppsSettingsPage() {
        TransferActivity a = Dev.launch().get();
        Dev.click(a, "⚙ الإعدادات");
        Dev.click(a, "اعرض التطبيقات");
        // The app list fills asynchronously, so the test waits for this app's own package row
        // before clicking it.
        Dev.until(() -> Dev.view(a.getWindow().getDecorView(), "moop.share") != null);
        Dev.click(a, "moop.share");
        Intent i = shadowOf(a).getNextStartedActivity();
        // Clicking a package row opens that app's details page through a package: URI.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:moop.share", i.getDataString());
    }

    @Test
    public void permissionRowsAskForWhatIsMissing() {
        TransferActivity a = Dev.launch().get();
        Dev.click(a, "⚙ الإعدادات");
        Dev.click(a, "▾ الصلاحيات");
        Dev.click(a, "اسمح بالكل");
        // The last request must ask for exactly these five permissions in this order.
        assertArrayEquals(new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.POST_NOTIFICATIONS", Manifest.permission.CAMERA},
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        shadowOf(Dev.app()).grantPermissions(Manifest.permission.CAMERA);
        // CAMERA is granted on the shadow application, and the result is then delivered by calling
        // onRequestPermissionsResult directly with request code 2002, so the camera row can show
        // it as allowed.
        a.onRequestPermissionsResult(2002, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Dev.text(a).contains("الكاميرا (لمسح QR)\nمسموح ✅"));
    }

    @Test
    public void historyAndFinishedIncomingRowsClear() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        // Pushes a three-byte h.txt to this app's own port, then waits until the page shows it has
        // arrived.
        Dev.send("127.0.0.1", e.port, "h.txt", ReceiveTest.bytes(3)).get();
        Dev.until(() -> Dev.text(a).contains("وصل ✅"));
        // Clearing finished rows empties the incoming list, while the history, opened next, still
        // lists the file.
        Dev.click(a, "مسح المنتهي");
        assertTrue(Dev.text(a).contains("لسه مفيش حاجة وصلت."));
        Dev.click(a, "السجل ▾");
        assertTrue(Dev.text(a).contains("⬇ h.txt"));
        Dev.click(a, "مسح السجل");
        Dev.until(() -> Dev.text(a).contains("السجل فاضي."));
        // A second Engine built on the same app and name also has an empty history, so the clear
        // reaches beyond the live instance.
        assertFalse(new Engine(Dev.app(), "moop").historySnapshot().size() > 0);
    }
}
