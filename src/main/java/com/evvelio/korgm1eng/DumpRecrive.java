/*
 * Screen that shows one receive button and, when it is tapped, starts SaveDumpActivity with the
 * MIDI device info and folder path that this screen was itself started with. Each onStart reads
 * those two values from the launching intent and checks the storage write permission. Depending on
 * the system, it either asks for the permission directly or first shows a snackbar. If the
 * permission is refused, a toast is shown and the screen closes.
 */
package com.evvelio.korgm1eng;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDeviceInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class DumpRecrive extends androidx.appcompat.app.AppCompatActivity {
    MidiDeviceInfo connectedDevice = null;
    String currentDirK;
    public static Context instance;
    private View rootView;


    /**
     * The snackbar stays until tapped. Its Ok action repeats the permission request with code 99,
     * so the answer arrives in onRequestPermissionsResult like a direct request.
     */
    private void showPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, "Storage access needed to continue...\nTry to access files again?", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Ok", new View.OnClickListener() {
            public void onClick(View view) {
                androidx.core.app.ActivityCompat.requestPermissions(DumpRecrive.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 99);
            }
        });
        snackbar.show();
    }

    /**
     * Does nothing once the permission is held. Otherwise, when the system reports that a
     * rationale should be shown (the user declined before), the snackbar asks first; if not, the
     * system dialog opens at once.
     */
    private void checkStoragePermission() {
        isExternalStorageMounted();
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionSnackbar();
            } else {
                androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 99);
            }
        }
    }

    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount reports a different state and gives
     * false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main2);
        // The snackbar that asks for storage access is shown on the content view.
        rootView = findViewById(android.R.id.content);
        Button receiveButton = findViewById(R.id.patch_receive);
        // connectedDevice is forwarded as is, so it is null when the launching intent carried no
        // device.
        receiveButton.setOnClickListener(v -> {
            Intent dumpActivityIntent = new Intent(DumpRecrive.this, SaveDumpActivity.class);
            dumpActivityIntent.putExtra("CONNECTED_DEVICE_INFO_K", connectedDevice);
            // The folder this screen was started with. A null path is not passed on, so
            // SaveDumpActivity gets no folder and writes no file.
            if (currentDirK != null) {
                dumpActivityIntent.putExtra("CURRENT_SHOWN_DIR_FRAG_K", currentDirK);
            }

            startActivity(dumpActivityIntent);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) instance = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 99 is handled. An empty grantResults array, as when the request is
        // interrupted, counts as a refusal and closes the screen.
        switch (requestCode) {
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    Toast.makeText(this, "Need storage access to save sysex dump!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = getIntent();
        // Both values are re-read on every start and are null when the launching intent lacks
        // them.
        connectedDevice = intent.getParcelableExtra("CONNECTED_DEVICE_INFO_K");
        currentDirK = intent.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K");
        checkStoragePermission();
        // Static reference to this activity, set on every start and cleared when it is destroyed.
        instance=this;
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
