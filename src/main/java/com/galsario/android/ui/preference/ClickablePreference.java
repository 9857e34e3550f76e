/*
 * Declares a Preference subclass that adds no behaviour of its own. Each of its four constructors
 * passes its arguments straight to the matching androidx Preference constructor, so it can be
 * inflated from XML or built in code.
 */
package com.galsario.android.ui.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class ClickablePreference extends Preference {

    public ClickablePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ClickablePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ClickablePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClickablePreference(Context context) {
        super(context);
    }
}
