/*
 * Covers MainActivity's start under different conditions: with and without a MIDI adapter plugged
 * in, without storage permission, with an adapter whose input port another client already holds,
 * and across pause and resume. The art helper reads which drawable a button's background was
 * created from, which is how the tests see the send buttons switch between their on and off
 * images. controller, activity and root come from AppTest.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.M1Synth;
import stubs.MidiStandIn;

public class StartTest extends AppTest {

    static String art(MainActivity activity, int button) {
        // Robolectric records the resource id a drawable was inflated from; its entry name, for
        // example onepatchoff, is what the tests compare.
        int id = shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }

    @Test
    public void firstStartWithoutAdapterShowsNoticeAndEmptyRootWithButtonsOff() {
        start();
        // Every start here first launches the splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isDirectory());
        assertEquals("PatchLibrary folder creation completed", ShadowToast.getTextOfLatestToast());
        assertEquals("Free version end notification", title(dialog()));
        // With an empty library, the shown folder is named M1 and the list has no rows.
        assertEquals("M1", ((TextView) activity.findViewById(R.id.currentFolderShownTV)).getText().toString());
        assertTrue(rows().isEmpty());
        assertEquals("onepatchoff", art(activity, R.id.onepatch));
        assertEquals("allpatchoff", art(activity, R.id.allpatch));
    }

    @Test
    public void startWithAdapterConnectsAndTurnsButtonsOn() {
        // Plugging in before start lets the activity find the device during its own startup.
        MidiStandIn.plugIn(new M1Synth("M1", MidiDeviceInfo.TYPE_USB));
        start();
        assertTrue(activity.isDeviceConnected());
        assertEquals("onepatchon", art(activity, R.id.onepatch));
        assertEquals("allpatchon", art(activity, R.id.allpatch));
    }

    @Test
    public void withoutStoragePermissionItAsksKeepsItemsOffAndBackAsksToExitThenAGrantShowsTheLibrary() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
        // Both permissions are denied. The activity must request them together in this order,
        // leave the menu items disabled and not create the library folder.
        shadowOf(app()).denyPermissions(permissions);
        start();
        assertArrayEquals(permissions, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_create_new_folder).isEnabled());
        assertFalse(menu.findItem(R.id.synthkoreamarket).isEnabled());
        assertFalse(root.exists());
        // Back pressed while permission is missing must ask for confirmation before exiting.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MainActivity.ExitConfirmDialog);

        // With rationale enabled, coming back to the foreground shows the permission alert.
        // Confirming it must not finish the activity.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        controller.pause().stop().start().resume();
        idle();
        assertEquals("Permission alert", title(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        shadowOf(app()).grantPermissions(permissions);
        // Delivers request code 0 with both grants. The activity must then create the folder, show
        // it and enable the menu items.
        activity.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(root.isDirectory());
        assertEquals("M1", ((TextView) activity.findViewById(R.id.currentFolderShownTV)).getText().toString());
        assertTrue(menu.findItem(R.id.action_create_new_folder).isEnabled());
    }

    @Test
    public void anAdapterWhoseInputAnotherAppHoldsConnectsAndARestartStillStarts() {
        M1Synth synth = new M1Synth("M1", MidiDeviceInfo.TYPE_USB);
        MidiStandIn.plugIn(synth);
        MidiManager midi = (MidiManager) app().getSystemService(Context.MIDI_SERVICE);
        // Another client opens input port 0 first. The app must still count the device as
        // connected while holding no inputPort, and a stop/start cycle must keep it connected.
        midi.openDevice(synth.info, device -> device.openInputPort(0), new Handler(Looper.getMainLooper()));
        start();
        assertTrue(activity.isDeviceConnected());
        assertEquals(null, activity.inputPort);
        controller.pause().stop().start().resume();
        idle();
        assertTrue(activity.isDeviceConnected());
    }

    @Test
    public void updateCheckOnCreateAndResumeStartsNoUpdateFlow() {
        start();
        controller.pause().resume();
        idle();
        // After a pause and resume, only the splash start is queued. The null shows that no update
        // screen was started, and the activity keeps running.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
