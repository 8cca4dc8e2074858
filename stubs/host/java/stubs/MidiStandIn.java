package stubs;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileDescriptor;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Android MIDI service and the adapters plugged into it: Robolectric has no MIDI
 * service, so these shadows give the app's own android.media.midi calls a MidiManager whose devices
 * are the M1Synth stand-ins plugged in here. A device can be plugged in and pulled out while the app
 * runs; the registered callbacks hear of it on their handlers.
 */
public final class MidiStandIn {
    static final List<M1Synth> plugged = new CopyOnWriteArrayList<>();
    static final Map<MidiManager.DeviceCallback, Handler> callbacks = new ConcurrentHashMap<>();
    /** The open input port of each synth: as on Android, an input port takes one client at a time. */
    static final Map<M1Synth, MidiInputPort> openInputs = new ConcurrentHashMap<>();

    private MidiStandIn() {
    }

    /** Makes Context.MIDI_SERVICE answer, with nothing plugged in; call before the app first asks for it. */
    public static void install() {
        plugged.clear();
        callbacks.clear();
        openInputs.clear();
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
                ReflectionHelpers.createNullProxy(IMidiManager.class));
    }

    public static void plugIn(M1Synth synth) {
        plugged.add(synth);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceAdded(synth.info)));
    }

    public static void pullOut(M1Synth synth) {
        plugged.remove(synth);
        callbacks.forEach((callback, handler) -> handler.post(() -> callback.onDeviceRemoved(synth.info)));
    }

    static M1Synth find(MidiDeviceInfo info) {
        for (M1Synth synth : plugged) {
            if (synth.info.getId() == info.getId()) return synth;
        }
        return null;
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            // A null handler throws NullPointerException here, because ConcurrentHashMap takes no
            // null values. Android accepts a null handler and picks the callback thread itself.
            callbacks.put(callback, handler);
        }

        @Implementation
        protected void unregisterDeviceCallback(MidiManager.DeviceCallback callback) {
            callbacks.remove(callback);
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            return plugged.stream().map(synth -> synth.info).toArray(MidiDeviceInfo[]::new);
        }

        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            M1Synth synth = find(info);
            MidiDevice device = synth == null ? null : ReflectionHelpers.callConstructor(MidiDevice.class,
                    ClassParameter.from(MidiDeviceInfo.class, info),
                    ClassParameter.from(android.media.midi.IMidiDeviceServer.class, null),
                    ClassParameter.from(IMidiManager.class, null),
                    ClassParameter.from(android.os.IBinder.class, null),
                    ClassParameter.from(android.os.IBinder.class, null));
            // A null handler throws here when post is called. Android accepts a null handler and
            // calls the listener on a thread of its own choosing.
            handler.post(() -> listener.onDeviceOpened(device));
        }

        /** A Bluetooth LE MIDI adapter becomes a MIDI device with its own synth once opened. */
        @Implementation
        protected void openBluetoothDevice(BluetoothDevice bluetoothDevice, MidiManager.OnDeviceOpenedListener listener,
                                           Handler handler) {
            M1Synth synth = new M1Synth(bluetoothDevice.getName(), MidiDeviceInfo.TYPE_BLUETOOTH);
            plugIn(synth);
            openDevice(synth.info, listener, handler);
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        M1Synth synth;

        @Implementation
        protected void __constructor__(MidiDeviceInfo info, android.media.midi.IMidiDeviceServer server,
                                       IMidiManager midiManager, android.os.IBinder clientToken,
                                       android.os.IBinder deviceToken) {
            ReflectionHelpers.setField(MidiDevice.class, this.realDevice, "mDeviceInfo", info);
            synth = find(info);
        }

        @RealObject
        MidiDevice realDevice;

        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            MidiInputPort port = ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
            // The port number is never checked, so every number shares the synth's single input.
            // On Android each number is its own port, and an out-of-range number gives null.
            if (openInputs.putIfAbsent(synth, port) != null) return null;
            ((ShadowMidiInputPort) Shadow.extract(port)).synth = synth;
            return port;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class,
                    ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
            ((ShadowMidiOutputPort) Shadow.extract(port)).synth = synth;
            return port;
        }

        /**
         * Does nothing, unlike Android, which releases the device's connection on close. Here only
         * closing an input port frees the synth's input for the next client.
         */
        @Implementation
        protected void close() {
        }
    }

    /** The adapter's input port: what the app sends reaches the synth, while it is plugged in. */
    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        M1Synth synth;

        @RealObject
        MidiInputPort realPort;

        @Implementation
        protected void __constructor__(android.media.midi.IMidiDeviceServer server, android.os.IBinder token,
                                       FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) {
            if (synth != null && plugged.contains(synth)) synth.receive(msg, offset, count);
        }

        @Implementation
        protected void close() {
            if (synth != null) openInputs.remove(synth, realPort);
        }
    }

    /** The adapter's output port: the synth's replies reach each receiver the app connects. */
    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        M1Synth synth;

        @Implementation
        protected void __constructor__(android.media.midi.IMidiDeviceServer server, android.os.IBinder token,
                                       FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            synth.listeners.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            synth.listeners.remove(receiver);
        }

        /**
         * Does nothing, unlike Android, which closes the port. Connected receivers stay in the
         * synth's listeners and keep getting its replies.
         */
        @Implementation
        protected void close() {
        }
    }
}
