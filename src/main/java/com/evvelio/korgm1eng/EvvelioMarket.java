/*
 * Fetches the server folder's listing on a background thread, keeps the lines ending in .syx, and
 * shows them in a list. Tapping a row downloads that file on another thread into the folder passed
 * in the intent, while a progress dialog shows the bytes. Both threads report back through
 * runOnUiThread, because the adapter, dialog dismissal and Toasts belong to the main thread. The
 * same name string serves as the URL suffix and as the local file name.
 */
package com.evvelio.korgm1eng;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the .syx files that the patch server offers (its folder answers one file name a line) and
 * downloads the tapped one into the folder shown in the file browser.
 */
public class EvvelioMarket extends AppCompatActivity {
    static final String PATCH_FOLDER_URL = "http://patches.example/style_patch/syn_dump/";
    ArrayAdapter<String> adapter;
    ProgressDialog progressDialog;
    /**
     * Taken from the intent extra "CURRENT_SHOWN_DIR_FRAG_K", the folder the file browser was
     * showing when this screen was started.
     */
    String currentDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Patch market");
        currentDir = getIntent().getStringExtra("CURRENT_SHOWN_DIR_FRAG_K");
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> download(adapter.getItem(position)));
        setContentView(list);
        // Network I/O is kept off the main thread, where Android refuses it.
        new Thread(this::loadList).start();
    }

    /**
     * Trims each line and matches the suffix case-insensitively: " Brass.SYX " is kept as
     * "Brass.SYX", and "readme.txt" is dropped. Names are gathered first and added in one
     * UI-thread call, so the adapter is only touched on the main thread.
     */
    void loadList() {
        List<String> names = new ArrayList<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(PATCH_FOLDER_URL).openConnection();
            connection.setConnectTimeout(5000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().toLowerCase().endsWith(".syx")) names.add(line.trim());
            }
            reader.close();
            runOnUiThread(() -> adapter.addAll(names));
        } catch (IOException e) {
            Log.e("EvvelioMarket", e.toString());
            runOnUiThread(() -> Toast.makeText(this, "The patch server cannot be reached.", Toast.LENGTH_SHORT).show());
        }
    }

    /**
     * The dialog can't be cancelled, so the list can't be tapped again until this download ends
     * and the UI-thread block dismisses it.
     */
    void download(String name) {
        progressDialog = new ProgressDialog(this);
        // Shows progress as received and total bytes, e.g. "512/2048 bytes".
        progressDialog.setProgressNumberFormat("%1d/%2d bytes");
        progressDialog.setMessage("The file is being downloaded.");
        progressDialog.setTitle("Patch download");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(() -> {
            String result = "Saved";
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(PATCH_FOLDER_URL + name).openConnection();
                connection.setConnectTimeout(5000);
                // getContentLength() gives -1 when the server sends no length, and that value
                // becomes the bar's maximum.
                progressDialog.setMax(connection.getContentLength());
                InputStream is = connection.getInputStream();
                FileOutputStream fos = new FileOutputStream(new File(currentDir, name));
                byte[] buffer = new byte[1024];
                int read;
                // read() returns -1 at the end of the stream. Only the bytes actually read are
                // written, so a 2500-byte file arrives as 1024, 1024 and 452.
                while ((read = is.read(buffer)) > -1) {
                    fos.write(buffer, 0, read);
                    progressDialog.incrementProgressBy(read);
                }
                is.close();
                fos.close();
            } catch (IOException e) {
                Log.e("EvvelioMarket", e.toString());
                // Any failure in connecting, reading or writing replaces the message, and the
                // dialog is still dismissed below.
                result = "Download failed!!";
            }
            // Copied into a final local so the lambda can capture it, since result is reassigned.
            final String message = result;
            runOnUiThread(() -> {
                progressDialog.dismiss();
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            });
        }).start();
    }
}
