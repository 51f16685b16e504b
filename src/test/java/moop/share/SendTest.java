/*
 * Exercises sending through Robolectric, mostly with the app aimed at itself on loopback so that
 * every sent item lands in its own inbox. Items enter the outbox through the file and folder
 * pickers, the clipboard text dialog, or Engine.addText. A click on the send button, whose label
 * carries the outbox count, starts the transfer. Dev.until then waits for the asynchronous outcome
 * before the outbox, inbox, received list, history or page text is checked.
 */
package moop.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendTest {
    /**
     * Runs after every test, including failed ones.
     */
    @After public void tearDown() { Dev.cleanup(); }

    /** The app with itself as the target, the device on loopback that it sends to. */
    private static TransferActivity toSelf() {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        e.setTarget(new Discovery.Device("127.0.0.1", e.pairing.name(), e.port));
        return a;
    }

    /**
     * Writes size bytes under cache/src/rel and creates any parent folders first, which nested
     * paths such as album/sub/two.bin need.
     */
    private static File file(String rel, int size) throws Exception {
        File f = new File(Dev.app().getCacheDir(), "src/" + rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ReceiveTest.bytes(size));
        return f;
    }

    /**
     * Clicks a picker button, takes the activity the click started for a result, and returns the
     * given data to it with RESULT_OK in place of a user's choice.
     */
    private static void pick(TransferActivity a, String button, Intent result) {
        Dev.click(a, button);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
    }

    @Test
    public void pickedFilesAndAFolderArriveWithTheirNamesSizesAndFolders() throws Exception {
        Docs.register();
        TransferActivity a = toSelf();
        File x = file("a.bin", 1000), y = file("b.bin", 400000), z = file("c.bin", 77);
        File t1 = file("album/one.bin", 5000), t2 = file("album/sub/two.bin", 6000);
        // Two document URIs and one plain file URI travel in a single ClipData, so one
        // multi-select result holds three items of two URI kinds.
        ClipData cd = ClipData.newRawUri("", Docs.doc(x));
        cd.addItem(new ClipData.Item(Docs.doc(y)));
        cd.addItem(new ClipData.Item(Uri.fromFile(z)));
        Intent picked = new Intent();
        picked.setClipData(cd);
        pick(a, "📄 ملفات", picked);
        // The folder pick passes album's tree, whose two files, one nested in sub, bring the total
        // to five.
        pick(a, "📁 مجلد", new Intent().setData(Docs.tree(t1.getParentFile())));
        // Waits until the row for c.bin, the item given as a plain file URI, has rendered.
        Dev.until(() -> Dev.text(a).contains("c.bin\n✕\nحجم غير معروف"));

        Dev.click(a, "ابعت (5)");
        // Every outbox item must reach state 2 before the inbox is read.
        Dev.until(() -> Engine.get(a).outboxSnapshot().stream().allMatch(it -> it.state == 2));
        // Each pair holds the name the inbox should store, with the folder kept as a prefix for
        // tree items, and the source path under the cache directory.
        String[][] sent = {{"a.bin", "src/a.bin"}, {"b.bin", "src/b.bin"}, {"c.bin", "src/c.bin"},
                {"album/one.bin", "src/album/one.bin"}, {"album/sub/two.bin", "src/album/sub/two.bin"}};
        for (String[] s : sent) {
            // s[0] doubles as the assertion message, so a mismatch names the file.
            assertArrayEquals(s[0], Files.readAllBytes(new File(Dev.app().getCacheDir(), s[1]).toPath()),
                    Files.readAllBytes(new File(Engine.inbox(), s[0]).toPath()));
        }
        // Once the outbox is done, the send label no longer shows a count.
        assertTrue(Dev.text(a).contains("ابعت\n"));
    }

    @Test
    public void aTextArrivesAndShowsWithItsCopyButton() {
        TransferActivity a = toSelf();
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard is filled first, so the text that arrives comes from it through the
        // dialog's positive button.
        cm.setPrimaryClip(ClipData.newPlainText("", "مرحبا يا جهاز"));
        Dev.click(a, "📋 نص");
        Dev.press(AlertDialog.BUTTON_POSITIVE);
        Dev.click(a, "ابعت (1)");
        Dev.until(() -> Dev.view(a.getWindow().getDecorView(), "نسخ النص") != null);
        // Overwriting the clipboard proves that the copy button writes the received text back.
        cm.setPrimaryClip(ClipData.newPlainText("", "other"));
        Dev.click(a, "نسخ النص");
        assertEquals("مرحبا يا جهاز", cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("مرحبا يا جهاز", Engine.get(a).recvSnapshot().get(0).text);
    }

    @Test
    public void aSendToADeviceThatIsNotRunningFailsAndItsRetrySucceedsOnceItRuns() {
        TransferActivity a = toSelf();
        Engine e = Engine.get(a);
        // Nothing answers on port + 1 yet, so the first attempt is refused.
        e.setTarget(new Discovery.Device("127.0.0.1", "off", e.port + 1));
        e.addText("hello");
        Dev.click(a, "ابعت (1)");
        Dev.until(() -> Dev.text(a).contains("فشل: Connection refused"));
        // The peer must sit on the port that failed, so the retry reaches a running device.
        assertEquals(e.port + 1, Dev.peer("other").port);
        Dev.click(a, "↻");
        Dev.until(() -> Dev.text(a).contains("تم ✅"));
        assertEquals(2, e.outboxSnapshot().get(0).attempt);
        // History is newest first: index 0 is the successful retry and index 1 the refused first
        // attempt.
        assertTrue(e.historySnapshot().get(0).ok);
        assertTrue(!e.historySnapshot().get(1).ok);
    }

    @Test
    public void withNoTargetNothingIsSentAndRemoveAndClearEmptyTheList() {
        TransferActivity a = Dev.launch().get();
        Engine e = Engine.get(a);
        e.addText("one");
        e.addText("two");
        e.addText("three");
        Dev.click(a, "ابعت (3)");
        // With no target, the click only shows a toast and every item stays at state 0.
        assertEquals("اختار جهاز من القريبة الأول", ShadowToast.getTextOfLatestToast());
        assertTrue(e.outboxSnapshot().stream().allMatch(it -> it.state == 0));
        // One remove click drops a single item out of three.
        Dev.click(a, "✕");
        assertEquals(2, e.outboxSnapshot().size());
        Dev.click(a, "امسح القائمة");
        assertTrue(e.outboxSnapshot().isEmpty());
    }
}
