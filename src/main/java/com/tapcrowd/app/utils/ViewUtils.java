package com.tapcrowd.app.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

/**
 * View helpers shared by the screens; "root" is a screen's root view.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A copy of the drawable resource tinted with the colour. */
    public static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** Gives every text view under the group the app's font. */
    public static void applyTheme(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                applyFont((TextView) child);
            } else if (child instanceof ViewGroup) {
                applyTheme((ViewGroup) child);
            }
        }
    }

    /** The app's font (sans-serif), keeping the view's style. */
    public static void applyFont(TextView view) {
        Typeface current = view.getTypeface();
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL));
    }

    /** Sets the text colour of the text view with that id under root. */
    public static void setTextColorById(int id, int color, View root) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Gives the fragment's button (a text view) its icon, label and click listener. */
    public static void setupButton(Fragment fragment, int viewId, int drawableRes, String label, View.OnClickListener listener) {
        TextView button = fragment.getView().findViewById(viewId);
        button.setText(label);
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        button.setOnClickListener(listener);
    }
}
