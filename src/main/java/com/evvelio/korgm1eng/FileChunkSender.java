/*
 * Sends the first count bytes of data to the activity's inputPort when sendDumpFile's scheduler
 * runs it. With no port, or when send throws, the chunk is dropped without a message.
 */
package com.evvelio.korgm1eng;

import android.media.midi.MidiInputPort;

import java.io.IOException;

class FileChunkSender implements Runnable {
    final MainActivity mainActivity;
    final byte[] data;
    int count;

    public FileChunkSender(MainActivity master,
                           final int read, final byte[] buffer) {
        mainActivity = master;
        data = buffer;
        count = read;
    }

    @Override
    public void run() {
        MidiInputPort port = mainActivity.inputPort;
        if (port != null) {
            try {
                port.send(data, 0, count);
            } catch (IOException e2) {
            }
        }
    }

}
