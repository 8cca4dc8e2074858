/*
 * Shows a .syx file as hex text. onStart takes the path from the intent, sets the title and the
 * size line, and, once write-storage permission is held, starts a loader thread. That thread reads
 * the file in 8192-byte blocks through readBuffer, turns each block into "XX " text with appendHex
 * and posts the result to hexView. fileLoaded and loaderThread keep a later onStart from reading
 * again. The screen is kept on while loading, and each exit from the read clears that flag.
 */
package com.evvelio.korgm1eng;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ShowSyxFileAsHex extends AppCompatActivity {

    TextView hexView;
    TextView sizeView;
    String filePath;
    Thread loaderThread;
    /**
     * Shared by loader threads; the guard in onStart lets only one live loader use it.
     */
    final byte[] readBuffer = new byte[8192];
    boolean fileLoaded = false;
    Typeface italicTypeface;
    Typeface mediumTypeface;
    /**
     * Upper-case digits indexed by nibble value.
     */
    protected final static char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();


    private boolean hasPermission() {

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            return true;
        }
        return false;
    }

    /**
     * Appends three characters per byte, two upper-case hex digits and a space, and returns the
     * count added; a len larger than data appends nothing and returns -1. Example: 0xF0 gives v
     * 240, 240>>>4 = 15 for 'F' and 240 & 0x0F = 0 for '0', so "F0 ".
     */
    public static int appendHex(StringBuilder builder, byte[] data, int len) {
        if( len > data.length ) {
            return -1;
        }

        int v;
        for ( int i = 0; i < len; i++ ) {
            // Masking turns negative bytes into 0..255, so v>>>4 stays within 0..15 and indexes
            // HEX_CHARS.
            v = data[i] & 0xFF;

            builder.append(HEX_CHARS[v >>> 4]);
            builder.append(HEX_CHARS[v & 0x0F]);
            builder.append(' ');
        }

        return len*3;
    }
    /**
     * Both branches make the same request with code 99; no rationale is shown.
     */
    private void requestPermission() {

        isStorageMounted();
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 99);
            }
        }
    }




    public boolean isStorageMounted() {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_dump);
        // Fonts come from the app's assets: italic for the size line, medium for the hex text.
        italicTypeface = Typeface.createFromAsset(getAssets(),"Roboto-Italic.ttf");
        mediumTypeface = Typeface.createFromAsset(getAssets(),"Roboto-Medium.ttf");
        sizeView = (TextView)findViewById(R.id.textView3);
        sizeView.setTypeface(italicTypeface);
        sizeView.setText("Bytes: 0");

        hexView = (TextView)findViewById(R.id.textView2);
        hexView.setTypeface(mediumTypeface);

        // Lets long dumps scroll inside the TextView.
        hexView.setMovementMethod(new ScrollingMovementMethod());
        hexView.setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_show_syx_file, menu);


        return true;
    }

    /**
     * Returning true keeps the menu shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);


        return true;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 99: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // onStart returned before loading, and the permission dialog does not stop
                    // this screen: starting it again loads the file.
                    recreate();

                } else {
                    Toast.makeText(this, "Storage access required to show file.", Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // A later onStart reads nothing once the file is loaded, nor while an earlier loader is
        // still reading.
        if(fileLoaded == true || (loaderThread != null && loaderThread.isAlive())) return;


        Intent intent = getIntent();
        filePath = intent.getStringExtra("FILE_TO_SHOW_K");

        File filesyx = new File(filePath);
        setTitle(filesyx.getName());

        // The size is read before any permission check; File.length gives 0 for a missing file.
        sizeView.setText("Bytes: " + Integer.toString((int)filesyx.length()));

        requestPermission();
        // Without permission, loading begins once onRequestPermissionsResult has recreated the
        // screen after a grant.
        if(hasPermission() == false) return;

        loaderThread = new Thread(new Runnable() {
            @Override
            public void run() {

                File filesyx = new File(filePath);
                // Capacity matches three characters per byte, so a 100-byte file reserves 300.
                StringBuilder sbuilder = new StringBuilder( (int)filesyx.length()*3 );


                if(fileLoaded == false && filesyx.exists()) {


                    FileInputStream is;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    });
                    try {
                        is = new FileInputStream(filesyx);
                        int filesize = (int)filesyx.length();
                        int count;
                        int offset = 0;
                        // Reads until the byte total reaches the length taken before the loop;
                        // each read returns at most 8192 bytes, for example 8192, 8192 and 3616
                        // for a 20000-byte file.
                        while(offset < filesize) {

                            // Checked before each block, so a closing screen stops the read,
                            // closes the stream and drops the keep-on flag.
                            if(isFinishing() || isDestroyed()) {
                                is.close();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                                    }
                                });
                                return;
                            }


                            count = is.read(readBuffer);
                            offset += count;
                            appendHex(sbuilder, readBuffer, count);

                        }
                        is.close();
                        // Set before the text is posted, so any later onStart skips loading.
                        fileLoaded = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                hexView.setText(sbuilder);

                            }
                        });
                    }
                    catch (IOException e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                hexView.setText("Error: Unable to open file");
                            }
                        });
                        return;
                    }
                    catch (Throwable e) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {


                                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                            }
                        });
                        throw e;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        }
                    });

                }
                else {
                    // A missing file only shows the error text; fileLoaded stays false.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hexView.setText("Error: Unable to open file");
                        }
                    });
                }

            }
        });

        loaderThread.start();
    }



    @Override
    public void onStop() {

        super.onStop();
    }
}
