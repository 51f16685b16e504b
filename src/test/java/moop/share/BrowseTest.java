/*
 * Drives browsing a saved peer's storage from start to finish. setUp pairs the on-screen app with
 * a loopback "Kitchen TV" engine under one secret and fills its storage root with Music/Old and
 * Music/song.mp3. One test walks the UI down into Music, pulls the file and goes back up. The
 * other calls the peer's /list and pull directly to check each refusal: outside the root,
 * unsigned, and browsing turned off.
 */
package moop.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    private Engine peer, me;
    private TransferActivity a;
    private File root;
    /**
     * Same bytes on every run, because ReceiveTest.bytes seeds its Random with the length; 70000
     * bytes show as 68 KB (70000 / 1024 ≈ 68.4).
     */
    private final byte[] song = ReceiveTest.bytes(70000);

    /** The app on screen and "Kitchen TV", saved on both sides, which allows browsing. */
    @Before public void setUp() throws Exception {
        peer = Dev.kitchenTv();
        peer.setBrowseAllowed(true);
        a = Dev.launch().get();
        me = Engine.get(a);
        me.pairing.addPeer(peer.pairing.id(), "Kitchen TV", "s3cret");
        peer.pairing.addPeer(me.pairing.id(), me.pairing.name(), "s3cret");
        me.setTarget(new Discovery.Device("127.0.0.1", "Kitchen TV", peer.port));
        // Canonical form, so this path has no symlinks or relative parts when it is compared with
        // the path the peer reports.
        root = Environment.getExternalStorageDirectory().getCanonicalFile();
        new File(root, "Music/Old").mkdirs();
        Files.write(new File(root, "Music/song.mp3").toPath(), song);
    }

    @After public void tearDown() { Dev.cleanup(); }

    private String list(String path) {
        // With a null path the request carries no p parameter; a refused request comes back as
        // null, which the refusal checks assert.
        return UploadClient.getText("127.0.0.1", peer.port, path == null ? "/list" : "/list?p=" + Proto.enc(path));
    }

    @Test
    public void browseOpensAFolderGoesUpAndPullsAFile() throws Exception {
        Dev.click(a, "🗂 تصفح ملفاته");
        Dev.until(() -> Dev.text(a).contains("📁 Music"));
        assertTrue(Dev.text(a).contains("Kitchen TV  " + root.getPath()));
        Dev.click(a, "📁 Music");
        // Inside Music the up entry comes first, then the Old folder, then song.mp3 with its 68 KB
        // size.
        Dev.until(() -> Dev.text(a).contains("⬆ فوق\n📁 Old\nsong.mp3\n68 KB  •  دوس للتنزيل"));
        Dev.click(a, "song.mp3");
        Dev.until(() -> Dev.text(a).contains("اتنزّل: song.mp3 ✅"));
        assertArrayEquals(song, Files.readAllBytes(new File(Engine.inbox(), "song.mp3").toPath()));
        assertEquals("Kitchen TV", me.recvSnapshot().get(0).from);
        assertEquals(1, me.recvSnapshot().get(0).state);
        Dev.click(a, "⬆ فوق");
        // Back at the root the up entry is gone, which tells this screen apart from the Music one.
        Dev.until(() -> Dev.text(a).contains("📁 Music") && !Dev.text(a).contains("⬆ فوق"));
    }

    @Test
    public void browsingIsRefusedWhenOffUnsignedOrOutsideTheRoot() {
        // One tab-separated line per entry: PATH with the full path, then D with size 0 for a
        // folder or F with the byte count for a file.
        assertEquals("PATH\t" + root.getPath() + "/Music\nD\t0\tOld\nF\t70000\tsong.mp3\n", list(root.getPath() + "/Music"));
        assertNull(list(root.getParent()));
        // A path that starts inside the root but climbs out with .. is refused just like the plain
        // parent.
        assertNull(list(root.getPath() + "/Music/../.."));
        Discovery.Device t = me.target();
        // A pull from outside the root yields a message rather than null.
        assertFalse(me.pull(t, root.getParent(), "x", 0) == null);

        peer.pairing.unpair(me.pairing.id());
        // Once the peer forgets this device, even the listing without a path is refused, and a
        // pull of a file inside the root gets 404.
        assertNull(list(null));
        assertEquals("الجهاز رفض: HTTP/1.1 404 no file", me.pull(t, root.getPath() + "/Music/song.mp3", "song.mp3", 70000));

        peer.pairing.addPeer(me.pairing.id(), me.pairing.name(), "s3cret");
        // Saved again but with browsing off, the UI reports the refusal and nothing reaches the
        // inbox.
        peer.setBrowseAllowed(false);
        Dev.click(a, "🗂 تصفح ملفاته");
        Dev.until(() -> Dev.text(a).contains("الجهاز التاني رفض"));
        assertFalse(new File(Engine.inbox(), "song.mp3").exists());
    }
}
