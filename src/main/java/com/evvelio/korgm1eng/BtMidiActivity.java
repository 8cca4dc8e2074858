/*
 * Scans Bluetooth LE for devices advertising the service UUID below and lists each one once in a
 * tappable list. A tap stops the scan and asks MidiManager to open that device. On success the
 * device is kept in a static field, its address is stored in the default shared preferences, and
 * the screen closes. onCreate starts the scan only when Bluetooth is on and finishes at once
 * otherwise. Both connect and onDestroy stop the scan, so scanning never outlives the screen.
 */
package com.evvelio.korgm1eng;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.media.midi.MidiDevice;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Scans Bluetooth LE for MIDI adapters and opens the tapped one, which then stays open as a MIDI
 * device, so MainActivity's device callback connects to it. Its address is kept under
 * "btconnect_chk", which MainActivity clears when the device goes.
 */
public class BtMidiActivity extends AppCompatActivity {
    /**
     * The scan filter built in onCreate passes only advertisements that carry this service UUID.
     */
    static final ParcelUuid MIDI_SERVICE_UUID = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");
    /** Kept open for as long as the app runs: closing it would drop the Bluetooth connection. */
    static MidiDevice openedDevice;
    /**
     * Kept in step with adapter: both are appended together in onScanResult, so entry i here is
     * row i of the list, which the click listener relies on.
     */
    final List<BluetoothDevice> devices = new ArrayList<>();
    ArrayAdapter<String> adapter;
    BluetoothLeScanner scanner;

    /**
     * A device advertises over and over, so the contains() check keeps it to one row. The row
     * falls back to the address, e.g. "00:11:22:33:44:55", when the device reports no name.
     */
    final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (devices.contains(device)) return;
            devices.add(device);
            adapter.add(device.getName() != null ? device.getName() : device.getAddress());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Bluetooth MIDI");
        // Must exist before startScan, because the scan callback adds rows to it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> connect(devices.get(position)));
        setContentView(list);
        BluetoothAdapter bluetooth = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // With no Bluetooth adapter, or with it turned off, the screen finishes before scanner is
        // set, so scanner stays null; onDestroy checks for that.
        if (bluetooth == null || !bluetooth.isEnabled()) {
            Toast.makeText(this, "Turn Bluetooth on.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        scanner = bluetooth.getBluetoothLeScanner();
        scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setServiceUuid(MIDI_SERVICE_UUID).build()),
                new ScanSettings.Builder().build(), scanCallback);
    }

    /**
     * Stops the scan before opening, so no rows are added after the user has chosen. Opening is
     * asynchronous. The Handler on the main looper makes the listener run on the UI thread, where
     * it may show a Toast and call finish. On failure the screen stays open with its list frozen,
     * and another row can be tapped.
     */
    void connect(BluetoothDevice device) {
        scanner.stopScan(scanCallback);
        MidiManager midiManager = (MidiManager) getSystemService(MIDI_SERVICE);
        midiManager.openBluetoothDevice(device, opened -> {
            if (opened == null) {
                Toast.makeText(this, "Midi adapter connection failed", Toast.LENGTH_SHORT).show();
                return;
            }
            // Static, so the open device outlives this activity after finish().
            openedDevice = opened;
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString("btconnect_chk", device.getAddress()).commit();
            finish();
        }, new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // scanner is null when onCreate finished early because Bluetooth was off.
        if (scanner != null) scanner.stopScan(scanCallback);
    }
}
