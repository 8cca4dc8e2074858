package stubs;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiReceiver;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a Korg M1 behind a MIDI adapter (a device, not rebuilt). It reads the SysEx it is
 * sent: a program parameter dump request (10) is answered with a program dump (40) of its current
 * program, an all-data dump request (0F 00) with an all-data dump (50) of all it holds; a program
 * dump (40) it is sent becomes its current program, an all-data dump (50) replaces all it holds.
 * Replies go out on another thread in packets of at most 64 bytes, as an adapter sends them.
 */
public class M1Synth {
    public final MidiDeviceInfo info;
    public volatile byte[] currentProgram = pattern(164, 5);
    public volatile byte[] allData = pattern(50 * 164, 3);
    final List<MidiReceiver> listeners = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private Thread replyThread;
    private static int nextId = 1;

    public M1Synth(String name, int type) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        // One input port (the app sends to the synth) and one output port (the synth's replies).
        info = new MidiDeviceInfo(type, nextId++, 1, 1, new String[]{"in"}, new String[]{"out"},
                properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN);
    }

    /** Data bytes the synth holds at first: 7-bit values of its own making. */
    private static byte[] pattern(int length, int step) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) data[i] = (byte) ((i * step + 1) & 0x7F);
        return data;
    }

    /** What the app sends to the adapter's input port. */
    synchronized void receive(byte[] data, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            byte b = data[i];
            if (b == (byte) 0xF0) incoming.reset();
            incoming.write(b);
            if (b == (byte) 0xF7) {
                handle(incoming.toByteArray());
                incoming.reset();
            }
        }
    }

    private void handle(byte[] message) {
        if (message.length < 6 || message[0] != (byte) 0xF0 || message[1] != 0x42
                || (message[2] & 0xF0) != 0x30 || message[3] != 0x19) {
            return;
        }
        byte[] data = Arrays.copyOfRange(message, 5, message.length - 1);
        switch (message[4]) {
            case 0x10: reply(message[2], 0x40, currentProgram); break;
            case 0x0F: reply(message[2], 0x50, allData); break;
            case 0x40: currentProgram = data; break;
            case 0x50: allData = data; break;
            default: break;
        }
    }

    /** A Korg M1 SysEx message: header F0 42 3n 19, the function code, the data, F7. */
    public static byte[] dump(byte channelByte, int function, byte[] data) {
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        dump.write(0xF0);
        dump.write(0x42);
        dump.write(channelByte);
        dump.write(0x19);
        dump.write(function);
        dump.write(data, 0, data.length);
        dump.write(0xF7);
        return dump.toByteArray();
    }

    private void reply(byte channelByte, int function, byte[] data) {
        byte[] bytes = dump(channelByte, function, data);
        replyThread = new Thread(() -> {
            for (int sent = 0; sent < bytes.length; sent += 64) {
                for (MidiReceiver receiver : listeners) {
                    try {
                        receiver.send(bytes, sent, Math.min(64, bytes.length - sent));
                    } catch (IOException ignored) {
                    }
                }
            }
        });
        replyThread.start();
    }

    /** Waits until the last reply has gone out. */
    public void awaitReply() throws InterruptedException {
        if (replyThread != null) replyThread.join(10000);
    }
}
