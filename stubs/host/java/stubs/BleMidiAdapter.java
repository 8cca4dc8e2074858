package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE MIDI adapter with an M1 behind it: it turns Robolectric's Bluetooth
 * adapter on and advertises itself to LE scans with its name and the MIDI service. Opened with
 * MidiManager.openBluetoothDevice, MidiStandIn makes it a MIDI device with its own M1Synth.
 */
public final class BleMidiAdapter {
    static final UUID MIDI_SERVICE = UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    private BleMidiAdapter() {
    }

    public static BluetoothDevice advertise(Context context, String name, String address) {
        BluetoothAdapter bluetooth = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanRecord record = ScanRecord.parseFromBytes(advertisement(name));
        shadowOf(bluetooth.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()));
        return device;
    }

    /** Advertising data: flags, the complete 128-bit service list, the complete local name. */
    static byte[] advertisement(String name) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(2);
        data.write(0x01);
        data.write(0x06);
        data.write(17);
        data.write(0x07);
        long[] halves = {MIDI_SERVICE.getLeastSignificantBits(), MIDI_SERVICE.getMostSignificantBits()};
        for (long half : halves) {
            for (int i = 0; i < 8; i++) data.write((int) (half >>> (8 * i)));
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        data.write(nameBytes.length + 1);
        data.write(0x09);
        data.write(nameBytes, 0, nameBytes.length);
        return data.toByteArray();
    }
}
