package com.evvelio.korgm1eng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.midi.MidiDeviceInfo;
import android.view.Menu;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.M1Synth;
import stubs.MidiStandIn;

public class StartTest extends AppTest {

    static String art(MainActivity activity, int button) {
        int id = shadowOf(activity.findViewById(button).getBackground()).getCreatedFromResId();
        return activity.getResources().getResourceEntryName(id);
    }

    @Test
    public void firstStartWithoutAdapterShowsNoticeAndEmptyRootWithButtonsOff() {
        start();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(root.isDirectory());
        assertEquals("PatchLibrary folder creation completed", ShadowToast.getTextOfLatestToast());
        assertEquals("Free version end notification", title(dialog()));
        assertEquals("M1", ((TextView) activity.findViewById(R.id.currentFolderShownTV)).getText().toString());
        assertTrue(rows().isEmpty());
        assertEquals("onepatchoff", art(activity, R.id.onepatch));
        assertEquals("allpatchoff", art(activity, R.id.allpatch));
    }

    @Test
    public void startWithAdapterConnectsAndTurnsButtonsOn() {
        MidiStandIn.plugIn(new M1Synth("M1", MidiDeviceInfo.TYPE_USB));
        start();
        assertTrue(activity.isDeviceConnected());
        assertEquals("onepatchon", art(activity, R.id.onepatch));
        assertEquals("allpatchon", art(activity, R.id.allpatch));
    }

    @Test
    public void withoutStoragePermissionItAsksAndKeepsFolderAndMarketItemsOff() {
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_create_new_folder).isEnabled());
        assertFalse(menu.findItem(R.id.synthkoreamarket).isEnabled());
        assertFalse(root.exists());
    }

    @Test
    public void updateCheckOnCreateAndResumeStartsNoUpdateFlow() {
        start();
        controller.pause().resume();
        idle();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }
}
