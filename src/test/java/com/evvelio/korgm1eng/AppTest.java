/*
 * Base for the app tests. Before each test it points external storage at a temporary folder, marks
 * that folder mounted, grants storage and location permissions, and installs MidiStandIn. start
 * builds MainActivity and runs the main looper until no posted work is left. The other helpers
 * read the browser fragment's rows, the latest dialog and its title or message, and find the
 * screens MainActivity started. waitUntil covers work done on the app's own threads, which idling
 * alone can't wait for.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MidiStandIn;

/** Starts the app as the launcher does, on storage of its own, with the MIDI service stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    File root;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void prepareDevice() {
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MidiStandIn.install();
        // The folder the browser shows first. Tests build their files under it and compare rows
        // against it; its last part, "M1", is what the folder header shows.
        root = new File(storage.getRoot(), "PatchLibrary/korg/M1");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    MainActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, then idle() runs anything
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs every task posted to the main looper that is already due. Delayed tasks need the
        // clock advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's own threads have brought about the condition. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds. Idling before each check lets runOnUiThread posts from app
        // threads run, and the 10 ms sleep gives those threads time between polls.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    void menu(int item) {
        ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The app's next start of the given screen, past the splash screen and any other. */
    Intent started(Class<? extends Activity> screen) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return intent;
    }

    FileBrowserFragment browser() {
        return (FileBrowserFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    List<String> rows() {
        List<String> names = new ArrayList<>();
        // Row text is FileItem.toString(), the bare file or folder name.
        for (int i = 0; i < browser().getListAdapter().getCount(); i++) {
            names.add(browser().getListAdapter().getItem(i).toString());
        }
        return names;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String title(Dialog dialog) {
        // The title lives in appcompat's alertTitle view, not in an android id.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }
}
