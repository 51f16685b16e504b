/*
 * Pairs the on-screen app with a loopback "Kitchen TV" engine in each way the app offers: scanning
 * its QR through a faked camera, pasting its link, saving it from the found list, and asking by
 * name. It then checks that a bad link, a wrong token, an unknown name, a tab in an id and a
 * reused link are all refused. Success means both sides hold each other under one secret; refusal
 * means neither side saved anything.
 */
package moop.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private Engine peer, me;
    private TransferActivity a;

    /** Two devices on this machine: "Kitchen TV" and the app on screen. */
    @Before public void setUp() {
        peer = Dev.kitchenTv();
        a = Dev.launch().get();
        me = Engine.get(a);
    }

    @After public void tearDown() { Dev.cleanup(); }

    /**
     * Loopback host and the peer's port, so the link leads to the peer engine running on this
     * machine.
     */
    private String peerLink() { return peer.pairing.qrPayload("127.0.0.1", peer.port); }

    /** Both sides hold each other with one secret. */
    private void assertPaired() {
        Dev.until(() -> me.pairOk && me.pairStatus.startsWith("اتحفظ ✅"));
        Pairing.Peer mine = me.pairing.peer(peer.pairing.id()), theirs = peer.pairing.peer(me.pairing.id());
        assertEquals("Kitchen TV", mine.name);
        assertEquals(me.pairing.name(), theirs.name);
        // Names are crossed, each side storing the other's, and the secret must be identical on
        // both.
        assertEquals(mine.secret, theirs.secret);
    }

    private void assertRefused() {
        // A non-empty status with pairOk false marks the attempt as settled, so the emptiness
        // checks are not made while it is still running.
        Dev.until(() -> !me.pairOk && me.pairStatus.length() > 0);
        assertTrue(me.pairing.peers().isEmpty());
        assertTrue(peer.pairing.peers().isEmpty());
    }

    @Test
    public void scanningTheOtherDevicesQrPairsBoth() throws Exception {
        // Camera feature, camera permission and one camera info, so the scan button can start
        // ScanActivity.
        shadowOf(Dev.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(Dev.app()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Dev.click(a, "📷 امسح QR");
        Intent scanIntent = shadowOf(a).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        // Announcing a surface makes the scan screen open the camera, whose preview size the frame
        // below must match.
        scan.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        Camera.Size size = Camera.open().getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode(peerLink(), BarcodeFormat.QR_CODE, size.width, size.height);
        // Sized as a YUV 4:2:0 preview frame: width×height luma bytes plus half as many chroma
        // bytes; for example, 640×480 needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) frame[y * size.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        scan.onPreviewFrame(frame, null);
        Dev.until(scan::isFinishing);
        assertEquals(peerLink(), shadowOf(scan).getResultIntent().getStringExtra("text"));
        // Hands the scanner's result back to the main screen, which then pairs using the decoded
        // link.
        shadowOf(a).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertPaired();
        // A pairing made by scanning also makes the peer the send target.
        assertEquals(peer.port, me.target().port);
    }

    @Test
    public void pastingTheOtherDevicesLinkPairsBothAndOwnLinkCopies() {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", peerLink()));
        Dev.click(a, "➕ جهاز جديد");
        Dev.click(Dev.dialog(), "🔗 رابط الاقتران");
        Dev.click(Dev.dialog(), "نسخ");
        // Copy replaces the clipboard with this device's own link, yet confirming below still
        // pairs with the peer.
        assertEquals(me.pairing.qrPayload("127.0.0.1", me.port), cm.getPrimaryClip().getItemAt(0).getText().toString());
        Dev.press(AlertDialog.BUTTON_POSITIVE);
        assertPaired();
    }

    @Test
    public void savingAFoundDeviceSignsLaterSendsUntilItIsDeleted() throws Exception {
        Dev.until(() -> Dev.text(a).contains("Kitchen TV\n"));
        Dev.click(a, "حفظ");
        // Saving a found device sends the peer a request that waits in its pending queue; canSave
        // shows that the request may be kept as a saved device.
        Dev.until(() -> peer.firstPending() != null);
        Engine.Approval ask = peer.firstPending();
        assertTrue(ask.canSave);
        // Choice 2 is the answer that leaves both sides paired, as assertPaired then shows.
        ask.resolve(2);
        assertPaired();

        peer.setSavedOnly(true);
        // With saved-only on at the peer, this send still succeeds (null) while the pairing
        // exists.
        assertNull(Dev.send("127.0.0.1", peer.port, "signed.txt", ReceiveTest.bytes(5)).get());
        Dev.click(a, "⚙ الإعدادات");
        Dev.click(a, "حذف");
        assertNull(me.pairing.peer(peer.pairing.id()));
        // After the peer is deleted in settings, the same send is refused with a non-null message.
        assertNotNull(Dev.send("127.0.0.1", peer.port, "unsigned.txt", ReceiveTest.bytes(5)).get());
    }

    @Test
    public void pairingByNameFindsTheDeviceAndAsksIt() {
        // The name is given in lower case and still finds "Kitchen TV".
        me.pairByName("kitchen tv");
        Dev.until(() -> peer.firstPending() != null);
        peer.firstPending().resolve(2);
        assertPaired();
    }

    @Test
    public void aBadLinkAWrongTokenAUsedLinkAnUnknownNameAndATabbedIdAreRefused() {
        // A link that holds only a host is refused, and the status never shows the connecting
        // wording.
        me.pairViaLink("moopshare://pair?h=127.0.0.1");
        assertRefused();
        assertFalse(me.pairStatus.contains("بيتصل"));

        String link = peerLink();
        // Everything but the token is kept, with a random 16-hex token in its place.
        me.pairViaLink(link.substring(0, link.indexOf("&t=")) + "&t=" + Pairing.randomHex(16));
        assertRefused();

        me.pairByName("Nobody Here");
        Dev.until(() -> me.pairStatus.equals("مفيش جهاز قريب اسمه Nobody Here"));
        assertTrue(me.pairing.peers().isEmpty());

        String token = Pairing.parseQr(link)[4], tabbed = me.pairing.id() + "\tx";
        // A pair request correctly signed over an id that contains a tab is still refused, and the
        // peer saves nothing.
        assertNull(UploadClient.rawGet("127.0.0.1", peer.port, "/pair?m=" + Pairing.hmac(token, "pair:" + tabbed),
                4000, "X-Dev: " + Proto.enc("Phone") + "\r\nX-Id: " + tabbed + "\r\n"));
        assertTrue(peer.pairing.peers().isEmpty());

        me.pairViaLink(link);
        assertPaired();
        me.pairing.unpair(peer.pairing.id());
        peer.pairing.unpair(me.pairing.id());
        // The same link, once used, no longer pairs, even after both sides have forgotten each
        // other.
        me.pairViaLink(link);
        assertRefused();
    }
}
