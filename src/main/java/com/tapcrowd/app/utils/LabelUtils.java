/*
 * Sets a text view's text from a label key looked up in the app's string resources.
 */
package com.tapcrowd.app.utils;

import android.widget.TextView;

import resources.ResourceStrings;

/**
 * Sets labels from their keys.
 */
public final class LabelUtils {

    private LabelUtils() {
    }

    public static void setLabel(TextView view, String key) {
        view.setText(ResourceStrings.getString(key));
    }
}
