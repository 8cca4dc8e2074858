/*
 * Hosts the patch library screen: a file browser fragment over a folder on external storage, two
 * buttons that open the one-patch and all-patch save screens, and the MIDI link used to send dump
 * files and bundled assets to an attached device. The device callbacks, onStart and connectDevice
 * share inputPort, connectedDevice and connectedDeviceInfo. onStart drops any open port and
 * reopens the remembered or first listed device, and removing that device clears all three. Each
 * dump send reads its source in 64-byte chunks on a worker thread and hands every chunk to a
 * one-thread scheduler, waiting for it before the next read. Storage access is requested on each
 * start, and the folder fragment is only built once write access is granted.
 */
package com.evvelio.korgm1eng;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiReceiver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Assigned this activity in onCreate and readable through the class from anywhere in the
     * process.
     */
    public static Context appContext = null;
    /**
     * Assigned in onCreate; the decline handler hides it and shows toolbarView again through these
     * static references.
     */
    public static View movingLayout = null;
    public static View toolbarView = null;
    /**
     * Port the dump senders write to, read by the sender runnables on the scheduler thread; every
     * sender tests it for null before sending, since it is cleared on removal, on start and on
     * destroy.
     */
    public MidiInputPort inputPort;
    /**
     * Receives every byte slice that passes MidiInputReceiver's status filter.
     */
    public ByteArrayOutputStream receivedBytes;
    public MidiManager midiManager;
    public boolean rootCreated = false;
    public String defaultFolder;
    public TextView currentFolderText;
    public int deviceState;
    public Handler mainHandler;
    /**
     * Set true when a device opens and false when it is removed; isDeviceConnected tests
     * connectedDeviceInfo instead of this flag.
     */
    public boolean connected;
    public MidiDevice connectedDevice;
    /**
     * Set from the opened device in onDeviceOpened and cleared on removal, failed open, start and
     * destroy; the remove callback matches removed devices against its ID.
     */
    public MidiDeviceInfo connectedDeviceInfo;
    /**
     * Edge flags kept by updateConnectionState; once it has run, exactly one of the two is true.
     */
    boolean wasConnected = false, wasDisconnected = false;
    /**
     * One worker thread, so scheduled chunks run one at a time in the order they were submitted;
     * shut down in onDestroy.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    /**
     * Device that onStart tries first if the manager still lists it; cleared when that device is
     * removed.
     */
    public MidiDeviceInfo lastDeviceInfo;
    /**
     * -1 means no list row is selected; reset whenever the device goes away, before the list
     * adapter is refreshed.
     */
    public int selectedIndex = -1;
    /**
     * Snapshot of midiManager.getDevices(), refreshed by the add callback and by the save buttons'
     * confirm handlers.
     */
    public MidiDeviceInfo[] midiDevices;
    private Typeface digitalTypeface;
    /**
     * True between onResume and onPause; the device callbacks read it through isActivityResumed.
     */
    private boolean resumed;
    private InterstitialAd interstitialAd;
    private AdView adView;
    /**
     * rootFolder is the library root without a trailing slash; korgPath is the part of the shown
     * folder after the matched segment, shown in the save dialogs.
     */
    String rootFolder, korgPath;
    /**
     * Shared by the download and file-send flows; each of them replaces it with a new dialog.
     */
    ProgressDialog progressDialog;
    /**
     * Their background drawables show the link state: on once a device is found or opened, off
     * when it is removed or fails to open.
     */
    ImageButton onePatchButton, allPatchButton;
    private AppUpdateManager appUpdateManager;
    /**
     * Registered in onCreate with mainHandler, so both callbacks run on the main thread and may
     * change views and show toasts directly.
     */
    MidiManager.DeviceCallback deviceCallback =
            new MidiManager.DeviceCallback() {
                @Override
                public void onDeviceAdded(MidiDeviceInfo info) {
                    // While the screen is paused, additions are ignored; onStart scans the devices
                    // again when it comes back.
                    if (!isActivityResumed()) {
                        return;
                    }
                    MainActivity that = MainActivity.this;
                    // The list is re-read rather than using info, because the first listed device
                    // is the one connected, and it may not be the one just added.
                    that.midiDevices = that.midiManager.getDevices();
                    if (that.midiDevices.length < 1) {
                        Toast.makeText(that,
                                "MIDI adapter is not connected!!", Toast.LENGTH_SHORT).show();
                        clearSavedDevice();
                        return;
                    }
                    // Names are gathered for every listed device, but only the first one's name
                    // reaches the toast.
                    String[] deviceName = new String[that.midiDevices.length];
                    for (int i = 0; i < that.midiDevices.length; i++) {
                        deviceName[i] = that.midiDevices[i].getProperties()
                                .getString(MidiDeviceInfo.PROPERTY_NAME);
                    }
                    // Connect to the first device unless it is already the connected one
                    if (that.connectedDeviceInfo != null && that.connectedDeviceInfo.
                            getId() != that.midiDevices[0].getId() ||
                            that.connectedDeviceInfo == null) {
                        // The buttons are switched on before openDevice reports back; if the open
                        // fails, its listener switches them off again.
                        connectDevice(that.midiDevices[0]);
                        onePatchButton.
                                setBackgroundResource(R.drawable.onepatchon);
                        allPatchButton.
                                setBackgroundResource(R.drawable.allpatchon);
                        Toast.makeText(MainActivity.this, "Connected to" +
                                deviceName[0] + " MIDI adapter", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onDeviceRemoved(MidiDeviceInfo info) {
                    deviceState = -99;
                    // In the background only the remembered device is forgotten
                    if (!isActivityResumed()) {
                        if (lastDeviceInfo != null && lastDeviceInfo.getId() == (info.getId())) {
                            // In the background only lastDeviceInfo, the connected flag and the
                            // selection are reset; the open port and connectedDeviceInfo stay as
                            // they are.
                            MainActivity that = MainActivity.this;
                            that.connected = false;
                            that.lastDeviceInfo = null;
                            that.updateConnectionState();
                            that.invalidateOptionsMenu();
                            that.selectedIndex = -1;

                            // The list is redrawn so that its rows reflect the selection reset to
                            // -1.
                            FileBrowserFragment frag = (FileBrowserFragment)
                                    that.getFragmentManager().findFragmentById(R.id.fragment_container);
                            ((FileListAdapter) frag.getListAdapter()).notifyDataSetChanged();

                        }
                        return;
                    }
                    // Only the open device matters here; removing any other adapter leaves the
                    // link untouched.
                    if (connectedDeviceInfo != null && (info.getId() == (connectedDeviceInfo.getId()))) {
                        MainActivity that = MainActivity.this;
                        Toast.makeText(MainActivity.this, "MIDI adapter has been removed.",
                                Toast.LENGTH_SHORT).show();
                        onePatchButton.
                                setBackgroundResource(R.drawable.onepatchoff);
                        allPatchButton.
                                setBackgroundResource(R.drawable.allpatchoff);
                        that.clearSavedDevice();
                        // The port is closed before the device that owns it, then the references
                        // are dropped so isDeviceConnected turns false.
                        try {
                                connected = false;
                                lastDeviceInfo = null;
                                if (that.inputPort != null) that.inputPort.close();
                                that.connectedDevice.close();
                                that.inputPort = null;
                                that.connectedDevice = null;
                                that.connectedDeviceInfo = null;
                            } catch (IOException ignored) {
                            }
                            that.updateConnectionState();
                            that.invalidateOptionsMenu();

                        FileBrowserFragment frag = (FileBrowserFragment)
                                that.getFragmentManager().findFragmentById(R.id.fragment_container);

                        // Falls back to an empty path when the shown folder has been deleted
                        // meanwhile, so a deleted folder is not reloaded.
                        String existingDir = "";
                        if (frag.currentPath != null) {
                            File shown = new File(frag.currentPath);
                            if (shown.exists()) existingDir = frag.currentPath;
                        }

                        // Reloads the shown folder between saveListState and restoreListState, the
                        // same sequence the new-folder dialog uses.
                        frag.saveListState();
                        frag.loadDirectory(new File(existingDir));
                        frag.restoreListState();

                        that.selectedIndex = -1;
                        ((FileListAdapter) frag.getListAdapter()).notifyDataSetChanged();
                    }
                }
            };

    /**
     * Does nothing without write access, leaving rootCreated false so that onStart or the
     * permission result tries again. Otherwise it creates the library folder if it is missing,
     * stores its path as default_folder and adds a FileBrowserFragment rooted there.
     */
    private void setupFolderFragment() {
        // The menu items depend on storage access, so the menu is prepared again first.
        invalidateOptionsMenu();
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

                // The trailing slash only serves the existence check and mkdirs; rootFolder below
                // is the same path without it.
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PatchLibrary/korg/M1/";
                File file = new File(path);
                if(!file.exists()) {
                    // mkdirs also creates any missing parent folders of the library path.
                    file.mkdirs();
                    Toast.makeText(this, "PatchLibrary folder creation completed", Toast.LENGTH_SHORT).show();
                }
            rootFolder = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "/PatchLibrary/korg/M1";

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("default_folder", rootFolder);
                // commit stores the value before returning, so onBackPressed and onStart read the
                // new default_folder at once.
                editor.commit();

                ListFragment firstFrag = new FileBrowserFragment();
                Bundle args = new Bundle();
                args.putCharSequence("rootDirStrKey", rootFolder);
                firstFrag.setArguments(args);
                // The transaction is made only when the layout has the container, but rootCreated
                // is set either way.
                if (findViewById(R.id.fragment_container) != null) {
                    getFragmentManager().beginTransaction().add(R.id.fragment_container, firstFrag).commit();
                }
                rootCreated = true;
        }
    }

    /**
     * Flips wasConnected and wasDisconnected only when the state changes; a second call in the
     * same state changes nothing. Example: after a device opens, the first call sets wasConnected;
     * a later removal sets wasDisconnected and clears wasConnected.
     */
    private void updateConnectionState() {
        if (!isDeviceConnected()) {
            if (!wasDisconnected) {
                wasDisconnected = true;
                wasConnected = false;
            }
        }else  {
            if (!wasConnected) {
                wasConnected = true;
                wasDisconnected = false;

                connectedDeviceInfo.getProperties().
                        getString(MidiDeviceInfo.PROPERTY_NAME);

            }
        }
    }
    /**
     * Asks for write storage and fine location together under request code 0, which
     * onRequestPermissionsResult handles. Nothing happens when both are granted; if a rationale is
     * due for either, a non-cancelable alert explains first and its OK button makes the request.
     */
    private void requestPermissions() {
        final String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION
        };

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission alert");
            builder.setMessage("You need to allow device read/write and Bluetooth location access permission to use the app.");
            builder.setCancelable(false);
            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS, 0);
                }
            });
            builder.create().show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 0);
        }
    }
    /**
     * Saves the file named by the last path segment of link into the library folder under a free
     * name, downloading it on a new thread behind a non-cancelable progress dialog.
     */
    public void downloadSharedFile(String link) {
        // The permission request is asynchronous; the folder check below decides whether to go on.
        requestPermissions();
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PatchLibrary/korg/M1/";
        File folder = new File(path);
        if (!(folder.exists())) {
            Toast.makeText(this, "Error : The folder does not exist or has been deleted!!", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean duplicated=true;
        int i = 0;
        String destFileName;
        // Example: for a link ending in /pad.syx the name is pad.syx; a link with no slash is used
        // whole, since lastIndexOf gives -1 and the substring starts at 0.
        destFileName = link.substring(link.lastIndexOf("/") + 1);
        String fullPathNdest = path + destFileName;
        String ext = "";
        int pos = destFileName.lastIndexOf(".");

        // With no dot the extension stays empty and the whole name is the base, so a second copy
        // of pad becomes pad(1).
        if (pos != -1) {
            ext = destFileName.substring(pos);
            destFileName = destFileName.substring(0, pos);
        }
        File sf = new File(fullPathNdest);
        // Append (n) to the name until it is free
        if (sf.exists()) {
            // Example: if pad.syx and pad(1).syx both exist, the loop tries pad(1).syx, then
            // pad(2).syx, which is free. Numbering stops at 9999, and the path keeps that suffix.
            while (duplicated) {
                if (new File(fullPathNdest).exists()) {
                    fullPathNdest = path + destFileName + "(" + String.valueOf(++i) + ")" + ext;
                    if (i==9999) break;
                }else duplicated = false;
            }
        }
        // The maximum is set by the downloader once the content length is known; the format shows
        // bytes done over the total.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setProgressNumberFormat("%1d/%2d bytes");
        progressDialog.setMessage("The file is being downloaded.");
        progressDialog.setTitle("Shared file download");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        SharedFileDownloader downloader = new SharedFileDownloader(link, fullPathNdest);
        // Runs off the main thread because the network calls block.
        new Thread(downloader).start();
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * A device counts as connected only while connectedDeviceInfo is set.
     */
    public boolean isDeviceConnected() {
        return connectedDeviceInfo != null;
    }

    public boolean isActivityResumed() {
        return resumed;
    }
    /**
     * Storing null under btconnect_chk removes that key from the default preferences; commit
     * writes it before returning.
     */
    public void clearSavedDevice() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("btconnect_chk", null);
            editor.commit();
    }

    /**
     * Matches by ID against the manager's current list. The loop does not stop at the first hit,
     * and the result is true if any listed device shares the ID.
     */
    public boolean isDeviceAvailable(MidiDeviceInfo info, MidiManager manager) {
        boolean matched = false;
        for (MidiDeviceInfo matchInfo : manager.getDevices()) {
            if (matchInfo.getId() == info.getId()) {
                matched = true;
            }
        }
        return matched;
    }

    /**
     * Returns the first listed device, or null when none is attached, which connectDevice treats
     * as no device.
     */
    public MidiDeviceInfo findFirstDevice(){
        MidiDeviceInfo[] mdis = midiManager.getDevices();
        if (mdis.length > 0) {
            return mdis[0];
        }
        return null;
    }

    /**
     * Opens info and keeps its first input port for sending. Null clears the saved device and
     * turns the buttons off, and a device no longer listed only gives an error toast. Opening is
     * asynchronous: the link fields are set later, in onDeviceOpened on mainHandler.
     */
    public void connectDevice(MidiDeviceInfo info) {
        if (info == null) {
            clearSavedDevice();
            onePatchButton.
                    setBackgroundResource(R.drawable.onepatchoff);
            allPatchButton.
                    setBackgroundResource(R.drawable.allpatchoff);
            return;
        }

        boolean found = false;
        for (MidiDeviceInfo matchInfo : midiManager.getDevices()) {
            if (matchInfo.getId() == info.getId()) {
                found = true;
                break;
            }
        }

        if (!found) {
            Toast.makeText(this, "Midi device connection error!!", Toast.LENGTH_LONG).show();
            return ;
        }
        if (info == null) {
            return;
        }

        // Example: a device listing an output port 0 and an input port 1 gets port 1; with no
        // input port the default 0 is kept. Input ports are the ones the app sends data into.
        int outport = 0;
        for (MidiDeviceInfo.PortInfo port : info.getPorts()) {
            if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_INPUT) {
                outport = port.getPortNumber();
                break;
            }
        }
        // Copied into a final local so the anonymous listener can capture it.
        final int outportfinal = outport;
        // mainHandler runs on the main looper, so the listener can set button drawables directly;
        // it is created in onCreate, before onStart first calls this.
        midiManager.openDevice(info, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public void onDeviceOpened(MidiDevice device) {
                        // A failed open leaves no link: all three link fields are cleared and the
                        // saved device is forgotten.
                        if (device == null) {
                            MainActivity that = MainActivity.this;
                            that.connectedDeviceInfo = null;
                            that.connectedDevice = null;
                            that.inputPort = null;
                            onePatchButton.
                                    setBackgroundResource(R.drawable.onepatchoff);
                            allPatchButton.
                                    setBackgroundResource(R.drawable.allpatchoff);
                            clearSavedDevice();
                        }
                            else {
                                MainActivity that = MainActivity.this;
                                that.connectedDeviceInfo = device.getInfo();
                                that.connectedDevice = device;
                                // Senders test inputPort for null before each send, so a port that
                                // did not open stops sending rather than throwing.
                                that.inputPort = device.openInputPort(outportfinal);
                                that.connected = true;
                                onePatchButton.
                                        setBackgroundResource(R.drawable.onepatchon);
                                allPatchButton.
                                        setBackgroundResource(R.drawable.allpatchon);
                            }
                        // The state update comes after the fields are set, so isDeviceConnected
                        // already sees the new value.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateConnectionState();
                                invalidateOptionsMenu();
                            }
                        });
                    }
                }, mainHandler
        );
    }

    /**
     * Confirms leaving the app. Yes shows the interstitial when it has loaded and leaves once the
     * ad is closed, or leaves at once otherwise; No only closes the dialog.
     */
    public class ExitConfirmDialog extends Dialog implements View.OnClickListener {
        public Activity ownerActivity;
        public Button yesButton, noButton;
        public ExitConfirmDialog(Activity activity) {
            super(activity);
        ownerActivity = activity;
        }

        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_yes:
                    // The interstitial is loaded once, in onCreate; if that load has not finished,
                    // the app leaves without an ad.
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    } else {
                        Log.d("TAG", "The interstitial wasn't loaded yet.");
                        // With no ad to close, the app leaves at once.
                        moveTaskToBack(true);
                        finishAndRemoveTask();
                    }
                    // Closing the ad ends the task the same way as the no-ad branch.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            moveTaskToBack(true);
                            finishAndRemoveTask();
                        }
                    });
                    break;
                case R.id.btn_no:
                    dismiss();
                    break;
                default:
                    break;
            }
            // Runs after every click, so Yes also closes this dialog while the ad is up.
            dismiss();
        }

        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Window features must be requested before setContentView.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.custom_dialog3);

            // Reassigns the activity's adView field to the banner inside this dialog.
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            yesButton = (Button) findViewById(R.id.btn_yes);
            noButton = (Button) findViewById(R.id.btn_no);
            yesButton.setOnClickListener(this);
            noButton.setOnClickListener(this);

        }
    }
    /**
     * Copies the file at saveUrl into save in 1024-byte blocks and advances progressDialog as it
     * goes. A failure dismisses the dialog with a toast; success shows a toast and starts a new
     * MainActivity.
     */
    public class SharedFileDownloader implements Runnable {
        String saveUrl, save;

        public SharedFileDownloader(String link, String fullPathNdest) {
            saveUrl = link;
            save = fullPathNdest;
        }

        @Override
        public void run() {
            try {
                URL url = new URL(saveUrl);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Only the connect has a 5000 ms limit; no read timeout is set here.
                urlConnection.setConnectTimeout(5000);
                // getContentLength gives -1 when the server sends no length; the value becomes the
                // progress maximum.
                float bytetotal = urlConnection.getContentLength();
                byte[] byteData = new byte[1024];
                // Closed however the download ends, with or without a length from the server.
                try (InputStream is = urlConnection.getInputStream();
                     FileOutputStream fos = new FileOutputStream(save)) {

                    progressDialog.setMax((int) (bytetotal));

                    int readC = 0;
                    // read returns -1 at end of stream; a zero-length read just loops again.
                    while ((readC = is.read(byteData)) > -1) {

                        try {
                            // Pauses 200 ms per block. Example: a 10240-byte file needs at least
                            // 10 reads, so the download takes at least 2 seconds.
                            Thread.sleep(200);
                        } catch (InterruptedException ignored) {
                        }

                        fos.write(byteData, 0, readC);
                        progressDialog.incrementProgressBy(readC);
                    }
                } finally {
                    // Runs after both streams are closed, on success and on failure.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {
                // Reached on a bad URL, a failed connect, or a read or write error; both streams
                // are closed by then.
                Log.e("LOG4 error", e.toString());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(MainActivity.this, "Download failed!!", Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    Toast.makeText(MainActivity.this,
                            "Saved",
                            Toast.LENGTH_SHORT).show();
                }
            });
            // Opens a new MainActivity over this one once the file has been saved.
            Intent intent = new Intent(MainActivity.this, MainActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Lets background threads update a view: the setText is posted to the UI thread, or runs at
     * once when the caller is already on it.
     */
    public void setTextOnUiThread(final TextView field,
                                  final CharSequence text) {
        MainActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                field.setText(text);
            }
        });
    }
    /**
     * Full-screen translucent dialog with a dimmed backdrop and a single OK button that dismisses
     * it.
     */
    public class ReceiveDialog extends Dialog {
        ReceiveDialog self;
        public ReceiveDialog(Context context) {
            super(context,
                    android.R.style.Theme_Translucent_NoTitleBar);
        }

        public void onOkClicked(View v) {
            dismiss();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A fresh LayoutParams replaces the window's attributes, setting only dim-behind at
            // half strength.
            WindowManager.LayoutParams lp =
                    new WindowManager.LayoutParams();
            lp.flags = WindowManager.LayoutParams.
                    FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            getWindow().setAttributes(lp);

            setContentView(R.layout.receivedialog);
            self = this;

            final Button ok = (Button) findViewById(R.id.btnOK);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOkClicked(view);
                }
            });
        }
    }

    /**
     * Streams file to the open port in 64-byte chunks on a worker thread, one chunk every 40 ms,
     * with a progress dialog that cannot be cancelled. It returns with a toast if no port is open
     * or storage is not mounted, and throws FileNotFoundException when the file cannot be opened.
     */
    public void sendDumpFile(final File file) throws FileNotFoundException {
        if (inputPort == null) {
            Toast.makeText(this, "Connect MIDI adapter.", Toast.LENGTH_SHORT).show();
            return;
        }
        // getExternalStorageState gives MEDIA_MOUNTED only when the storage can be read and
        // written.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(this, "Since there is no internal SD card, the application cannot be used!!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Opened first, so a missing file throws before the non-cancelable dialog is up.
        FileInputStream inputStream = new FileInputStream(file);
        runOnUiThread(new Runnable(){
            public void run() {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
        // The maximum is the file size in bytes, so the bar reaches it exactly when every byte has
        // been sent.
        progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMax((int) (file.length()));
        progressDialog.setProgressNumberFormat("%1d/%2d bytes");
        progressDialog.setMessage("Note: It cannot be canceled during transmission.\nPlease wait until the end");
        progressDialog.setTitle("File is being transferred");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();

        // One buffer serves every chunk; the loop waits for each send to finish before the next
        // read refills it.
        final byte[] buffer = new byte[64];
        if (inputPort != null) {
            // The transfer runs on its own thread, since it blocks at least 40 ms per chunk.
            new Thread(new Runnable() {
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    int total = 0;
                    // An empty file is treated as an error, and nothing is sent.
                    if (file.length() != 0) {
                        // Example: a 1000-byte file is read as 15 chunks of 64 bytes and one of
                        // 40, so sending takes at least 16 × 40 = 640 ms.
                        while (total < (int) file.length()) {
                            int read;
                            try {
                                read = inputStream.read(buffer);
                            } catch (java.io.IOException e) {
                                progressDialog.dismiss();
                                runOnUiThread(() -> Toast.makeText(MainActivity.this, "File error: File reading failed!!", Toast.LENGTH_SHORT).show());
                                break;
                            }
                            if (read > 0) {
                                // Each 64-byte chunk is sent 40 ms after the previous one
                                FileChunkSender sender = new FileChunkSender(MainActivity.this, read, buffer);
                                // get holds this thread until the chunk has run. An interrupt only
                                // repeats the wait, and a chunk whose send threw still counts as
                                // done.
                                ScheduledFuture<?> future = scheduler.schedule(sender, 40, TimeUnit.MILLISECONDS);
                                while (!future.isDone()) {
                                    try {
                                        future.get();
                                    } catch (java.util.concurrent.ExecutionException | java.lang.InterruptedException ignored) {
                                    }
                                }
                                // read is assigned once, so the runnable below can capture it for
                                // the progress step.
                                total += (read);
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        progressDialog.incrementProgressBy(read);
                                        // The dialog closes when the running total reaches the
                                        // file size set as its maximum.
                                        if (progressDialog.getProgress() == progressDialog.getMax()) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                        // Closed after the loop, whether it ended normally or on a read error.
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                        // A read error has been reported: the transfer is not complete.
                        if (total < (int) file.length()) return;
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "Transfer complete", Toast.LENGTH_SHORT).show();
                            }
                        });

                    } else {
                        // Closes the dialog shown before the thread started, since nothing will
                        // advance it.
                        progressDialog.dismiss();
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.this, "Error file.\nDelete the file!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }
    /**
     * Sends the bundled current-program asset the same way as sendDumpFile, but with 30 ms between
     * 64-byte chunks, no progress dialog and no completion message. The byte count is taken from
     * available() right after opening, and with no open port the asset is only closed.
     */
    public void sendCurrentProgDump() throws IOException {
        InputStream inputStream = getAssets().open("M1_CurrentProg.syx");
        final int available = inputStream.available();
        final byte[] buffer = new byte[64];
        if (inputPort != null) {
            new Thread(new Runnable() {
                public void run() {
                    int total = 0;
                    while (total < available) {
                        int read;
                        try {
                            read = inputStream.read(buffer);
                        } catch (java.io.IOException e) {
                            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error : Bad file", Toast.LENGTH_SHORT).show());
                            break;
                        }
                        if (read > 0) {
                            CurrentProgSender sender = new CurrentProgSender(MainActivity.this, read, buffer);
                            // The 30 ms delay paces the chunks; waiting on the future keeps the
                            // shared buffer from being refilled during a send.
                            ScheduledFuture<?> future = scheduler.schedule(sender, 30, TimeUnit.MILLISECONDS);
                            while (!future.isDone()) {
                                try {
                                    future.get();
                                } catch (java.util.concurrent.ExecutionException | java.lang.InterruptedException ignored) {
                                }
                            }
                            // Only positive reads count toward available; the loop ends once that
                            // many bytes have gone out or a read fails.
                            total += read;
                        }
                    }
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }).start();
        } else {
            inputStream.close();
        }
    }
    /**
     * Same chunked send as sendCurrentProgDump, for the bundled all-patch asset and through
     * PatchAllSender, which posts a toast to the UI thread if a send fails.
     */
    public void sendPatchAllDump() throws IOException {
        InputStream inputStream = getAssets().open("M1_PatchAll.syx");
        final int available = inputStream.available();
        final byte[] buffer = new byte[64];
        if (inputPort != null) {
            new Thread(new Runnable() {
                public void run() {
                    int total = 0;
                    while (total < available) {
                            int read;
                            try {
                                read = inputStream.read(buffer);
                            } catch (java.io.IOException e) {
                                runOnUiThread(() -> Toast.makeText(MainActivity.this, "Error : Bad file", Toast.LENGTH_SHORT).show());
                                break;
                            }
                            if (read > 0) {
                                PatchAllSender sender = new PatchAllSender(MainActivity.this, read, buffer);
                                // Chunks go through the same one-thread scheduler as the other
                                // senders, so only one chunk is ever being sent at a time.
                                ScheduledFuture<?> future = scheduler.schedule(sender, 30, TimeUnit.MILLISECONDS);
                                while (!future.isDone()) {
                                    try {
                                        future.get();
                                    } catch (java.util.concurrent.ExecutionException | java.lang.InterruptedException ignored) {
                                    }
                                }
                                total += read;
                            }
                        }
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                        }
                    }
            }).start();
        } else {
            // Without a port the asset is only closed; no message is shown.
            inputStream.close();
        }
    }

    @Override
    public void onBackPressed() {
        // setupFolderFragment writes default_folder with the same value as rootFolder, so after
        // setup Back asks to exit unless that preference has since been changed.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        String defaultFolder = preferences.getString("default_folder", null);
        // Without storage access no folder is shown, and Back asks to exit as at the root.
        if (rootFolder == null || rootFolder.equals(defaultFolder)) {
            ExitConfirmDialog exitDialog = new ExitConfirmDialog(this);
            // The dialog is not cancelable, so Back or an outside tap will not close it; only its
            // buttons do.
            exitDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            exitDialog.setCancelable(false);
            exitDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the window, view handlers, ads, MIDI manager and update check. The link itself is
     * opened in onStart, which runs after this and needs midiManager and mainHandler from here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // SplashActivity is started over this one, and the setup below continues regardless.
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);

            appContext = this;
            // A view intent with data offers to download a shared patch; the file name comes from
            // the intent's param query parameter.
            if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
                if (getIntent().getData() != null) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(this);
                    alert.setTitle("Shared Sound Patch File");
                    alert.setMessage("Would you like to download the shared patch file?");
                    alert.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            String sharedValue = getIntent().getData().getQueryParameter("param");
                            // The parameter is appended as it is to a fixed base path, and its
                            // last segment becomes the saved file name.
                            downloadSharedFile("http://patches.example/style_patch/syn_dump/" + sharedValue);
                        }
                    });
                    alert.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                        }
                    });
                    alert.show();
                }
            }
            Log.v("MainActivity", "Application CREATED");
            appContext = this;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            defaultFolder = preferences.getString("default_folder", null);
            setContentView(R.layout.content_main);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("");
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            setSupportActionBar(toolbar);
            toolbar.setOverflowIcon(ContextCompat.getDrawable(MainActivity.this, R.drawable.ic_more_24dp));
            // Static references used later by the decline handler.
            movingLayout = findViewById(R.id.moving_layout);
            toolbarView = findViewById(R.id.toolbar);
            // Loaded now so that ExitConfirmDialog can show it when the user leaves.
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.close_ad_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        // Non-cancelable notice whose first button opens a store page through ACTION_VIEW; the
        // second button only closes it.
        AlertDialog.Builder buydialog = new AlertDialog.Builder(this);
        buydialog.setTitle("Free version end notification");
        buydialog.setMessage("The free version of the current music patch app will end on November 15, 2021.\nThe free version is no longer updated. \nPlease download the new paid version.\nThe tone data stored in the current patch app is automatically moved when the paid version is installed.");
        buydialog.setCancelable(false);
        buydialog.setPositiveButton("Download now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("market://details?id=com.example.korgm1engpay"));
                startActivity(intent);
                dialog.cancel();
            }
        });
        buydialog.setNegativeButton("Confirm", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog alert = buydialog.create();
        alert.show();
            movingLayout.findViewById(R.id.decline_move).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.movingLayout.setVisibility(View.GONE);
                            MainActivity.toolbarView.setVisibility(View.VISIBLE);
                        }
                    });

            // Accepting calls paste on the fragment in the container.
            movingLayout.findViewById(R.id.accept_move).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FileBrowserFragment frag = (FileBrowserFragment)
                                    getFragmentManager().findFragmentById(R.id.fragment_container);
                            frag.paste();
                        }
                    });

            new ReceiveDialog(this).setCancelable(true);

            onePatchButton = (ImageButton) findViewById(R.id.onepatch);
            allPatchButton = (ImageButton) findViewById(R.id.allpatch);
            // Shows a confirm dialog naming the shown folder below the library segment; confirming
            // opens SaveOneDumpActivity with the connected device and the current folder.
            onePatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FileBrowserFragment frag = (FileBrowserFragment)
                            getFragmentManager().findFragmentById(R.id.fragment_container);
                    String path = frag.currentPath;
                    // Example: if the match starts at index 20, the substring starts at 25,
                    // skipping the four matched letters and the separator after them.
                    int startpos = path.indexOf("korg");
                    korgPath = path.substring(startpos + 5);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    final View customError = inflater.inflate(R.layout.custom_altdialog, null);

                    Button cancel = (Button) customError.findViewById(R.id.cancel);
                    Button confirm = (Button) customError.findViewById(R.id.confirm);
                    TextView currentpathtv = (TextView) customError.findViewById(R.id.TextView01);
                    currentpathtv.setText(korgPath);
                    builder.setView(customError);
                    builder.setCancelable(false);
                    builder.setView(customError);

                    // show builds, displays and returns the dialog, so the buttons below can
                    // dismiss it.
                    final AlertDialog dialog = builder.show();
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Needs both a connected device and write access; otherwise only a
                            // toast is shown.
                            if (isDeviceConnected() && hasStoragePermission()) {
                                midiDevices = midiManager.getDevices();
                                if (midiDevices.length < 1) {
                                    Toast.makeText(MainActivity.this, "Connect MIDI adapter", Toast.
                                            LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                                // MidiDeviceInfo is Parcelable, so it can travel as an intent
                                // extra.
                                final MidiDeviceInfo deviceInfo = connectedDeviceInfo;
                                if (isDeviceConnected()) {
                                    Intent intent = new Intent(MainActivity.this, SaveOneDumpActivity.class);
                                    intent.putExtra("CONNECTED_DEVICE_INFO_K", deviceInfo);

                                    FileBrowserFragment savef = (FileBrowserFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
                                    String currentF = savef.currentPath;
                                    if (currentF != null) {
                                        intent.putExtra("CURRENT_SHOWN_DIR_FRAG_K", currentF);
                                    }
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "Connect MIDI adapter", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            // Same flow as the one-patch button, with its own layout and SaveDumpActivity as the
            // target.
            allPatchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FileBrowserFragment frag = (FileBrowserFragment)
                            getFragmentManager().findFragmentById(R.id.fragment_container);
                    String path = frag.currentPath;
                    int startpos = path.indexOf("korg");
                    korgPath = path.substring(startpos + 5);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                    View customError = inflater.inflate(R.layout.custom_altdialog2, null);

                    TextView currentpathtv = (TextView) customError.findViewById(R.id.TextView01);
                    currentpathtv.setText(korgPath);

                    Button cancelButton = (Button) customError.findViewById(R.id.cancel2);
                    Button confirmButton = (Button) customError.findViewById(R.id.confirm2);
                    builder.setCancelable(false);
                    builder.setView(customError);
                    final AlertDialog dialog = builder.show();
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    confirmButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (isDeviceConnected() && hasStoragePermission()) {
                                midiDevices = midiManager.getDevices();
                                if (midiDevices.length < 1) {
                                    Toast.makeText(MainActivity.this, "Connect MIDI adapter", Toast.
                                            LENGTH_SHORT).show();
                                    dialog.dismiss();
                                }
                                final MidiDeviceInfo deviceInfo = connectedDeviceInfo;
                                if (isDeviceConnected()) {
                                    Intent intent = new Intent(MainActivity.this, SaveDumpActivity.class);
                                    intent.putExtra("CONNECTED_DEVICE_INFO_K", deviceInfo);

                                    FileBrowserFragment savef = (FileBrowserFragment) getFragmentManager().findFragmentById(R.id.fragment_container);
                                    String currentF = savef.currentPath;
                                    if (currentF != null) {
                                        intent.putExtra("CURRENT_SHOWN_DIR_FRAG_K", currentF);
                                    }
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            } else {
                                Toast.makeText(MainActivity.this, "Connect MIDI adapter", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
            currentFolderText = (TextView) findViewById(R.id.currentFolderShownTV);
            // Main-looper handler for the device callback and the openDevice listener; it must
            // exist before onStart calls connectDevice.
            mainHandler = new Handler(Looper.getMainLooper());
                midiManager = (MidiManager) getSystemService(Context.MIDI_SERVICE);
                // The callbacks run on mainHandler; onDestroy unregisters them.
                midiManager.registerDeviceCallback(this.deviceCallback, mainHandler);
            digitalTypeface = Typeface.createFromAsset(getAssets(), "DS-DIGII.TTF");
            currentFolderText.setTypeface(digitalTypeface);

            // No device is open yet at this point, so this records the disconnected state.
            updateConnectionState();
            appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

            // If the store offers an immediate update, its flow starts with request code 100;
            // onResume restarts a flow that is already in progress.
            appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>(){
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo,
                                    AppUpdateType.IMMEDIATE,
                                    MainActivity.this,
                                    100);
                        } catch (IntentSender.SendIntentException e) {
                            Log.e("AppUpdater", "AppUpdateManager Error", e);
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        /**
         * Filters each received slice by its first byte only: a byte with bit 7 clear, 0xF0 or
         * 0xF7 lets the whole slice into receivedBytes, and anything else drops it.
         */
        class MidiInputReceiver extends MidiReceiver {
            @Override
            public void onSend(byte[] data, int offset,
                               int count, long timestamp) {
                // status[i] holds bit i of the first byte. Example: 0x90 sets status[7] and is
                // neither 0xF0 nor 0xF7, so that slice is dropped; 0x41 has bit 7 clear and is
                // kept.
                boolean[]  status = new boolean[8];
                for(int i=0; i<8; i++) {
                    status[i] = ((data[offset] >> i) & 1) != 0;
                }
                // Keep data bytes and SysEx start/end bytes
                if (status[7] == false || data[offset] == (byte)0xF0 || data[offset] == (byte)0xF7)
                receivedBytes.write(data, offset, count);

            }
        }


        /**
         * Create-folder starts disabled and the market item enabled; onPrepareOptionsMenu then
         * sets both from storage access before the menu shows.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_main, menu);

            MenuItem createNewF = menu.findItem(R.id.action_create_new_folder);
            createNewF.setEnabled(false);
            MenuItem synthkoreamarket = menu.findItem(R.id.synthkoreamarket);
            synthkoreamarket.setEnabled(true);
            return true;
        }

        /**
         * Stops the scheduler, closes the port and device, unregisters the device callback and
         * forgets the saved device, then ends the whole process with killProcess.
         */
        @Override
        protected void onDestroy() {
            super.onDestroy();

            Log.v("MainActivity", "Application DESTROYED");
            // shutdown accepts no new chunks; chunks already scheduled still run.
            scheduler.shutdown();
            if (connectedDevice != null) {
                if (inputPort != null) {
                    try {
                        inputPort.close();
                        connectedDevice.close();
                        connectedDevice = null;
                        inputPort = null;
                        connectedDeviceInfo = null;
                    } catch (IOException ignored) {
                    }
                }
            }

            midiManager.unregisterDeviceCallback(deviceCallback);

            clearSavedDevice();
            // Ends this process, and with it every thread the app started.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        /**
         * Create-folder opens a name dialog for the shown folder. The other items start their own
         * screens, and the market item also passes the shown folder.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.action_create_new_folder) {
                FileBrowserFragment frag = (FileBrowserFragment)
                        getFragmentManager().findFragmentById(R.id.fragment_container);


                // Stays empty when the shown folder is missing; the message then reads Folder
                // location:/ because lastIndexOf gives -1.
                String existingDir = "";
                if (frag.currentPath != null) {
                    File shown = new File(frag.currentPath);
                    if (shown.exists()) existingDir = frag.currentPath;
                }
                final String currentDir = existingDir;
                final String parentPath = existingDir;

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                View view = getLayoutInflater().inflate(R.layout.custom_dialog, null);
                builder.setView(view);

                final EditText folderNameInput = (EditText) view.findViewById(R.id.edit1);
                builder.setTitle("New folder");
                final int startpos = currentDir.lastIndexOf("/");
                // Example: for /a/b/Pads the message shows Folder location:Pads/.
                builder.setMessage("Folder location:" + currentDir.substring(startpos + 1) + "/");

                builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(folderNameInput.getWindowToken(), 0);
                        final String folderName = folderNameInput.getText().toString();
                        // A name that is empty after trimming is ignored, and the dialog closes.
                        if (folderName.trim().getBytes().length <= 0) return;

                        File newDir = new File(parentPath, folderName);
                        // An existing file or folder with the same name is refused.
                        if (newDir.exists()) {
                            Toast.makeText(MainActivity.this, "A folder with the same name exists.\n" +
                                    "Make it different.", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                            return;
                        }
                        // mkdir creates only the last level, so parentPath must already exist.
                        boolean result = newDir.mkdir();
                        if (!result) {
                            Toast.makeText(MainActivity.this, "Folder creation failed!!", Toast.LENGTH_SHORT).show();
                            dialog.dismiss();
                        }


                        // The reload runs after either outcome, keeping the list position around
                        // it.
                        frag.saveListState();
                        frag.loadDirectory(new File(parentPath));
                        frag.restoreListState();
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(folderNameInput.getWindowToken(), 0);
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Forces the keyboard open so the name can be typed at once; both buttons hide it
                // again.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                return true;
            } else {
                if (item.getItemId() == R.id.synthkoreaapp) {
                    Intent intent = new Intent(MainActivity.this, EvvelioApp.class);
                    startActivity(intent);
                    return true;
                } else if (item.getItemId() == R.id.synthkoreahelp) {
                    Intent intent = new Intent(MainActivity.this, synthkoreahelp.class);
                    startActivity(intent);
                    return true;
                } else if (item.getItemId() == R.id.synthkoreamarket) {
                    // The market screen receives the shown folder when there is one.
                    Intent intent = new Intent(MainActivity.this, EvvelioMarket.class);
                    FileBrowserFragment frag = (FileBrowserFragment)
                            getFragmentManager().findFragmentById(R.id.fragment_container);
                    String shownFolder = frag.currentPath;
                    if (shownFolder != null) {
                        intent.putExtra("CURRENT_SHOWN_DIR_FRAG_K", shownFolder);
                    }
                    startActivity(intent);
                    return true;
                } else if (item.getItemId() == R.id.synthkoreaint) {
                    Intent intent = new Intent(MainActivity.this, synthkoreaint.class);
                    startActivity(intent);
                    return true;
                } else if (item.getItemId() == R.id.btconnect) {
                    Intent intent = new Intent(MainActivity.this, BtMidiActivity.class);
                    startActivity(intent);
                    return true;
                }
            }
            return super.onOptionsItemSelected(item);
        }


        /**
         * Clears resumed, so from now on the device callbacks take their background paths.
         */
        @Override
        protected void onPause() {
            super.onPause();
            resumed = false;
            Log.v("MainActivity", "Application PAUSED");
        }

        /**
         * Runs before the menu shows and after each invalidateOptionsMenu; both items follow write
         * access.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            MenuItem createNewF = menu.findItem(R.id.action_create_new_folder);
            createNewF.setEnabled(hasStoragePermission());
            MenuItem synthkoreamarket = menu.findItem(R.id.synthkoreamarket);
            synthkoreamarket.setEnabled(hasStoragePermission());
            return true;
        }
        /**
         * Handles request code 0. A denied permission whose rationale can still be shown closes
         * the screen with a toast. One denied for good gets a dialog that either opens this app's
         * settings page or closes the screen.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 0){
                if (grantResults.length > 0) {
                    for(int i=0; i<grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            // The rationale check is false after the user chose not to be asked
                            // again, which leads to the settings dialog; each such permission gets
                            // its own dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                                Toast.makeText(this, "If you deny permission, you cannot use the app!", Toast.LENGTH_LONG).show();
                                finish();
                            }else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Permission alert");
                                builder.setMessage("Device access is denied. If you clicked [Don't Ask Again], to use the app, you need to manually grant permission to use the \n" + "app in [Settings] on your device.\nIf you can't set it yourself, delete the app and reinstall it.\nHow to set permissions: Application Settings> Permissions> Allow permission ");
                                builder.setPositiveButton( "Setting", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent appDetail = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        // The package: URI selects this app's details page.
                                        appDetail.setData(Uri.parse("package:" + getPackageName()));
                                        appDetail.addCategory(Intent.CATEGORY_DEFAULT);
                                        appDetail.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        appDetail.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        appDetail.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                        startActivity(appDetail);
                                    }
                                });
                                builder.setNeutralButton( "Cancell", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.create().show();
                            }
                        }
                    }
                }
                // The request only pauses this screen, so onStart does not run again: a grant
                // sets up the library here.
                if (!rootCreated) setupFolderFragment();
            }
        }
        /**
         * Sets resumed, then restarts an immediate update flow that was started earlier and is
         * still in progress.
         */
        @Override
        protected void onResume() {
            super.onResume();
            resumed = true;
            Log.v("MainActivity", "Application RESUMED");

            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>(){
                @Override
                public void onSuccess(AppUpdateInfo appUpdateInfo) {
                    if(appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                        try {
                            appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, MainActivity.this, 100);
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        /**
         * Requests permissions and rebuilds the folder fragment if default_folder changed while
         * stopped or none exists yet. Then it drops any open link and reconnects to the remembered
         * device if it is still listed, else the first listed one, else none.
         */
        @Override
        public void onStart() {
            super.onStart();

            Log.v("MainActivity", "Application STARTED");
                requestPermissions();
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                String changedFolder = preferences.getString("default_folder", null);
                // defaultFolder holds the value read in onStop or onCreate; a different value now
                // means the root has moved, so the old fragment is replaced.
                if (defaultFolder != null && !defaultFolder.equals(changedFolder)) {
                    getFragmentManager().beginTransaction().remove(getFragmentManager().
                            findFragmentById(R.id.fragment_container)).commit();
                    setupFolderFragment();
                }
                // setupFolderFragment sets rootCreated only with write access, so this retries on
                // every start until access is granted.
                if (rootCreated == false) {
                    setupFolderFragment();
                }
                // Any open port is closed, so every start reopens the device from scratch.
                if (connectedDevice != null || inputPort != null) {
                    try {
                        if (inputPort != null) inputPort.close();
                        if (connectedDevice != null) connectedDevice.close();
                        inputPort = null;
                        connectedDevice = null;
                        connectedDeviceInfo = null;
                    } catch (IOException ignored) {
                    }
                }
                MidiDeviceInfo bluetoothLEDeviceInfo = null;
                if (lastDeviceInfo != null && isDeviceAvailable(lastDeviceInfo, midiManager)) {
                    bluetoothLEDeviceInfo = lastDeviceInfo;
                }else {
                    bluetoothLEDeviceInfo = null;
                }
                // When nothing is listed, connectDevice(null) clears the saved device and turns
                // the buttons off.
                if (bluetoothLEDeviceInfo != null) {
                    connectDevice(bluetoothLEDeviceInfo);
                } else {
                    bluetoothLEDeviceInfo = findFirstDevice();
                    connectDevice(bluetoothLEDeviceInfo);
                }

        }

        /**
         * Records default_folder so that onStart can tell whether it changed while this screen was
         * stopped.
         */
        @Override
        public void onStop() {
            super.onStop();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            defaultFolder = preferences.getString("default_folder", null);
            Log.v("MainActivity", "Application STOPPED");
        }
    }
