/*
 * Checks the app's secondary screens and services: the text screens opened from the main menu, the
 * hex viewer for a .syx file, the messaging service that turns a data message into a notification,
 * and IntEditTextPreference. The helpers find the first view of a given class in a tree, follow a
 * menu item to the screen it starts and build that screen, and drive a preference's edit dialog.
 * Each test builds what it needs; start and the storage folder come from AppTest.
 */
package com.evvelio.korgm1eng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;


import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;

public class ScreensTest extends AppTest {

    /**
     * Depth-first, pre-order search. It returns the view itself if it matches, else the first
     * match among its children in index order, or null if the tree has none. Because text reads
     * the first TextView this finds, the layout order decides which text a test checks.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Activity open(int menuItem) throws ClassNotFoundException {
        // A menu item may start the splash screen ahead of the target, so started intents are
        // popped until one names another class. The helper requires that such an intent has been
        // started.
        menu(menuItem);
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent.getComponent().getClassName().equals(SplashActivity.class.getName()));
        // The class is loaded by name from the intent, so one helper can build whichever screen
        // the item starts.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity screen) {
        return ((TextView) find(screen.getWindow().getDecorView(), TextView.class)).getText().toString();
    }

    @Test
    public void helpIntroAndAppsScreensShowTheirTextAndTheAppsButtonOpensTheStore() throws Exception {
        start();
        assertEquals(activity.getString(R.string.help_text), text(open(R.id.synthkoreahelp)));
        assertEquals(activity.getString(R.string.intro_text), text(open(R.id.synthkoreaint)));
        Activity apps = open(R.id.synthkoreaapp);
        assertEquals(activity.getString(R.string.apps_text), text(apps));
        ((Button) find(apps.getWindow().getDecorView(), Button.class)).performClick();
        // The apps screen's button must start a VIEW intent whose URI has the market scheme.
        Intent store = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
    }

    @Test
    public void hexViewShowsNameSizeAndBytesOrAnErrorForAMissingFile() throws Exception {
        File file = new File(storage.getRoot(), "Strings.syx");
        // Four bytes, so the size line reads "Bytes: 4". The hex line shows each byte as two
        // upper-case digits followed by a space, the trailing space included.
        Files.write(file.toPath(), new byte[]{(byte) 0xF0, 0x42, 0x0A, (byte) 0xF7});
        ShowSyxFileAsHex hex = Robolectric.buildActivity(ShowSyxFileAsHex.class,
                new Intent(app(), ShowSyxFileAsHex.class).putExtra("FILE_TO_SHOW_K", file.getPath())).setup().get();
        assertEquals("Strings.syx", hex.getTitle().toString());
        assertEquals("Bytes: 4", hex.sizeView.getText().toString());
        // The hex text fills in asynchronously, so this waits until it is non-empty.
        waitUntil(() -> hex.hexView.getText().length() > 0);
        assertEquals("F0 42 0A F7 ", hex.hexView.getText().toString());

        ShowSyxFileAsHex missing = Robolectric.buildActivity(ShowSyxFileAsHex.class,
                new Intent(app(), ShowSyxFileAsHex.class).putExtra("FILE_TO_SHOW_K", new File(storage.getRoot(), "none.syx").getPath())).setup().get();
        waitUntil(() -> missing.hexView.getText().length() > 0);
        // A path to a missing file still builds the screen. The error text takes the place of the
        // bytes in hexView.
        assertEquals("Error: Unable to open file", missing.hexView.getText().toString());

        // With storage denied, the viewer must request the permission with request code 99 instead
        // of reading the file. The test then grants it and calls the result callback itself, as
        // the system would after the user answers, and the bytes load.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<ShowSyxFileAsHex> asking = Robolectric.buildActivity(ShowSyxFileAsHex.class,
                new Intent(app(), ShowSyxFileAsHex.class).putExtra("FILE_TO_SHOW_K", file.getPath())).setup();
        assertEquals(99, shadowOf(asking.get()).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        asking.get().onRequestPermissionsResult(99, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> asking.get().hexView.getText().length() > 0);
        assertEquals("F0 42 0A F7 ", asking.get().hexView.getText().toString());
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensMainActivity() {
        // create runs the service's onCreate before a message is delivered.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A data-only message: the title and message keys become the notification's title and
        // text.
        service.onMessageReceived(new RemoteMessage.Builder("app@gcm.googleapis.com")
                .addData("title", "New patches").addData("message", "Strings pack is out").build());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("New patches", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Strings pack is out", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification must open MainActivity, as the pending intent's saved intent
        // shows.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Both services must be declared for their messaging actions. Each action is resolved
        // within the app's own package, and the first match must be the expected class.
        for (String[] registered : new String[][]{{"com.google.firebase.MESSAGING_EVENT", MyFirebaseMessagingService.class.getName()},
                {"com.google.firebase.INSTANCE_ID_EVENT", MyFirebaseInstanceIDService.class.getName()}}) {
            Intent event = new Intent(registered[0]).setPackage(app().getPackageName());
            assertEquals(registered[1], app().getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
        }
    }

    void type(IntEditTextPreference preference, String text) {
        // onClick is not public, so it is called by reflection to show the edit dialog as a tap
        // would.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        preference.getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's dismissal and the preference's save run before the assertions.
        idle();
    }

    @Test
    public void intPreferenceStoresNumbersAsIntAndRefusesOthers() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // This PreferenceManager constructor is not public, so it is called by reflection. The
        // manager supplies the SharedPreferences that the preference writes to.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Activity.class, host), ClassParameter.from(int.class, 100));
        PreferenceScreen screen = manager.createPreferenceScreen(host);
        IntEditTextPreference preference = new IntEditTextPreference(host);
        preference.setKey("patch_count");
        preference.setSummary("Patches per bank");
        screen.addPreference(preference);

        type(preference, "64");
        // Read back with getInt, which shows the text was stored as an int. The summary gets the
        // value appended after a blank line.
        assertEquals(64, manager.getSharedPreferences().getInt("patch_count", 0));
        assertEquals("Patches per bank\n\n64", preference.getSummary().toString());

        // Text that does not parse shows a toast and stores -1, replacing the earlier 64 rather
        // than keeping it.
        type(preference, "many");
        assertEquals("Invalid number entered.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, manager.getSharedPreferences().getInt("patch_count", 0));
        assertTrue(preference.getSummary().toString().endsWith("-1"));
    }
}
