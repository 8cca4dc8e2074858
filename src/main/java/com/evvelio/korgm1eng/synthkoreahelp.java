/*
 * Puts the string resource named by textResource into a padded vertical LinearLayout inside a
 * ScrollView. Subclasses change textResource in their constructors and may append views to content
 * after super.onCreate returns.
 */
package com.evvelio.korgm1eng;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Help screen: how to use the app. The intro and apps screens show their own text the same way.
 */
public class synthkoreahelp extends AppCompatActivity {
    /**
     * Read once in onCreate, so a subclass must change it before then, which its constructor does.
     */
    protected int textResource = R.string.help_text;
    /**
     * Null until onCreate runs; subclasses add their extra views here after calling
     * super.onCreate.
     */
    protected LinearLayout content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(32, 32, 32, 32);
        TextView text = new TextView(this);
        text.setText(textResource);
        text.setTextSize(18);
        content.addView(text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }
}
