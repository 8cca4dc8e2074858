/*
 * Builds a full-screen, centred title view in code and posts finish() 1500 ms later on the main
 * looper, so the splash closes itself and the screen beneath it shows again.
 */
package com.evvelio.korgm1eng;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the app's name for a moment over MainActivity, then closes itself.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView splash = new TextView(this);
        splash.setText(R.string.app_name);
        splash.setTextSize(28);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundResource(R.color.colorPrimary);
        splash.setTextColor(0xFFFFFFFF);
        setContentView(splash);
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500);
    }
}
