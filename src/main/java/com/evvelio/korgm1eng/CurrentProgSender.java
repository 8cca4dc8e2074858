/*
 * Sends one chunk for sendCurrentProgDump, which schedules one of these per chunk and waits for it
 * to finish. The chunk is the first count bytes of data, written to the activity's inputPort when
 * the scheduler runs it. A missing port or a failed send posts a toast to the UI thread.
 */
package com.evvelio.korgm1eng;

import android.media.midi.MidiInputPort;
import android.widget.Toast;

import java.io.IOException;

class CurrentProgSender implements Runnable {
    final MainActivity mainActivity;
    final byte[] data;
    int count;

    public CurrentProgSender(MainActivity master,
                             final int read, final byte[] buffer) {
        mainActivity = master;
        data = buffer;
        count = read;
    }

    @Override
    public void run() {
        // The port is read at run time, so a device removed after the chunk was scheduled shows up
        // here as null.
        MidiInputPort port = mainActivity.inputPort;
        if (port != null) {
            try {
                port.send(data, 0, count);
            } catch (IOException e2) {
                mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity,
                        "Dump load failed!!",
                        Toast.LENGTH_SHORT).show());
            }

        } else {
            // Runs on the scheduler's thread: the toast is shown on the UI thread.
            mainActivity.runOnUiThread(() -> Toast.makeText(mainActivity,
                    "Dump load failed!!",
                    Toast.LENGTH_SHORT).show());
        }
    }

}
