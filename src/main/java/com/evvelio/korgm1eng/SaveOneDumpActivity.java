/*
 * Receives one SysEx dump from a MIDI device and saves it as a .syx file in a folder passed by the
 * calling screen. onStart builds a MidiDumpReceiver, whose constructor shows a progress dialog
 * and, a second later, asks MainActivity to request the current program dump; openMidiDevice then
 * attaches that receiver to the device's first output port. onSend collects bytes in sysexBuffer
 * until F7, posts the finished message into dumpChunks and opens showSaveDialog. That dialog stops
 * intake, checks the name, releases the port and device, and calls saveFile. onStop also releases
 * MIDI and finishes, so leaving the screen ends the capture.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class SaveOneDumpActivity extends AppCompatActivity {

    /**
     * Holds the bytes of the SysEx message still being received; onSend resets it after each F7,
     * and the Save and Cancel paths reset it as well.
     */
    public ByteArrayOutputStream sysexBuffer;
    /**
     * Handler on the main looper, created in onCreate; openMidiDevice passes it so the open
     * callback runs on the UI thread.
     */
    Handler mainHandler;
    /**
     * Complete messages in arrival order; added only from runnables posted to the UI thread, and
     * written out chunk by chunk by saveFile.
     */
    List<byte[]> dumpChunks;
    /**
     * Starts true in the constructor. onSend sets it false once a message is complete, as does
     * showSaveDialog, after which onSend drops every packet.
     */
    public boolean acceptingData;
    /**
     * Target folder from the intent extra; when null, the Save handler skips the space and
     * duplicate checks and saveFile writes nothing.
     */
    public String currentDir;
    private View rootView;

    ProgressDialog progressDialog;

    /**
     * Set to this activity in onStart and cleared in onDestroy only while it still refers to this
     * instance, so a newer screen's value is kept.
     */
    public static Context appContext;

    //-------adapter ---------------
    public MidiManager midiManager;
    public MidiDevice midiDevice;
    public MidiOutputPort outputPort;
    public MidiDumpReceiver dumpReceiver;
    /**
     * Total length of the taken messages; for one 5-byte message F0 … F7 it is 5, which the save
     * dialog shows in its title.
     */
    int receivedBytes = 0;
    public MidiDeviceInfo connectedDeviceInfo;
    MidiDeviceInfo deviceInfo = null;

    /**
     * The snackbar stays until tapped, and its Ok button makes the same request as
     * checkStoragePermission, with code 99 handled in onRequestPermissionsResult.
     */
    private void showPermissionRationale() {
        Snackbar snackbar = Snackbar.make(rootView, " I need to be able to write files to internal storage.\nDo you want to allow file writing?", Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("Ok", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(SaveOneDumpActivity.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        99);
            }
        });
        snackbar.show();
    }
    /**
     * Asks for write access only when it is not yet granted; a denial ends the screen in
     * onRequestPermissionsResult, while a grant changes nothing because receiving was already
     * started in onStart.
     */
    private void checkStoragePermission() {
        isStorageMounted();
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            }
        }
    }

    /**
     * Runs on the UI thread from the Save button. A null currentDir returns before finish(). An
     * existing name only shows a toast, then still finishes without writing. A write error asks
     * for a name again and returns false.
     */
    private boolean saveFile(String tmpFileName) {

        if(currentDir == null) return true;
        // A name such as piano1 becomes piano1.syx inside currentDir.
        String filename = String.format("%s.syx", tmpFileName);
        File dstfile = new File(currentDir, filename);

        if(dstfile.exists()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SaveOneDumpActivity.this, "There is a file with the same name.\nPlease enter again.", Toast.LENGTH_SHORT).show();
                }
            });

        }
        else {
            try {
                dstfile.createNewFile();
                // Each chunk is written in the order it arrived, so the file holds the messages
                // back to back; try-with-resources closes the stream even when a write fails.
                try (FileOutputStream fos = new FileOutputStream(dstfile)) {
                    for(byte[] chunk : dumpChunks) {
                        fos.write(chunk);
                    }
                }
                sysexBuffer.reset();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveOneDumpActivity.this, "Saved normally.", Toast.LENGTH_SHORT).show();

                    }
                });
            } catch (IOException e) {
                // The chunks are still held here, so the dialog shown next can retry the write
                // under a new name, though the Save handler has already released the MIDI port.
                Toast.makeText(this, "File write error. Please try again.", Toast.LENGTH_SHORT).show();
                showSaveDialog(receivedBytes);
                return false;
            }
        }

        finish();
        return true;
    }

    /**
     * Can be re-entered from its own handlers: the clicked AlertDialog button dismisses the
     * current dialog, so each rejected name opens a fresh dialog with the same byte count.
     */
    public void showSaveDialog(int bytecount) {


        // Stops onSend from adding anything while the user names the file.
        acceptingData = false;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_dialog, null);
        builder.setView(view);


        final EditText edit1 = (EditText) view.findViewById(R.id.edit1);

        builder.setTitle("Receive completed: " + bytecount + "byte");

        edit1.setText("");
        edit1.setSelection(0);
        // Not cancelable, so the user must leave through Save or Cancel, and both end the screen
        // once they complete.
        builder.setCancelable(false);

        builder.setMessage("Write the name of the saved file.");

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                String name = edit1.getText().toString();


                // An empty name is rejected before any MIDI release, so the device stays open
                // while the dialog is shown again.
                if(name.length() == 0) {
                    Toast.makeText(SaveOneDumpActivity.this, "Write the file name.", Toast.LENGTH_SHORT).show();

                    showSaveDialog(bytecount);
                    return;
                }

                if(currentDir != null) {
                    if (name.indexOf(" ") != -1) {
                        Toast.makeText(SaveOneDumpActivity.this, "There is a space in the file name!!\nRemove spaces from the file name.", Toast.LENGTH_LONG).show();

                        showSaveDialog(bytecount);
                        return;
                    }

                    String filename = String.format("%s.syx", name);
                    File dstfile = new File(currentDir, filename);

                    // Checking here, before the release, means saveFile's own existing-file branch
                    // is reached only if the file appears in between.
                    if (dstfile.exists()) {
                        Toast.makeText(SaveOneDumpActivity.this, "There is a file with the same name.\nPlease enter again.", Toast.LENGTH_SHORT).show();

                        showSaveDialog(bytecount);
                        return;
                    }
                }


                //닫기
                if(midiDevice != null && outputPort != null) {
                    if(dumpReceiver != null) outputPort.onDisconnect(dumpReceiver);
                    dumpReceiver = null;
                    try {
                        outputPort.close();
                        midiDevice.close();
                        midiDevice = null;
                        outputPort = null;
                    } catch (IOException e) {
                    }
                }

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(edit1.getWindowToken(), 0);
                // saveFile runs after the release, so a write error reopens the dialog with MIDI
                // already closed and no further data arriving.
                if (!saveFile(edit1.getText().toString())) return;

                // Cleared only after saveFile, because saveFile iterates these chunks, and kept
                // after a write error for the next try.
                dumpChunks.clear();
                receivedBytes = 0;
                finish();
            }
        });

        // Cancel discards everything collected, releases MIDI the same way as Save, and ends the
        // screen without writing.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                //닫기
                if(midiDevice != null && outputPort != null) {
                    if(dumpReceiver != null) outputPort.onDisconnect(dumpReceiver);
                    dumpReceiver = null;
                    try {
                        outputPort.close();
                        midiDevice.close();
                        outputPort = null;
                        midiDevice = null;
                    } catch (IOException e) {
                    }
                }

                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edit1.getWindowToken(), 0);
                dumpChunks.clear();
                receivedBytes = 0;
                // Clears the partly received message too, leaving nothing from this capture behind
                // before the screen finishes.
                sysexBuffer.reset();
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * True only for MEDIA_MOUNTED; a read-only or removed medium gives false.
     */
    public boolean isStorageMounted() {

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
    /**
     * acceptingData starts true so the first packets are taken; the other fields are filled in
     * onCreate and onStart.
     */
    public SaveOneDumpActivity() {
        deviceInfo = null;
        acceptingData = true;
        Executors.newScheduledThreadPool(1);
    }


    public void openMidiDevice(MidiDeviceInfo devinfo) {
        // A null info returns without opening anything.
        if(devinfo == null) return;

        final MidiDeviceInfo fdevinfo = devinfo;

        MidiDeviceInfo.PortInfo[] pInfos = fdevinfo.getPorts();
        int portNumber = 0;
        boolean founded = false;
        // Uses the first port of output type, the direction in which the device sends data to the
        // app, which is what a dump needs.
        for (MidiDeviceInfo.PortInfo port : pInfos) {

            if (port.getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                portNumber = port.getPortNumber();
                founded = true;
                break;
            }
        }
        if (!founded) {
            final SaveOneDumpActivity actref = this;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "MIDI output is not set", Toast.LENGTH_SHORT).show();
                    actref.finish();
                }
            });
            return;

        }
        final int fportNumber = portNumber;
        final SaveOneDumpActivity activity = this;
        // Opening is asynchronous; the callback is delivered through mainHandler, so the field
        // writes below happen on the UI thread.
        midiManager.openDevice(devinfo, new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(), "Midi adapter connection failed", Toast.LENGTH_SHORT).show();
                            activity.finish();

                        }
                    });
                    return;
                }
                if (activity.isDestroyed()) {
                    // Opened after this screen was released: close it again.
                    try { device.close(); } catch (IOException e) {}
                    return;
                }
                Bundle properties = device.getInfo().getProperties();
                String deviceName = properties.getString("name");

                connectedDeviceInfo = device.getInfo();

                midiDevice = device;

                outputPort = device.openOutputPort(fportNumber);

                // The release paths need a port, so without one the device is closed here.
                if(outputPort == null) {
                    try { device.close(); } catch (IOException e) {}
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getApplicationContext(), "Midi adapter connection failed", Toast.LENGTH_SHORT).show();
                            activity.finish();

                        }
                    });

                }
                else outputPort.onConnect(dumpReceiver);
            }
        }, mainHandler);
    }

    /**
     * The handler, chunk list and buffer are created here because onStart, which runs next, builds
     * the receiver and opens the device that use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Keeps the display on while waiting for the dump to arrive.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mainHandler = new Handler(Looper.getMainLooper());
        dumpChunks = new ArrayList<>();
        sysexBuffer = new ByteArrayOutputStream();

        this.setTitle("Receive current tone source");

        setContentView(R.layout.activity_main2);
        rootView = findViewById(android.R.id.content);



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    /**
     * Repeats the release done in onStop, for a screen that ends while MIDI is still held.
     */
    @Override
    public void onDestroy() {


        if(midiDevice != null && outputPort != null) {
            if(dumpReceiver != null) outputPort.onDisconnect(dumpReceiver);
            dumpReceiver = null;
            try {
                outputPort.close();
                midiDevice.close();
                outputPort = null;
                midiDevice = null;
            } catch (IOException e) {
            }
        }

        if (appContext == this) appContext = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The Up button only finishes; onStop then releases MIDI.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();




    }


    /**
     * Only code 99, used by both permission requests, is handled; an empty result array counts as
     * a denial and ends the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                } else {
                    Toast.makeText(this, "Need storage access to save sysex dump!", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }
    }
    @Override
    protected void onResume() {


        super.onResume();
    }

    /**
     * Order matters: the receiver must exist before openMidiDevice connects it to the port, and
     * its constructor shows the progress dialog and schedules the dump request. The intent
     * supplies the device info and the target folder.
     */
    @Override
    public void onStart() {
        super.onStart();
        dumpReceiver = new MidiDumpReceiver();

        midiManager = (MidiManager)getSystemService(MIDI_SERVICE);

        Intent intent = getIntent();
        deviceInfo = intent.getParcelableExtra("CONNECTED_DEVICE_INFO_K");
        currentDir = intent.getStringExtra("CURRENT_SHOWN_DIR_FRAG_K");

        openMidiDevice(deviceInfo);

        checkStoragePermission();

        appContext = this;
    }

    /**
     * Releases MIDI and finishes, so a screen that is left cannot resume a capture; a new capture
     * needs a new launch.
     */
    @Override
    public void onStop() {

        super.onStop();

        if(midiDevice != null && outputPort != null) {
            if(dumpReceiver != null) outputPort.onDisconnect(dumpReceiver);
            dumpReceiver = null;
            try {
                outputPort.close();
                midiDevice.close();
                outputPort = null;
                midiDevice = null;
            } catch (IOException e) {
            }
        }
        finish();
    }
    /**
     * Filters incoming MIDI down to SysEx bytes and hands the first complete F0…F7 message to the UI
     * thread.
     */
    class MidiDumpReceiver extends MidiReceiver {

        public int count = 0;




        /**
         * Built in onStart on the UI thread, so new Handler() binds to the main looper and the
         * request runs one second after the progress dialog appears.
         */
        MidiDumpReceiver() {

            progressDialog = new ProgressDialog(SaveOneDumpActivity.this);
            progressDialog.setTitle("Receive current tone");
            progressDialog.setMessage("One tone that sounds from the current instrument is automatically dumped.\nIf the current window persists for a long time, press [Cancel] and check the connection between the MIDI Adapter and synth again.\n\nNote: Only PROG tones can receive one sound.\nCOMBI tones are not allowed.");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Finishing here leads to onStop, which releases the MIDI port and device.
                    Toast.makeText(getBaseContext(), "Canceled.", Toast.LENGTH_SHORT).show();
                    dialogInterface.cancel();
                    finish();
                }
            });
            progressDialog.show();

            // Ask the main activity to request the current program dump from the synth
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Relies on MainActivity's static appContext holding a MainActivity; the
                        // cast fails otherwise.
                        MainActivity mact = (MainActivity)MainActivity.appContext;
                        mact.sendCurrentProgDump();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }, 1000);

        }



        @Override
        public void onSend(byte[] msg, int offset, int count, long timestamp) {


            // The first byte of the packet decides whether the packet is looked at at all.
            byte status = msg[offset];

            if(acceptingData == false) return;

            // Packets starting with any status byte other than F0 or F7 are dropped whole, such as
            // a note-on starting with 0x90; packets starting with a data byte continue a message
            // split across packets.
            if(status != (byte)0xF0) {
                if(status != (byte)0xF7) {
                    if ((status >> 7 & 0x01) != (byte) 0) {

                        return;
                    }
                }
            }

            for (int i = 0; i < count; i++) {

                byte currentByte = msg[i+offset];
                // Inside a packet, data bytes, F0 and F7 are kept and other status bytes are
                // skipped: F0 42 F8 30 F7 yields the 4-byte chunk F0 42 30 F7.
                if((currentByte >>> 7 & 0x01) == 0 || currentByte == (byte)0xF0 || currentByte == (byte)0xF7) {

                    if (currentByte !=  (byte)0xF7) {

                        sysexBuffer.write(msg, i + offset, 1);
                    }
                    else {

                        sysexBuffer.write(msg, i + offset, 1);

                        byte[] chunk = sysexBuffer.toByteArray();

                        // Both runnables are queued in order, so the chunk is in dumpChunks before
                        // showSaveDialog runs and reads receivedBytes.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dumpChunks.add(chunk);
                            }
                        });
                        receivedBytes += chunk.length;
                        sysexBuffer.reset();
                        // One message is taken: what follows, here or in later packets, is not.
                        acceptingData = false;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog.dismiss();
                                showSaveDialog(receivedBytes);
                            }
                        });
                        // Bytes after F7 in this packet are not kept.
                        break;
                    }


                }
            }

            // Refreshes the options menu for packets beginning with a data byte or F0.
            if((status >> 7 & 1) != 1 || status == (byte) 0xF0) invalidateOptionsMenu();

        }
    }
}
