/*
 * Builds a small bold text label with padding, a rounded background shape that is either filled or
 * outlined in the given colour, and layout params for a row.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.tapcrowd.app.utils.ViewUtils;

/**
 * A session's status tag ("Full", "Registered", ...): its text on a coloured label.
 */
public class StatusLabel extends AppCompatTextView {

    public StatusLabel(Context context, String text, int textColor, int backgroundColor) {
        this(context, text, textColor, backgroundColor, false);
    }

    /**
     * @param outlined draws the label as a frame in the colour, with no fill
     */
    public StatusLabel(Context context, String text, int textColor, int backgroundColor, boolean outlined) {
        super(context);
        setText(text);
        setTextSize(12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(textColor);
        int padding = ViewUtils.dpToPx(6);
        // Vertical padding is a third of the horizontal padding, in pixels: if dpToPx(6) returns
        // 18, top and bottom get 6 each.
        setPadding(padding, padding / 3, padding, padding / 3);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(padding);
        if (outlined) {
            // An outlined label gets only a 1 dp stroke in the background colour, so its inside
            // stays unfilled.
            shape.setStroke(ViewUtils.dpToPx(1), backgroundColor);
        } else {
            shape.setColor(backgroundColor);
        }
        setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A right margin equal to the padding spaces out labels set side by side; these params
        // apply only in a LinearLayout parent.
        params.setMargins(0, 0, padding, 0);
        setLayoutParams(params);
    }
}
