package com.tapcrowd.app.utils;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.aventri.test18381.R;
import com.tapcrowd.app.views.Cell;

import java.util.List;

import database.Database;
import resources.ResourceStrings;

/**
 * The rows of the forms and other sessions linked to an item (table linkedobject).
 */
public final class FormsHelper {

    private FormsHelper() {
    }

    /** Adds a row for each session the item links to; a tap opens it. */
    public static void addLinkedContent(Fragment fragment, View root, String type, String id) {
        // Each linkedobject row with this origin is looked up as a session by its destination id.
        for (ApiRecord link : Database.selectAll("linkedobject", "originitemid", id)) {
            ApiRecord session = Database.querySingle("sessions", "id", link.get("destinationitemid"));
            // A destination with no sessions row adds no row.
            if (session.has("id")) {
                // The tap opens the session's detail screen with the session's id and a fixed
                // title.
                Cell cell = ViewUtils.addCell(root, session.get("name"), view -> open(fragment, ActivityLauncher.REQUEST_DETAIL, session.get("id"), ResourceStrings.getString("session_title_detail")),
                        ViewUtils.tintedDrawable(root.getContext(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
                cell.setBackground(ViewUtils.cellBackground());
            }
        }
    }

    /** Adds a row for each form (linkedobject rows with the form's title); a tap opens the form. */
    public static void addFormCells(Fragment fragment, View root, List<ApiRecord> forms, boolean agendaStyle) {
        for (ApiRecord form : forms) {
            // The form's destinationitemid opens the FORM screen, and its title names both the row
            // and the screen.
            View.OnClickListener listener = view -> open(fragment, ActivityLauncher.FORM, form.get("destinationitemid"), form.get("title"));
            // agendaStyle selects the agenda cell and the agenda icon; otherwise the plain cell
            // and the nav icon are used.
            Cell cell = agendaStyle
                    ? ViewUtils.addAgendaCell(root, form.get("title"), listener, ViewUtils.tintedDrawable(root.getContext(), R.drawable.icon_notes_agenda, ResourceStrings.getColor("actionImageOverlayColor")))
                    : ViewUtils.addCell(root, form.get("title"), listener, ViewUtils.tintedDrawable(root.getContext(), R.drawable.icon_notes_nav, ResourceStrings.getColor("actionImageOverlayColor")));
            cell.setBackground(ViewUtils.cellBackground());
        }
    }

    private static void open(Fragment fragment, String screen, String id, String title) {
        Intent intent = new Intent();
        // The opened screen receives the item as the "id" extra.
        intent.putExtra("id", id);
        ActivityLauncher.launch(fragment.getActivity(), intent, screen, title);
    }
}
