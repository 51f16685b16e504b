/*
 * Checks how the on-screen app finds a loopback "Kitchen TV" engine. A device that is found but
 * not saved is listed without being chosen until it is tapped. A saved match is chosen on its own,
 * while a saved device that cannot be reached stays listed but greyed. Discovery.find merges two
 * saved addresses of one device into a single entry and leaves out the app itself.
 */
package moop.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @After public void tearDown() { Dev.cleanup(); }

    @Test
    public void refreshListsTheOtherDeviceAndATapMakesItTheTarget() {
        Engine peer = Dev.kitchenTv();
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        // The trailing newline means the row holds the name alone, with nothing after it.
        Dev.until(() -> !e.scanning() && Dev.text(a).contains("Kitchen TV\n"));
        // A device that is found but not saved is not picked without a tap.
        assertEquals(null, e.target());
        Dev.click(a, "Kitchen TV");
        assertEquals("هتبعت إلى Kitchen TV", ShadowToast.getTextOfLatestToast());
        assertEquals(peer.port, e.target().port);
        assertTrue(Dev.text(a).contains(e.target().host + "  •  هتبعتله"));

        Dev.click(a, "📋 انسخ التقرير");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(e.diag, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(e.diag.contains("لقينا 1 جهاز"));
    }

    @Test
    public void aSavedDeviceNearbyIsSelectedByItselfAndAnOfflineOneIsGreyed() {
        Engine peer = Dev.kitchenTv();
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        // Saved under the peer's real id but with a lower-case name; the row still shows "Kitchen
        // TV", the name the peer gives itself.
        e.pairing.addPeer(peer.pairing.id(), "kitchen tv", "s1");
        // A random id that no running engine has, so this saved device stays offline.
        e.pairing.addPeer(Pairing.randomHex(16), "Old Phone", "s2");
        Dev.until(() -> !e.scanning() && e.target() != null);
        assertEquals(peer.port, e.target().port);
        assertTrue(Dev.text(a).contains("★ Kitchen TV\n"));
        assertTrue(Dev.text(a).contains("★ Old Phone  •  غير متصل"));
    }

    @Test
    public void findPutsSavedAddressesFirstAndLeavesOutDuplicatesAndItself() {
        Engine e = Engine.get(Dev.launch().get());
        Engine peer = Dev.kitchenTv();
        StringBuilder diag = new StringBuilder();
        Map<String, Discovery.Device> found = Discovery.find(Dev.app(), e.pairing.id(),
                Arrays.asList("127.0.0.2:" + peer.port, "127.0.0.3:" + peer.port), diag);
        assertEquals(1, found.size());
        Discovery.Device d = found.get(peer.pairing.id());
        // Of the two duplicate addresses, the first one given is kept.
        assertEquals("127.0.0.2", d.host);
        assertEquals("Kitchen TV", d.name);
        // The report counts 1 against the 2 saved addresses, since both lead to the same device.
        assertTrue(diag.toString().startsWith("محفوظ: 1 من 2"));
    }
}
