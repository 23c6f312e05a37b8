/*
 * Builds a horizontal row in code: a 24 dp icon, a label that takes the leftover width, and a 22
 * dp high badge that stays GONE. The agenda style uses 16 dp padding and 15 sp text, and the other
 * style uses 12 dp padding and 16 sp text. Colours come from ResourceStrings.
 */
package com.tapcrowd.app.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tapcrowd.app.utils.ViewUtils;

import resources.ResourceStrings;

/**
 * A row of a detail screen: an icon, a label and a badge (hidden until it has a count).
 */
public class Cell extends LinearLayout {

    /**
     * These fields are public so that ViewUtils can change the badge text, its visibility and the
     * label's line limit after the cell is built.
     */
    public final ImageView iconView;
    /** The row's text; {@link #titleView} is the same view. */
    public final TextView label;
    public final TextView titleView;
    public final TextView badgeView;

    public Cell(Context context, CharSequence text, Drawable icon, boolean agendaStyle) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = ViewUtils.dpToPx(agendaStyle ? 16 : 12);
        setPadding(padding, padding, padding, padding);
        iconView = new ImageView(context);
        iconView.setImageDrawable(icon);
        int size = ViewUtils.dpToPx(24);
        addView(iconView, new LayoutParams(size, size));
        label = new TextView(context);
        // Both names point to one TextView, so a change through either one shows in the other.
        titleView = label;
        label.setText(text);
        label.setTextColor(ResourceStrings.getColor("textcolor"));
        label.setTextSize(agendaStyle ? 15 : 16);
        label.setPadding(ViewUtils.dpToPx(12), 0, ViewUtils.dpToPx(12), 0);
        ViewUtils.applyFont(label);
        // A width of 0 with weight 1 lets the label take all the space left by the icon and badge,
        // which keeps the badge at the end.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        badgeView = new TextView(context);
        badgeView.setTextColor(ResourceStrings.getColor("white"));
        badgeView.setGravity(Gravity.CENTER);
        // The minimum width of 22 dp equals the height, and the 11 dp radius is half of it, so a
        // one-digit count shows as a circle and longer counts as a pill.
        badgeView.setMinWidth(ViewUtils.dpToPx(22));
        GradientDrawable badge = new GradientDrawable();
        badge.setCornerRadius(ViewUtils.dpToPx(11));
        badge.setColor(ResourceStrings.getColor("badgeColor"));
        badgeView.setBackground(badge);
        // GONE means the badge takes no space until a count makes it visible.
        badgeView.setVisibility(View.GONE);
        addView(badgeView, new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(22)));
    }
}
