/*
 * Checks the MIDI flows against an M1Synth plugged into MidiStandIn. It covers connecting and
 * disconnecting and the button art, sending a .syx file, receiving the current program or all
 * data, saving either under a checked name, and DumpRecrive passing its device and folder on and
 * asking for storage permission. startConnected plugs the synth in before start, so MainActivity
 * finds it while starting. receive presses a main button, confirms its dialog and builds the
 * screen from the intent that was started. afterOneSecond advances the main looper's clock, so
 * work the screens posted with a delay runs.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.midi.MidiDeviceInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubs.M1Synth;
import stubs.MidiStandIn;

public class MidiTest extends AppTest {
    M1Synth synth = new M1Synth("M1 USB MIDI", MidiDeviceInfo.TYPE_USB);

    MainActivity startConnected() {
        MidiStandIn.plugIn(synth);
        start();
        // start() leaves the splash intent first in line, so it is removed here; the next
        // getNextStartedActivity then returns the screen a button opens.
        shadowOf(activity).getNextStartedActivity(); // the splash screen
        return activity;
    }

    static void afterOneSecond() {
        // Advances the looper's clock by one second and runs every task that is then due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Confirms the onepatch or allpatch dialog and starts the screen it opens. */
    <T extends Activity> T receive(int button, int confirm, Class<T> screen) {
        activity.findViewById(button).performClick();
        // The confirm id depends on the dialog: R.id.confirm for one patch, R.id.confirm2 for all
        // data.
        dialog().findViewById(confirm).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void save(String name) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.edit1)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void pullingTheAdapterOutTurnsButtonsOffAndPluggingOneInConnects() {
        startConnected();
        MidiStandIn.pullOut(synth);
        idle();
        // Pulling the device out triggers MainActivity's removal Toast, clears the connection and
        // switches both buttons to their "off" art.
        assertEquals("MIDI adapter has been removed.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isDeviceConnected());
        assertEquals("onepatchoff", StartTest.art(activity, R.id.onepatch));
        assertEquals("allpatchoff", StartTest.art(activity, R.id.allpatch));

        M1Synth other = new M1Synth("Other MIDI", MidiDeviceInfo.TYPE_USB);
        MidiStandIn.plugIn(other);
        idle();
        assertEquals("Connected toOther MIDI MIDI adapter", ShadowToast.getTextOfLatestToast());
        // The connection now points at the newly plugged device, by its id.
        assertEquals(other.info.getId(), activity.connectedDeviceInfo.getId());
        assertEquals("onepatchon", StartTest.art(activity, R.id.onepatch));
        assertEquals("allpatchon", StartTest.art(activity, R.id.allpatch));
    }

    @Test
    public void tappingAPatchFileSendsItToTheSynth() throws Exception {
        // The program is 164 bytes, all 0x2A, wrapped into a file by M1Synth.dump. The synth's
        // currentProgram must end up equal to these bytes.
        byte[] program = new byte[164];
        Arrays.fill(program, (byte) 0x2A);
        Files.createDirectories(root.toPath());
        Files.write(new File(root, "Brass.syx").toPath(), M1Synth.dump((byte) 0x30, 0x40, program));
        startConnected();
        // Row 0 is Brass.syx, the only entry in root.
        shadowOf(browser().getListView()).performItemClick(0);
        dialog().findViewById(R.id.confirm).performClick();
        // Confirming leads to an alert. Its positive button starts the transfer on an app thread,
        // so waitUntil polls for the completion Toast.
        assertEquals(" ::: Alert ::: ", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "Transfer complete".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(program, synth.currentProgram);
    }

    @Test
    public void tappingAPatchFileWithoutAdapterAsksForOne() throws Exception {
        Files.createDirectories(root.toPath());
        Files.write(new File(root, "Brass.syx").toPath(), new byte[]{(byte) 0xF0, (byte) 0xF7});
        start();
        assertFalse(browser().getListView().getChildAt(0).isEnabled()); // file rows show off without a device
        shadowOf(browser().getListView()).performItemClick(0);
        // The row is drawn disabled but still takes the tap, which answers with a Toast asking for
        // an adapter.
        assertEquals("Connect MIDI adapter.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void currentProgramIsReceivedAndSavedUnderACheckedName() throws Exception {
        startConnected();
        // Written after start, so the file exists when the name check runs.
        Files.write(new File(root, "Taken.syx").toPath(), new byte[]{1});
        SaveOneDumpActivity screen = receive(R.id.onepatch, R.id.confirm, SaveOneDumpActivity.class);
        afterOneSecond();
        byte[] expected = M1Synth.dump((byte) 0x30, 0x40, synth.currentProgram);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The title carries the byte count of the dump the synth sent for its current program.
        assertEquals("Receive completed: " + expected.length + "byte", title(dialog()));

        // Each refused name leaves the same save dialog showing, so save() can type the next name
        // into it.
        save("");
        assertEquals("Write the file name.", ShadowToast.getTextOfLatestToast());
        save("two words");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is a space in the file name"));
        save("Taken");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There is a file with the same name"));
        save("Piano");
        assertEquals("Saved normally.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(expected, Files.readAllBytes(new File(root, "Piano.syx").toPath()));
        // A good name writes the whole dump and closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void allDataIsReceivedWithItsCountAndSaved() throws Exception {
        startConnected();
        SaveDumpActivity screen = receive(R.id.allpatch, R.id.confirm2, SaveDumpActivity.class);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        afterOneSecond();
        byte[] expected = M1Synth.dump((byte) 0x30, 0x50, synth.allData);
        // receivedChunks grows by one for each dump received; this synth sends one.
        waitUntil(() -> screen.receivedChunks.size() == 1);
        assertEquals("Currently receives " + expected.length + " bytes", shadowOf(progress).getMessage().toString());

        // The progress dialog's positive button ends receiving and opens the name dialog.
        progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        save("AllData");
        assertArrayEquals(expected, Files.readAllBytes(new File(root, "AllData.syx").toPath()));
    }

    @Test
    public void savingAllDataWithNothingReceivedAsksAgain() {
        startConnected();
        receive(R.id.allpatch, R.id.confirm2, SaveDumpActivity.class);
        Dialog first = ShadowDialog.getLatestDialog();
        ((ProgressDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("No sound patch received.", ShadowToast.getTextOfLatestToast());
        // With nothing received, a Toast explains it and a new dialog shows in place of the first.
        assertTrue(ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dumpReceiveScreenOpensSaveDumpForItsDeviceAndFolder() {
        // Started directly with the device info and folder extras, which its patch_receive button
        // passes on unchanged to SaveDumpActivity.
        DumpRecrive screen = Robolectric.buildActivity(DumpRecrive.class, new Intent(app(), DumpRecrive.class)
                .putExtra("CONNECTED_DEVICE_INFO_K", synth.info)
                .putExtra("CURRENT_SHOWN_DIR_FRAG_K", root.getPath())).setup().get();
        screen.findViewById(R.id.patch_receive).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(SaveDumpActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(synth.info, started.getParcelableExtra("CONNECTED_DEVICE_INFO_K"));
        assertEquals(root.getPath(), started.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K"));

        // With storage access denied and a rationale wanted, the screen shows a snackbar asking to
        // retry. Its action requests the permission with request code 99.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        DumpRecrive asking = Robolectric.buildActivity(DumpRecrive.class, new Intent(app(), DumpRecrive.class)).setup().get();
        idle();
        TextView note = asking.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("Storage access needed to continue...\nTry to access files again?", note.getText().toString());
        asking.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(99, shadowOf(asking).getLastRequestedPermission().requestCode);
    }
}
