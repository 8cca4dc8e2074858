package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.midi.MidiDeviceInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The host's part of starting the app on Robolectric: external storage in target/launcher-storage,
 * storage and location permission granted, the synth stand-in plugged in, the patch server
 * stand-in running; then the launcher intent's activity is started and what its screen shows is
 * printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = new File("target/launcher-storage").getAbsoluteFile();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MidiStandIn.install();
        MidiStandIn.plugIn(new M1Synth("M1 USB MIDI", MidiDeviceInfo.TYPE_USB));
        PatchServer server = PatchServer.start(new File("target/patch-server").getAbsoluteFile());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(app, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        server.stop();
    }

    static void print(Activity activity) {
        System.out.println("=== " + activity.getClass().getSimpleName());
        int folderText = id(activity, "currentFolderShownTV");
        System.out.println("current folder: [" + ((TextView) activity.findViewById(folderText)).getText() + "]");
        ListFragment browser = (ListFragment) activity.getFragmentManager().findFragmentById(id(activity, "fragment_container"));
        ListAdapter rows = browser == null ? null : browser.getListAdapter();
        System.out.println("rows: " + (rows == null ? 0 : rows.getCount()));
        for (int i = 0; rows != null && i < rows.getCount(); i++) System.out.println("  " + rows.getItem(i));
        for (String button : new String[]{"onepatch", "allpatch"}) {
            View view = activity.findViewById(id(activity, button));
            int art = shadowOf(view.getBackground()).getCreatedFromResId();
            System.out.println(button + " button: " + activity.getResources().getResourceEntryName(art));
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            System.out.println("dialog: " + text(dialog, id(activity, "alertTitle")) + " | " + text(dialog, android.R.id.message));
        }
        System.out.println("last toast: " + ShadowToast.getTextOfLatestToast());
    }

    static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    static CharSequence text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText() : "";
    }
}
