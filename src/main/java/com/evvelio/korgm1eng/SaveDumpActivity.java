/*
 * Screen that captures MIDI system exclusive dumps from a connected device and saves them as a
 * .syx file. onStart creates a DumpReceiver, whose constructor shows the progress dialog; one
 * second later that dialog calls MainActivity.sendPatchAllDump. onStart then opens the device from
 * the intent and connects the receiver to its first output port. The receiver splits incoming
 * bytes into complete F0 to F7 messages, adds each to receivedChunks and adds its length to
 * receivedCount. Save opens a name dialog that releases the port and device and writes the chunks
 * into the folder from the intent. onStop and onDestroy also release them, and onStop closes the
 * screen.
 */
package com.evvelio.korgm1eng;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SaveDumpActivity extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Replaced with the opened device's own info once openDevice succeeds.
     */
    public MidiDeviceInfo deviceInfo;
    /**
     * A new one is made on each onStart, and the field is set to null whenever the port is
     * released.
     */
    public DumpReceiver receiver;
    public MidiManager midiManager;
    public MidiDevice midiDevice;
    public MidiOutputPort outputPort;
    /**
     * Cleared when the name dialog opens. After that onSend stores nothing more, though a packet
     * starting with F0 still retitles the progress dialog.
     */
    public boolean receiving = true;
    /**
     * Holds the bytes of the message now being received, from its F0 until its F7.
     */
    public ByteArrayOutputStream dumpBuffer;
    /**
     * Completed messages in arrival order. They are added on the UI thread and are the only source
     * written to the file.
     */
    List<byte[]> receivedChunks;
    public static Context instance;
    private View rootView;
    ProgressDialog progressDialog;
    Handler handler;
    MidiDeviceInfo connectedDevice = null;
    public String currentDir;
    /**
     * Total bytes of completed messages only; a message still in progress is not counted.
     */
    int receivedCount = 0;

    public SaveDumpActivity() {
        Executors.newScheduledThreadPool(1);
    }

    /**
     * Same flow as the other storage prompt: Ok repeats request code 99, whose answer
     * onRequestPermissionsResult handles.
     */
    private void showPermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(rootView, "You must allow file writing rights for internal storage.\nDo you want to allow file writing?", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Ok", new View.OnClickListener() {
            public void onClick(View view) {
                androidx.core.app.ActivityCompat.requestPermissions(SaveDumpActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 99);
            }
        });
        snackbar.show();
    }

    /**
     * Held permission means no action. Otherwise the snackbar shows first when the system wants a
     * rationale, or the system dialog opens directly.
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
     * Writes the completed messages in arrival order to currentDir/filename.syx. The name must
     * come without the extension. With no folder it returns before finish(). An existing file is
     * left untouched. A write error asks for a name again and returns false.
     */
    private boolean saveDumpFile(final String filename) {
        // Returning true here lets the caller clear the chunks and finish, so without a folder
        // nothing is written.
        if(currentDir==null)return true;
        File dumpFile = new File(currentDir,(filename + ".syx"));
        // The name dialog already rejects existing names, so this branch is reached only if the
        // file appears after that check. It still finishes the screen and returns true.
        if (dumpFile.exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SaveDumpActivity.this, "There is a file with the same name.", Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            try {
                dumpFile.createNewFile();
                // try-with-resources closes the stream even if a write throws, and the IOException
                // then reaches the catch below.
                try (FileOutputStream fos = new FileOutputStream(dumpFile)) {
                    // The chunks are written back to back with nothing between them, e.g. messages
                    // of 10 and 6 bytes give a 16-byte file.
                    for (byte[] chunk : receivedChunks) {
                        fos.write(chunk);
                    }
                }
                // Drops any partial message left over, since only completed chunks were written.
                dumpBuffer.reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveDumpActivity.this, "Saved normally.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (IOException e) {
                // Runs on the dialog's click thread, so the toast is shown directly. The device is
                // already closed by then, so a retry can only write the chunks already held.
                Toast.makeText(this, "File write error. Please try again.", Toast.LENGTH_SHORT).show();
                showSaveDialog(receivedCount);
                return false;
            }
        }
        finish();
        return true;
    }

    public void showSaveDialog(int receivedCount) {
        // Setting this first stops onSend from adding to the data while a name is typed.
        receiving = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        builder.setView(dialogView);

        final EditText editText1 = dialogView.findViewById(R.id.edit1);
        // Shows the bytes of completed messages, e.g. "Receive completed: 256byte".
        builder.setTitle("Receive completed: " + receivedCount + "byte");

        editText1.setText("");
        editText1.setSelection(0);

        builder.setCancelable(false);
        builder.setMessage("Write the name of the saved file.");
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String dumpFilename = editText1.getText().toString();
                // An empty name reopens a fresh dialog. Spaces and duplicate names are checked
                // only when a folder was given.
                if (dumpFilename.length() == 0) {
                    Toast.makeText(SaveDumpActivity.this, "Write the file name.", Toast.LENGTH_SHORT).show();
                    showSaveDialog(receivedCount);
                    return;
                }
                if (currentDir != null) {
                    if (dumpFilename.indexOf(" ") != -1) {
                        Toast.makeText(SaveDumpActivity.this, "There is a space in the file name!!\nRemove spaces from the file name.", Toast.LENGTH_LONG).show();
                        showSaveDialog(receivedCount);
                        return;
                    }
                    // The extension is added here only for the existence check; saveDumpFile is
                    // passed the raw field text and adds ".syx" itself.
                    dumpFilename = dumpFilename + ".syx";
                    if (new File(currentDir, (dumpFilename)).exists()) {
                        Toast.makeText(SaveDumpActivity.this, "There is a file with the same name.\nPlease enter again.", Toast.LENGTH_SHORT).show();
                        showSaveDialog(receivedCount);
                        return;
                    }
                }
                // Disconnects the receiver and closes port and device before writing. If a close
                // throws, the port and device fields keep their references.
                if( midiDevice != null) {
                    if (outputPort != null) {
                        if(receiver != null) {outputPort.onDisconnect(receiver);}
                        receiver = null;
                        try {
                            outputPort.close();
                            midiDevice.close();
                            midiDevice = null;
                            outputPort = null;
                        } catch (IOException e) {
                        }
                    }
                }
                // Hides the keyboard that showSaveDialog forced open.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
                // Must run before receivedChunks is cleared, because the file is written from that
                // list. After a write error they are kept for the next try.
                if (!saveDumpFile(editText1.getText().toString())) return;
                // Reached only after a successful write, or when no folder was given.
                receivedChunks.clear();
                SaveDumpActivity.this.receivedCount = 0;
                finish();
            }
        });

        // Cancel discards every received message and the partial buffer and closes the screen
        // without writing.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if( midiDevice != null) {
                    if (outputPort != null) {
                        if(receiver != null) {outputPort.onDisconnect(receiver);}
                        receiver = null;
                        try {
                            outputPort.close();
                            midiDevice.close();
                            outputPort = null;
                            midiDevice = null;
                        } catch (IOException e) {
                        }
                    }
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText1.getWindowToken(), 0);
                receivedChunks.clear();
                SaveDumpActivity.this.receivedCount = 0;
                dumpBuffer.reset();
                dialog.dismiss();
                finish();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // Forces the keyboard open for the name field; both buttons hide it again.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }


    /**
     * True only for MEDIA_MOUNTED; a read-only mount gives false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each call makes a new ProgressDialog in the field that the receiver retitles. Each call also
     * schedules another sendPatchAllDump, so pressing Save with nothing received shows the dialog
     * again and repeats that call.
     */
    public void showReceiveDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Request to receive dump.");
        progressDialog.setMessage("The all sound patch of the instrument is automatically received on the smartphone.\nWhen you finish receiving, click [Save]. \n If the pop-up window is currently stopped, click [Cancel] and start again. ");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Needs at least one completed message; bytes of a message still in progress do
                // not count.
                if(receivedCount > 0){
                    showSaveDialog(receivedCount);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getBaseContext(), "No sound patch received." , Toast.LENGTH_SHORT).show();
                    showReceiveDialog();
                }
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(getBaseContext(), "Canceled." , Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                finish();
            }
        });

        progressDialog.show();
        // This local Handler posts to the current thread's looper and is separate from the handler
        // field.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Calls sendPatchAllDump one second after the dialog shows.
                // MainActivity.appContext must hold a MainActivity, and an IOException is only
                // printed.
                try {
                    ((MainActivity)MainActivity.appContext).sendPatchAllDump();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * A null deviceInfo does nothing, so the progress dialog stays up with nothing connected.
     */
    public void openMidiDevice(MidiDeviceInfo deviceInfo) {
        if (deviceInfo != null) {
            boolean found_output_port = false;
            int port_num = 0;
            // Takes the first port of output type, e.g. ports input 0, output 0 and output 1 give
            // output 0.
            for ( MidiDeviceInfo.PortInfo p : deviceInfo.getPorts()) {
                if ( p.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT ) {
                    found_output_port = true;
                    port_num = p.getPortNumber();
                    break;
                }
            }
            // Without an output port there is nothing to read from, so a toast is shown and the
            // screen closes.
            if ( found_output_port == false ) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), "MIDI output not set", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
                return;
            }
            final int outputPortNumber = port_num;
            // The open result is delivered through handler, which runs on the main looper, so the
            // fields below are set on the UI thread.
            midiManager.openDevice(
                    deviceInfo,
                    new MidiManager.OnDeviceOpenedListener() {
                        @Override
                        public void onDeviceOpened(
                                MidiDevice device) {
                            if (device == null) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Midi adapter connection failed", Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                });
                            } else if (isDestroyed()) {
                                // Opened after this screen was released: close it again.
                                try { device.close(); } catch (IOException e) {}
                            } else {
                                SaveDumpActivity.this.deviceInfo = device.getInfo();
                                SaveDumpActivity.this.midiDevice = device;
                                SaveDumpActivity.this.outputPort = device.openOutputPort(outputPortNumber);
                                // openOutputPort gives null when the port cannot be opened. The
                                // release paths need a port, so the device is closed here.
                                if (SaveDumpActivity.this.outputPort == null) {
                                    try { device.close(); } catch (IOException e) {}
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "Midi adapter connection failed", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    });
                                } else {
                                    // From here on, the device's outgoing bytes reach
                                    // DumpReceiver.onSend.
                                    SaveDumpActivity.this.outputPort.onConnect(SaveDumpActivity.this.receiver);
                                }
                            }
                        }
                    },
                    handler
            );
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runs full screen and keeps the display awake during a dump.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Main-looper handler that delivers the MIDI open callback.
        handler = new Handler(Looper.getMainLooper());
        // Made once per instance, before onStart creates the receiver that writes into them.
        receivedChunks = new ArrayList<>();
        dumpBuffer = new ByteArrayOutputStream();
        setTitle("All Patch (Bulk Dump)");
        setContentView(R.layout.activity_main2);
        rootView = findViewById(android.R.id.content);
    }

    /**
     * Releases the receiver, port and device before the base class teardown. instance is cleared
     * only if it still points at this screen.
     */
    @Override
    public void onDestroy()
    {
        if( midiDevice != null) {
            if (outputPort != null) {
                if(receiver != null) {outputPort.onDisconnect(receiver);}
                receiver = null;
                try {
                    outputPort.close();
                    midiDevice.close();
                    outputPort = null;
                    midiDevice = null;
                } catch (IOException e) {
                }
            }
        }
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 99 is handled. A refusal or an empty result closes the screen.
        switch (requestCode) {
            case 99:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                } else {
                    Toast.makeText(this, "To use, you need to allow SD card storage permission.", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Order matters. The receiver must exist before openMidiDevice connects it, and its
     * constructor sets progressDialog before any bytes can arrive. midiManager must also be set
     * before the device is opened.
     */
    @Override
    public void onStart() {
        super.onStart();

        receiver = new DumpReceiver();
        midiManager = (MidiManager) getSystemService(MIDI_SERVICE);

        Intent intent = getIntent();
        connectedDevice = intent.getParcelableExtra("CONNECTED_DEVICE_INFO_K");
        currentDir = intent.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K");
        openMidiDevice(connectedDevice);
        checkStoragePermission();
        instance=this;
    }

    /**
     * Releases the port and device and finishes, so leaving the screen ends the session instead of
     * pausing it.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(midiDevice != null){
            if(outputPort != null){
                if(receiver != null){
                    outputPort.onDisconnect(receiver);
                }
                receiver = null;

                try {
                    outputPort.close();
                    midiDevice.close();
                    outputPort = null;
                    midiDevice = null;
                } catch (IOException e) {}
            }
        }
        finish();
    }

    /**
     * Collects a MIDI byte stream into complete system exclusive messages. inSysex records whether
     * an F0 has been seen without its closing F7.
     */
    class DumpReceiver extends MidiReceiver {
        public boolean inSysex = false;
        /**
         * Showing the dialog here ties it to the receiver's creation in onStart, which runs on the
         * UI thread.
         */
        DumpReceiver()  {
            showReceiveDialog();
        }
        public void onSend(
                byte[] data,
                int offset,
                int count,
                long timestamp
        ) {
            // In MIDI, -16 is 0xF0 (start of system exclusive) and -9 is 0xF7 (end of system
            // exclusive), as signed bytes.
            if(data[offset] == -16){
                SaveDumpActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run(){
                        progressDialog.setTitle("Receiving files...");
                    }
                });
            }
            if (receiving == false) return;
            // A packet whose first byte is any other status byte is dropped whole, e.g. a 0x90
            // note packet. A packet starting with a data byte continues the current message.
            int statusBit = (data[offset]>>7)&1;
            if(statusBit != 0){
                if(data[offset] != -16 && data[offset] != -9){//탈출
                    return;
                }
            }
            int i = 0;
            byte b = 0;
            boolean isStatus = false;

            for (i = 0; i < count; i++) {
                int position = offset + i;
                b = data[position];
                isStatus = ((b>>7)&1) != 0;

                // Other status bytes inside a packet, such as a 0xF8 clock byte, are skipped and
                // not stored.
                if( isStatus ) {
                    if(b == -16 || b == -9) {
                        isStatus = false;
                    } else {
                        continue;
                    }
                }

                // A closing F7 completes the buffer into one chunk. receivedCount grows at once,
                // while the chunk is added to the list later on the UI thread.
                if (inSysex == true && b == -9) {//종료
                    SaveDumpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setTitle("Dump Receive Complete");
                        }
                    });
                    dumpBuffer.write(data, position, 1);
                    final byte[] chunk = dumpBuffer.toByteArray();
                    SaveDumpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            receivedChunks.add(chunk);
                        }
                    });
                    dumpBuffer.reset();
                    inSysex = false;
                    receivedCount += chunk.length;
                } else if (inSysex == false && b == -16) {//시작
                    inSysex = true;
                    dumpBuffer.reset();
                    dumpBuffer.write(data, position, 1);
                    SaveDumpActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.setTitle("Receiving files...");
                        }
                    });
                } else{
                    // Data bytes go here, along with an F0 met inside a message and an F7 met
                    // outside one; both are stored as ordinary bytes.
                    dumpBuffer.write(data, position, 1);
                }
            } // for end
            // Requests an options menu refresh when the packet began with a data byte or with F0.
            if( ((data[offset]>>7)&1) != 1 || data[offset] == -16) invalidateOptionsMenu();

            // Counts completed bytes plus the partial buffer, e.g. 300 saved and 40 in progress
            // show 340. It is captured here so that the posted update shows this packet's total.
            int totalReceived = receivedCount + dumpBuffer.toByteArray().length;
            SaveDumpActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    progressDialog.setMessage("Currently receives " + totalReceived + " bytes");
                }
            });
        }
    }
}
