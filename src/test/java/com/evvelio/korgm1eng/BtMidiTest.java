/*
 * Follows one Bluetooth connection from end to end. A BleMidiAdapter advertises, the menu opens
 * the Bluetooth screen built from the intent MainActivity started, and its single row is tapped.
 * The test then checks that the screen closes, MainActivity shows the connect Toast and switches
 * both buttons to their "on" art, and the address is stored under "btconnect_chk".
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubs.BleMidiAdapter;

public class BtMidiTest extends AppTest {

    @Test
    public void bluetoothScreenFindsTheAdapterAndTheAppConnectsToIt() {
        start();
        // Advertises before the Bluetooth screen is built, so the scan it starts in onCreate
        // reports this device.
        BleMidiAdapter.advertise(app(), "M1 BLE", "00:11:22:33:44:55");
        menu(R.id.btconnect);
        BtMidiActivity screen = Robolectric.buildActivity(BtMidiActivity.class, started(BtMidiActivity.class)).setup().get();
        // The list is the content view's only child, because onCreate passes it to setContentView.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        assertEquals("M1 BLE", list.getItemAtPosition(0));

        shadowOf(list).performItemClick(0);
        idle();
        assertEquals(true, screen.isFinishing());
        // The Toast and the button art come from MainActivity's device callback once the opened
        // device appears as a MIDI device, not from the Bluetooth screen.
        assertEquals("Connected toM1 BLE MIDI adapter", ShadowToast.getTextOfLatestToast());
        assertEquals("onepatchon", StartTest.art(activity, R.id.onepatch));
        assertEquals("allpatchon", StartTest.art(activity, R.id.allpatch));
        assertEquals("00:11:22:33:44:55", PreferenceManager.getDefaultSharedPreferences(activity).getString("btconnect_chk", null));
    }
}
