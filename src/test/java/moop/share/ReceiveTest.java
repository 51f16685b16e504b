/*
 * Tests the receiving side of the on-screen app. It covers the ready status, the address and
 * pairing QR, and the foreground service. Files land with their folders and enter a history that a
 * new Engine reads back, while a cut upload leaves no file. The saved-only and ask-before-receive
 * gate is answered by dialog, by timeout and through the notification, and the tests also cover
 * stopping from settings, renaming, and settings kept across restarts. Uploads run on other
 * threads through Dev.send, so the main looper can show dialogs while they wait.
 */
package moop.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class ReceiveTest {
    @After public void tearDown() { Dev.cleanup(); }

    static byte[] bytes(int n) {
        // Seeded with n, so bytes(n) gives the same array on every call and a test can compare
        // what arrived with a freshly built copy.
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void startShowsTheDeviceItsAddressAndItsPairingQrAndRunsTheService() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        Dev.until(() -> Dev.text(a).contains("● جاهز للاستقبال • 127.0.0.1:" + Proto.DEFAULT_PORT));
        assertTrue(Dev.text(a).contains("اسم جهازك: " + e.pairing.name()));
        assertTrue(UploadClient.ping("127.0.0.1", e.port));

        // The caption's parent is the QR card, and its third child (index 2) holds the code image.
        ViewGroup card = (ViewGroup) Dev.view(a.getWindow().getDecorView(), "الكود صالح 5 دقايق ويتجدد لوحده").getParent();
        Bitmap qr = ((BitmapDrawable) ((ImageView) card.getChildAt(2)).getDrawable()).getBitmap();
        int[] px = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(px, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Reads the bitmap's pixels back through ZXing, as a camera would, rather than trusting
        // the text that was encoded.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), px)))).getText();
        // Fields 0 to 2 of the parsed payload are host, port and device id.
        String[] q = Pairing.parseQr(text);
        assertEquals("127.0.0.1", q[0]);
        assertEquals(String.valueOf(e.port), q[1]);
        assertEquals(e.pairing.id(), q[2]);

        // Delivers the start intents so the service exists; its foreground notification's first
        // action is the stop button.
        TransferService s = Dev.services();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("إيقاف", n.actions[0].title.toString());
    }

    @Test
    public void aSentFileLandsWithItsFolderAndShowsInIncomingAndHistory() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        byte[] data = bytes(300000);
        // Null means success; the folder part of the name is kept, so the file lands at
        // inbox/pics/a.bin.
        assertNull(Dev.send("127.0.0.1", e.port, "pics/a.bin", data).get());
        assertArrayEquals(data, Files.readAllBytes(new File(Engine.inbox(), "pics/a.bin").toPath()));
        // 300000 / 1024 ≈ 292.97 shows as 293 KB, so the size is rounded, not cut.
        Dev.until(() -> Dev.text(a).contains("وصل ✅ 293 KB"));
        Dev.click(a, "السجل ▾");
        assertTrue(Dev.text(a).contains("⬇ pics/a.bin  •  293 KB"));
        // history is kept across restarts
        assertEquals("pics/a.bin", new Engine(Dev.app(), "moop").historySnapshot().get(0).name);
    }

    @Test
    public void aBrokenUploadFailsItsRowAndLeavesNoFile() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        // A raw socket promises 1000 bytes in X-Size, sends 10 and closes when the try block ends,
        // which the receiver reports as 10/1000.
        try (Socket s = new Socket("127.0.0.1", e.port)) {
            OutputStream o = s.getOutputStream();
            o.write(("PUT /up HTTP/1.1\r\nX-Name: " + Proto.enc("cut.bin") + "\r\nX-Size: 1000\r\n\r\n0123456789").getBytes("UTF-8"));
            o.flush();
        }
        Dev.until(() -> Dev.text(a).contains("فشل: connection closed at 10/1000"));
        assertFalse(new File(Engine.inbox(), "cut.bin").exists());
        // The failed upload is still the newest history entry, marked as not ok.
        assertFalse(e.historySnapshot().get(0).ok);
    }

    @Test
    public void gateLetsASignedSavedSenderThroughAndRefusesStrangersWhenSavedOnly() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        e.setSavedOnly(true);
        e.setAskBeforeReceive(true);
        // With saved-only on, a stranger is refused outright even though ask is also on: the send
        // returns an error and nothing is written.
        assertNotNull(Dev.send("127.0.0.1", e.port, "stranger.txt", bytes(10)).get());
        assertFalse(new File(Engine.inbox(), "stranger.txt").exists());

        java.util.Map<String, String> m = new java.util.HashMap<String, String>();
        // A third device with an in-memory store, so it shares no preferences with either engine.
        Pairing other = new Pairing(new Pairing.Store() {
            public String get(String k) { return m.get(k); }
            public void put(String k, String v) { m.put(k, v); }
        }, "other");
        other.addPeer(e.pairing.id(), e.pairing.name(), "s3cret");
        e.pairing.addPeer(other.id(), "other", "s3cret");
        // Makes UploadClient sign uploads as other; both sides hold s3cret, so this saved sender
        // gets through with no dialog pressed.
        UploadClient.setPairing(other);
        assertNull(Dev.send("127.0.0.1", e.port, "friend.txt", bytes(10)).get());
        assertTrue(new File(Engine.inbox(), "friend.txt").exists());
        Dev.until(() -> Dev.text(a).contains("من other  وصل ✅"));
    }

    @Test
    public void askWaitsForTheDialogAndAnUnansweredRequestIsRefused() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        e.setAskBeforeReceive(true);
        Future<String> f = Dev.send("127.0.0.1", e.port, "no.txt", bytes(10));
        Dev.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Declining answers the waiting upload with 403.
        Dev.press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("device replied: HTTP/1.1 403 refused", f.get());

        f = Dev.send("127.0.0.1", e.port, "yes.txt", bytes(10));
        AlertDialog refused = d;
        // Waits for a new dialog, because the latest-dialog lookup keeps returning the one already
        // declined until another appears.
        Dev.until(() -> ShadowAlertDialog.getLatestAlertDialog() != refused);
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("اقبل مرة", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // The neutral button accepts this one request.
        Dev.press(AlertDialog.BUTTON_NEUTRAL);
        assertNull(f.get());
        assertTrue(new File(Engine.inbox(), "yes.txt").exists());

        // Cuts the wait to 300 ms; with no answer the upload is refused and its pending request is
        // dropped.
        Engine.approvalWaitMs = 300;
        assertNotNull(Dev.send("127.0.0.1", e.port, "late.txt", bytes(10)).get());
        assertNull(e.firstPending());
    }

    @Test
    public void withNoScreenInFrontTheNotificationAnswersThroughTheService() throws Exception {
        ActivityController<TransferActivity> c = Dev.launch();
        Engine e = Engine.get(c.get());
        e.setAskBeforeReceive(true);
        // Pausing takes the screen away, so the question is posted as a notification instead of a
        // dialog.
        c.pause();
        Future<String> f = Dev.send("127.0.0.1", e.port, "later.txt", bytes(10));
        NotificationManager nm = (NotificationManager) Dev.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Dev.until(() -> shadowOf(nm).getAllNotifications().size() > 0);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("اقبل", n.actions[1].title.toString());
        // The first call delivers the start intents so the service exists; the second delivers the
        // intent sent by the accept action.
        Dev.services();
        n.actions[1].actionIntent.send();
        Dev.services();
        assertNull(f.get());
        assertTrue(new File(Engine.inbox(), "later.txt").exists());
    }

    @Test
    public void stopFromSettingsStopsReceiving() throws Exception {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        Dev.services();
        Dev.click(a, "إيقاف الاستقبال");
        // Stopping is carried out by a service intent, which only this second call delivers.
        Dev.services();
        Dev.until(() -> !e.running());
        Dev.click(a, "→ رجوع");
        assertTrue(Dev.text(a).contains("● الاستقبال واقف"));
        // Once stopped, the port no longer answers a ping.
        assertFalse(UploadClient.ping("127.0.0.1", e.port));
    }

    @Test
    public void renameRefusesABadNameAndSettingsAreKeptAcrossRestarts() {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        Dev.click(a, "⚙ الإعدادات");
        EditText name = (EditText) Dev.view(a.getWindow().getDecorView(), e.pairing.name());
        // Five characters but only two letters, and the toast names a three-letter minimum, so
        // letters are counted rather than length.
        name.setText("a1 b2");
        Dev.click(a, "حفظ الاسم");
        assertEquals("الاسم لازم يكون 3 حروف على الأقل", ShadowToast.getTextOfLatestToast());
        name.setText("Salon TV");
        Dev.click(a, "حفظ الاسم");
        Dev.click(a, "اسألني قبل ما أستقبل من جهاز غير محفوظ");
        Dev.click(a, "اقبل الأجهزة المحفوظة بس (ارفض أي غريب)");

        // A new Engine on the same preferences name stands for a restart and reads back what was
        // saved.
        Engine restarted = new Engine(Dev.app(), "moop");
        assertEquals("Salon TV", restarted.pairing.name());
        assertTrue(restarted.askBeforeReceive());
        assertTrue(restarted.savedOnly());
        // Browsing was never switched on, so it stays off after the restart.
        assertFalse(restarted.browseAllowed());
    }
}
