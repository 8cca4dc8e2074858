/*
 * Drives the app's patch download paths against a local PatchServer that serves a folder of .syx
 * files. The first path is the shared link: a VIEW intent whose param names the file, then a
 * confirmation dialog, then a toast. The second is the market screen, which lists the server's
 * files and saves the tapped one. Each test gets a fresh server and fresh files from startServer,
 * and stopServer stops that server again. The activity, the library folder (root) and the looper
 * come through AppTest's start, idle, waitUntil and menu helpers.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubs.PatchServer;

public class PatchServerTest extends AppTest {
    PatchServer server;
    /**
     * Content of Strings.syx. Every test compares saved files to it byte for byte, so a download
     * must keep every byte.
     */
    byte[] strings = {(byte) 0xF0, 0x42, 0x30, 0x19, 0x40, 0x11, (byte) 0xF7};

    @Before
    public void startServer() throws Exception {
        server = PatchServer.start(storage.newFolder("server"));
        // Two files are served. The market test expects them listed in name order, Bass.syx before
        // Strings.syx.
        Files.write(new File(server.folder, "Strings.syx").toPath(), strings);
        Files.write(new File(server.folder, "Bass.syx").toPath(), new byte[]{(byte) 0xF0, (byte) 0xF7});
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The latest start's question. */
    AlertDialog shareDialog() {
        AlertDialog latest = null;
        // Walks every dialog shown so far and keeps the last match, because earlier starts in the
        // same test leave their own share dialogs in this list. Returns null when none matches.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && message(dialog).equals("Would you like to download the shared patch file?")) {
                latest = (AlertDialog) dialog;
            }
        }
        return latest;
    }

    void downloadShared(String patch) throws InterruptedException {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://patches.example/style_patch/share?param=" + patch)));
        // Cleared before the click so that waitUntil waits for this download's toast rather than
        // one left over from startup.
        ShadowToast.reset();
        shareDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The download ends off the main flow, so this polls until any toast appears. Callers then
        // check which text it was.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void sharedLinkDownloadsThePatchAndATakenNameGetsANumber() throws Exception {
        downloadShared("Strings.syx");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(strings, Files.readAllBytes(new File(root, "Strings.syx").toPath()));
        // Sets up the MainActivity that the first download started, before the same link is opened
        // a second time.
        Robolectric.buildActivity(MainActivity.class, started(MainActivity.class)).setup();

        downloadShared("Strings.syx");
        // Strings.syx is already taken by the first copy, so the second is saved with (1) before
        // the extension, and its bytes still match.
        assertArrayEquals(strings, Files.readAllBytes(new File(root, "Strings(1).syx").toPath()));
    }

    @Test
    public void sharedLinkToAPatchTheServerLacksOrWithTheFolderGoneShowsTheError() throws Exception {
        downloadShared("Missing.syx");
        assertEquals("Download failed!!", ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The first started activity was the splash screen. The null from the second call shows
        // that a failed download starts nothing more.
        assertEquals(null, shadowOf(activity).getNextStartedActivity()); // no restart
        // A failed download must leave the library folder empty, with no partial file.
        assertEquals(0, root.list().length);

        start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://patches.example/style_patch/share?param=Strings.syx")));
        // File.delete removes only an empty folder, which the earlier assertion guarantees.
        // Deleting it after the dialog shows but before the confirm makes the download hit the
        // missing folder and give its own message, not the generic failure.
        root.delete();
        shareDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the looper's pending work is enough here; the test expects the folder error
        // without the polling that downloadShared uses.
        idle();
        assertEquals("Error : The folder does not exist or has been deleted!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void marketListsTheServersPatchesAndSavesTheTappedOneInTheFolderShown() throws Exception {
        new File(root, "Pads").mkdirs();
        start();
        // Opening the Pads row makes it the shown folder, which the market intent must then carry
        // as CURRENT_SHOWN_DIR_FRAG_K.
        shadowOf(browser().getListView()).performItemClick(0);
        idle();
        menu(R.id.synthkoreamarket);
        Intent intent = started(EvvelioMarket.class);
        assertEquals(new File(root, "Pads").getPath(), intent.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K"));
        EvvelioMarket market = Robolectric.buildActivity(EvvelioMarket.class, intent).setup().get();
        // The listing arrives asynchronously, so this polls until both served files are in the
        // adapter.
        waitUntil(() -> market.adapter.getCount() == 2);
        assertEquals(Arrays.asList("Bass.syx", "Strings.syx"), Arrays.asList(market.adapter.getItem(0), market.adapter.getItem(1)));
        // The market's list is the first child of the content view.
        ListView list = (ListView) ((ViewGroup) market.findViewById(android.R.id.content)).getChildAt(0);
        // Position 1 is Strings.syx. It must be saved under Pads, the folder passed in the intent,
        // not in the library root.
        shadowOf(list).performItemClick(1);
        waitUntil(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(strings, Files.readAllBytes(new File(root, "Pads/Strings.syx").toPath()));
    }
}
