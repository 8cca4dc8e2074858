/*
 * Shows the help screen's layout with the intro text in place of the help text.
 */
package com.evvelio.korgm1eng;

/**
 * Introduction screen: what the app is for.
 */
public class synthkoreaint extends synthkoreahelp {
    public synthkoreaint() {
        textResource = R.string.intro_text;
    }
}
