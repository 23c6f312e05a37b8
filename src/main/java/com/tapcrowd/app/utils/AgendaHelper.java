/*
 * Puts one tappable row on a screen that adds the item to the conference bag or takes it out
 * again, and keeps the row's label in step with the database. show or showForAgenda builds the row
 * and remembers the analytics key. refresh then reads whether a personalconfbag row exists for the
 * item's type and id, and labels the row with the action a tap would take. Each tap runs toggle,
 * which deletes or inserts that row, tracks the action under the analytics key, relabels the row
 * and lastly runs onChange.
 */
package com.tapcrowd.app.utils;

import android.content.ContentValues;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.aventri.test18381.R;
import com.tapcrowd.app.views.Cell;

import database.Database;
import resources.ResourceStrings;

/**
 * The "add to my conference bag" row of an item: a tap puts the item in the user's conference bag
 * (table personalconfbag) or takes it out again.
 */
public class AgendaHelper {

    /** The kinds of item that go in the conference bag. */
    public enum ItemType {
        session
    }

    private final Fragment fragment;
    private final View root;
    private final ItemType itemType;
    /**
     * Together with the item type's name, this is the key that finds the item's row in
     * personalconfbag.
     */
    private final String itemId;
    /**
     * Only written into a new row; the lookup and the delete match on type and id alone.
     */
    private final String eventId;
    private final Runnable onChange;
    /**
     * Null until show or showForAgenda runs, so a refresh before then changes nothing.
     */
    private Cell cell;
    /**
     * Sent with every tracked add and remove, so it must be set before the row can be tapped.
     */
    private String analyticsKey;

    /**
     * @param onChange run after each change, or null
     */
    public AgendaHelper(Fragment fragment, View root, ItemType itemType, String itemId, String eventId, Runnable onChange) {
        this.fragment = fragment;
        this.root = root;
        this.itemType = itemType;
        this.itemId = itemId;
        this.eventId = eventId;
        this.onChange = onChange;
    }

    public void show(String analyticsKey) {
        this.analyticsKey = analyticsKey;
        // The label starts empty; refresh fills it in straight after.
        cell = ViewUtils.addCell(root, "", view -> toggle(), ViewUtils.tintedDrawable(fragment.getContext(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));
        cell.setBackground(ViewUtils.cellBackground());
        refresh();
    }

    public void showForAgenda(String analyticsKey) {
        this.analyticsKey = analyticsKey;
        // Same as show but with the agenda cell layout.
        cell = ViewUtils.addAgendaCell(root, "", view -> toggle(), ViewUtils.tintedDrawable(fragment.getContext(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));
        cell.setBackground(ViewUtils.cellBackground());
        refresh();
    }

    /** Shows the item's state again. */
    public void refresh() {
        if (cell != null) {
            // The label names the next action: remove when the item is already in the bag, add
            // otherwise.
            cell.label.setText(ResourceStrings.getString(isInBag() ? "confbag_action_remove" : "confbag_action_add"));
        }
    }

    private boolean isInBag() {
        // The type is stored as the enum constant's name, e.g. "session", so renaming a constant
        // would stop old rows from matching.
        return Database.selectFirstWithArgs("personalconfbag", "itemtype = ? AND itemid = ?", new String[]{itemType.name(), itemId}).has("itemid");
    }

    private void toggle() {
        if (isInBag()) {
            Database.getReadableDb().delete("personalconfbag", "itemtype = ? AND itemid = ?", new String[]{itemType.name(), itemId});
            TrackingService.instance.trackAction("removefromconfbag", itemType.name(), itemId, analyticsKey);
        } else {
            ContentValues values = new ContentValues();
            values.put("itemtype", itemType.name());
            values.put("itemid", itemId);
            values.put("eventid", eventId);
            Database.insert("personalconfbag", values);
            TrackingService.instance.trackAction("addtoconfbag", itemType.name(), itemId, analyticsKey);
        }
        // Relabel first, so onChange sees the row already showing the new state.
        refresh();
        if (onChange != null) {
            onChange.run();
        }
    }
}
