/*
 * Preference that stores its value as an int rather than as text. Typed text is parsed on save,
 * reads turn the stored int back into text, and the summary shows the stored number under the
 * configured summary.
 */
package com.evvelio.korgm1eng;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context) {
        super(context);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Text that does not parse as an int, such as "", "12a" or a number beyond the int range,
     * shows a toast and is stored as -1.
     */
    @Override
    protected boolean persistString(String value) {
        int number = -1;
        try {
            number = Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Toast.makeText(getContext(), "Invalid number entered.", Toast.LENGTH_SHORT).show();
            number = -1;
        }
        return persistInt(number);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return String.valueOf(getPersistedInt(-1));
    }

    @Override
    public CharSequence getSummary() {
        String summary = super.getSummary().toString();
        int value = getPersistedInt(-1);
        return summary + "\n\n" + value;
    }
}
