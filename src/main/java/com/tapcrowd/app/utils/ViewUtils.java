package com.tapcrowd.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.aventri.test18381.R;
import com.tapcrowd.app.views.Cell;

import java.util.List;

import database.Database;
import resources.ResourceStrings;

/**
 * View helpers shared by the screens; "root" is a screen's root view.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** A copy of the drawable resource tinted with the colour. */
    public static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        // The drawable is mutated before tinting, so the tint stays on this copy. Other drawables
        // loaded from the same resource share their state and would otherwise change too.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** Gives every text view under the group the app's font. */
    public static void applyTheme(ViewGroup group) {
        // Text views are found at any depth. Anything that extends TextView, such as a button,
        // gets the font too.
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
        // The style (bold, italic) is kept. A view without a typeface gets NORMAL.
        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, current != null ? current.getStyle() : Typeface.NORMAL));
    }

    /** Sets the text colour of the text view with that id under root. */
    public static void setTextColorById(int id, int color, View root) {
        ((TextView) root.findViewById(id)).setTextColor(color);
    }

    /**
     * This uses the system display metrics rather than a context. At density 1.5, 12 dp becomes 18
     * px, and 1 dp rounds up to 2 px.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** The content container of a detail screen's root (R.id.container), where its rows go. */
    private static LinearLayout container(View root) {
        // Root must contain R.id.container. Every row, group and header added here goes into it.
        return root.findViewById(R.id.container);
    }

    private static Cell addCell(View root, CharSequence text, View.OnClickListener listener, Drawable icon, boolean agendaStyle) {
        Cell cell = new Cell(root.getContext(), text, icon, agendaStyle);
        // setClickable must come after setOnClickListener, because setting a listener makes the
        // view clickable. A null listener leaves the row without press feedback.
        cell.setOnClickListener(listener);
        cell.setClickable(listener != null);
        container(root).addView(cell, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return cell;
    }

    /** Adds a row to the screen; a null listener leaves it without a tap. */
    public static Cell addCell(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon, false);
    }

    /** Adds a row in the agenda layout's style. */
    public static Cell addAgendaCell(View root, String text, View.OnClickListener listener, Drawable icon) {
        return addCell(root, text, listener, icon, true);
    }

    /** Adds a row whose badge shows a count once one is set. */
    public static Cell addBadgeCell(View root, String text, View.OnClickListener listener, Drawable icon, Integer count) {
        Cell cell = addCell(root, text, listener, icon, false);
        // A null, zero or negative count keeps the badge hidden.
        if (count != null && count > 0) {
            cell.badgeView.setText(String.valueOf(count));
            cell.badgeView.setVisibility(View.VISIBLE);
        }
        return cell;
    }

    /**
     * Adds a row of several lines of styled text.
     *
     * @param maxLines the lines shown, 0 for all
     */
    public static Cell showPopup(View root, SpannableString text, View.OnClickListener listener, int maxLines, Drawable icon) {
        Cell cell = addCell(root, text, listener, icon, false);
        // A maxLines of zero or less leaves the line count unlimited.
        if (maxLines > 0) {
            cell.label.setMaxLines(maxLines);
        }
        return cell;
    }

    /** Adds an empty vertical group to the screen and returns it. */
    public static LinearLayout addContainer(View root) {
        LinearLayout group = new LinearLayout(root.getContext());
        group.setOrientation(LinearLayout.VERTICAL);
        container(root).addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return group;
    }

    /** Adds a section title to the screen. */
    public static void addHeader(String title, View root) {
        TextView header = new TextView(root.getContext());
        header.setText(title);
        header.setAllCaps(true);
        header.setTextColor(ResourceStrings.getColor("titleBackgroundColor"));
        int padding = dpToPx(12);
        // The header has 12 dp on the sides, 20 dp above and 6 dp below.
        header.setPadding(padding, dpToPx(20), padding, dpToPx(6));
        applyFont(header);
        container(root).addView(header);
    }

    public static void addToContainer(View root, View child) {
        container(root).addView(child);
    }

    /** Adds a row for each other session of the item's session group; a tap opens it. */
    public static void addRelatedContent(Fragment fragment, String type, String id, View root, boolean agendaStyle) {
        // The item must be a session. Its sessiongroupid selects the rows shown.
        String group = Database.querySingle("sessions", "id", id).get("sessiongroupid");
        // Rows are ordered by start time, then by name ignoring case.
        List<ApiRecord> related = Database.selectAllOrdered("sessions", "sessiongroupid", group, "starttime, name COLLATE NOCASE");
        for (ApiRecord session : related) {
            // The session being shown is skipped, so only its siblings appear.
            if (session.get("id").equals(id)) {
                continue;
            }
            // Each listener captures its own loop variable, so a tap opens that row's session.
            Cell cell = addCell(root, session.get("name"), view -> {
                Intent intent = new Intent();
                intent.putExtra("id", session.get("id"));
                ActivityLauncher.launch(fragment.getActivity(), intent, ActivityLauncher.REQUEST_DETAIL, ResourceStrings.getString("session_title_detail"));
            }, tintedDrawable(root.getContext(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")), agendaStyle);
            // This replaces the background the cell was created with.
            cell.setBackground(cellBackground());
        }
    }

    /** A row's background: white, light grey while pressed, with a separator line below. */
    public static Drawable cellBackground() {
        LayerDrawable background = new LayerDrawable(new Drawable[]{new ColorDrawable(ResourceStrings.getColor("cellSeparator")), selectableBackground()});
        // The top layer stops 1 px short of the bottom, so the bottom pixel of the separator
        // colour shows as a line.
        background.setLayerInset(1, 0, 0, 0, 1);
        return background;
    }

    /** White, light grey while pressed. */
    public static Drawable selectableBackground() {
        StateListDrawable states = new StateListDrawable();
        // The pressed state must be added first. A state list takes the first match, and the empty
        // set matches every state.
        states.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(ResourceStrings.getColor("pressedColor")));
        states.addState(new int[0], new ColorDrawable(Color.WHITE));
        return states;
    }

    /** The background of a row of several lines: a rounded light panel. */
    public static Drawable getPopupBackground() {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(ResourceStrings.getColor("pressedColor"));
        panel.setCornerRadius(dpToPx(8));
        return panel;
    }

    public static void setText(int id, String text, View root) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void hide(int id, View root) {
        root.findViewById(id).setVisibility(View.GONE);
    }

    /** The app's font and text colour for every text under the group. */
    public static void styleViewGroup(ViewGroup group) {
        applyTheme(group);
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(ResourceStrings.getColor("textcolor"));
            } else if (child instanceof ViewGroup) {
                styleViewGroup((ViewGroup) child);
            }
        }
    }

    /** Gives the fragment's button (a text view) its icon, label and click listener. */
    public static void setupButton(Fragment fragment, int viewId, int drawableRes, String label, View.OnClickListener listener) {
        // The fragment's view must already exist, so this can only run from onCreateView onwards.
        TextView button = fragment.getView().findViewById(viewId);
        button.setText(label);
        // The icon goes on the left at its intrinsic size. A 0 means no drawable on that side.
        button.setCompoundDrawablesWithIntrinsicBounds(drawableRes, 0, 0, 0);
        button.setOnClickListener(listener);
    }
}
