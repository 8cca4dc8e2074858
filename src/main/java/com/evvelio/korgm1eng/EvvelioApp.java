/*
 * Reuses the help screen's scrolling text layout with the apps text and appends a button that
 * sends a VIEW intent for a store publisher search.
 */
package com.evvelio.korgm1eng;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

/**
 * The maker's other apps, with a button that opens them in the store as MainActivity's notice does.
 */
public class EvvelioApp extends synthkoreahelp {
    /**
     * Set in the constructor because the superclass onCreate reads textResource when it builds the
     * text view.
     */
    public EvvelioApp() {
        textResource = R.string.apps_text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button store = new Button(this);
        store.setText(R.string.apps_button);
        store.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("market://search?q=pub:evvelio"));
            startActivity(intent);
        });
        // content only exists after super.onCreate has run, so the button is appended below the
        // text here.
        content.addView(store);
    }
}
