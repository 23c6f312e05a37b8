package app.sessions;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.AppSettings;
import com.tapcrowd.app.views.ConfirmDialog;
import data.Database;
import listeners.SessionDetailListener;
import resources.ResourceStrings;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, SessionDetailListener {

    View rootView;
    private ImageView agendaIcon;
    private TextView registerButton;
    // True if this session is in the current user's agenda
    private boolean inMyAgenda;
    private LinearLayout tagContainer;
    private int resultCode;
    private TextView subtitleView;
    private boolean agendaChanged;
    private boolean hasAgendaChanged;
    private boolean agendaLocked;

    /**
     * Shows a dialog to confirm removing the given items from the agenda.
     */
    private void confirmRemoveAgendaItems(List<ApiRecord> items, boolean add, String message, ApiRecord mainRecord) {
        // On confirm, the star is reset to the empty grey icon, and every item is marked with
        // ismyagenda "0" before it is removed or refreshed.
        ConfirmDialog.OnPositiveClickListener ylbnzykqRKzyqqjw = (v, dialog) -> {

            agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
            agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));

            for (ApiRecord item : items) {
                item.fields.put("ismyagenda", "0");
                if (add)
                    removeFromAgenda(item, mainRecord);
                else
                    refreshAgendaStatus(item, mainRecord);

                // This dismiss runs on every loop pass, so it is called once per item. If items is
                // empty, the dialog is never dismissed.
                dialog.dismiss();
            }

        };
        // Declining only closes the dialog and hides the progress indicator. Agenda state is left
        // unchanged.
        ConfirmDialog.OnNegativeClickListener jzjgdcyiXsWoHxY = (v, dialog) -> {
            if (dialog != null) {
                dialog.dismiss();
                hideProgress(this);
            }
        };

        AppSettings.showConfirmDialog(getHostActivity(), false, message, "",
                ResourceStrings.getString("general_alert_button_yes"),
                ResourceStrings.getString("general_alert_button_no"), ylbnzykqRKzyqqjw, jzjgdcyiXsWoHxY);
    }

    private void bindAttendees(final List<ApiRecord> items, final boolean add, String string, final boolean userInitAgenda, final AgendaViewHolder holder) {
        ConfirmDialog.OnPositiveClickListener ylbnzykqRKzyqqjw = (v, dialog) -> {

            // A locked agenda that the user did not open themselves switches the view to its full
            // state before the items are processed.
            if (inMyAgenda && agendaLocked && !userInitAgenda)
                showFullState(this, registerButton, subtitleView, tagContainer);

            if (!userInitAgenda) {
                agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
            }
            agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));

            for (ApiRecord item : items) {
                if (add)
                    removeFromAgenda(item, null);
                else
                    refreshAgendaStatus(item, null);

                // The ismyagenda flag and the row rebind are applied only when the user started
                // the change. Other callers keep the item's flag unchanged.
                if (userInitAgenda) {
                    item.fields.put("ismyagenda", "0");
                    bindSessionRow(this, holder, item);
                }

            }
            // The dialog is dismissed once, after all items are processed. If items is empty, it
            // is still dismissed.
            dialog.dismiss();
        };
        ConfirmDialog.OnNegativeClickListener jzjgdcyiXsWoHxY = (v, dialog) -> {
            if (dialog != null) {
                dialog.dismiss();
                hideProgress(this);
            }
        };
        AppSettings.showConfirmDialog(getHostActivity(), false, string, "",
                ResourceStrings.getString("general_alert_button_yes"),
                ResourceStrings.getString("general_alert_button_no"), ylbnzykqRKzyqqjw, jzjgdcyiXsWoHxY);
    }

    /**
     * A reload does nothing when offline, although clear still resets the views first.
     */
    private void loadAgenda(boolean clear, int loaderId) {
        if (clear)
            resetViews();
        if (NetworkUtils.isOnline(getHostActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid",
                    Analytics.getInstance().getEventId()));
            AgendaRequestObject requestObject = new AgendaRequestObject(
                    params, false);

            AsyncInputOperations inputOperation = new AsyncInputOperations(loaderId, requestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", inputOperation);
            // The first request creates the loader. Later requests restart it so the new arguments
            // are used. forceLoad starts loading immediately in both cases.
            if (getHostActivity().getSupportLoaderManager().getLoader(loaderId) == null) {
                getHostActivity().getSupportLoaderManager().initLoader(loaderId, args, this).forceLoad();
            } else {
                getHostActivity().getSupportLoaderManager().restartLoader(loaderId, args, this).forceLoad();
            }
        }
    }

    /**
     * Sets the correct resultcode and finishes the activity.
     */
    private void setAgendaResultAndFinish(boolean callService) {
        Intent dataIntent = new Intent();

        dataIntent.putExtra("AGENDA_KEY_REFRESH_DATA", callService);
        dataIntent.putExtra("AGENDA_KEY_STATUS", agendaChanged);
        // The result is set on the activity with code 6989 and also passed to finishWithResult.
        // The caller reads the refresh flag and agendaChanged from the extras.
        getHostActivity().setResult(6989, dataIntent);
        finishWithResult(6989, dataIntent);
    }

    /**
     * State "1" shows the rating row and hides both review rows. State "2" shows a review row and
     * hides the rating row. Any other state leaves the views as they are.
     */
    private void applySessionState(String state, ApiRecord record) {
        if ("1".equals(state)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
            rootView.findViewById(R.id.view_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating).setOnClickListener(this);
            rootView.findViewById(R.id.view_rating).setTag(record);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            RatingBar ratingBar = (RatingBar) rootView.findViewById(R.id.rb_speaker);
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int layers = stars.getNumberOfLayers();
            int textColor = ResourceStrings.getColor("textcolor");
            // Builds a half-transparent variant of the text colour by replacing the alpha byte
            // with 0x7F. Integer.toHexString drops leading zeros, so substring(2) only strips the
            // alpha when that byte is 0x10 or higher. For example, 0xFF333333 gives "ff333333",
            // which becomes "#7F333333".
            int textColor2 = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
            // Layer 2 is tinted with the action colour and layer 1 is cleared to transparent.
            // Every other layer, including layer 0, gets the half-transparent text colour. This
            // relies on the rating bar's progress drawable being a LayerDrawable.
            for (int i = 0; i < layers; i++) {
                if (i == 2) {
                    stars.getDrawable(i).setColorFilter(ResourceStrings.getColor("actionImageOverlayColor"),
                            PorterDuff.Mode.SRC_ATOP);
                } else if (i == 1) {
                    stars.getDrawable(i).setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
                } else {
                    stars.getDrawable(i).setColorFilter(textColor2, PorterDuff.Mode.SRC_ATOP);
                }
            }
            TextView ratingValue = (TextView) rootView.findViewById(R.id.tv_rating_value);
            ratingValue.setTextColor(textColor);

            TextView ratingLabel = (TextView) rootView.findViewById(R.id.tv_rating_description);
            ratingLabel.setTextColor(textColor2);

            rootView.findViewById(R.id.image_view_arrow).setVisibility(View.GONE);

            // Ratings are shown unless the event's settings record explicitly sets showratings to
            // something other than "1". A missing value defaults to "1".
            boolean showratings = Database.getRecord("ratingsnreviewssettings", "eventid", Analytics.getInstance().getEventId()).getString("showratings", "1").equals("1");

            // Get ratings from session
            String averageRating = record == null ? "" : record.getString("averagerating", "0.0");
            String deviceId = record == null ? "" : record.getString("deviceid", "");
            String ownRating = record == null ? "" : record.getString("ownrating", "");
            String numberOfRates = record == null ? "" : record.getString("numberofrates", "");

            String rateText = "";
            // Empty, "0.0" and "0" all count as having no average. In that case the bar is reset
            // to 0 and a "no rating yet" label is shown. When record is null, all four values are
            // "", so the code always takes this branch.
            if (!StringUtils.isEmpty(averageRating) && !"0.0".equals(averageRating) && !"0".equals(averageRating)) {
                float average;
                try {
                    // A non-numeric average falls back to 0.0 for the bar. The text view below
                    // still shows the raw string.
                    average = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                    average = 0.0f;
                }

                // Label priority when an average exists: the user's own non-zero rating comes
                // first. If the device id is empty, the "not rated yet" text is used. Otherwise
                // only the rating count is shown. When showratings is false in that last case,
                // rateText stays "".
                if (!StringUtils.isEmpty(ownRating) && !"0.0".equals(ownRating) && !"0".equals(ownRating)) {
                    if (showratings)
                        rateText = String.format(ResourceStrings.getString("session_action_label_rate_you_rated_android"), numberOfRates, ownRating);
                    else
                        rateText = String.format(ResourceStrings.getString("rating_label_you_rated_android"), ownRating);
                } else if (StringUtils.isEmpty(deviceId)) {
                    if (showratings)
                        rateText = String.format(ResourceStrings.getString("session_action_label_rate_not_rated_yet_android"), numberOfRates);
                    else
                        rateText = ResourceStrings.getString("rating_lable_you_not_rated_yet");
                } else {
                    if (showratings)
                        rateText = String.format(ResourceStrings.getString("rating_label_ratings_android"), numberOfRates);
                }
                if (showratings) {
                    ratingBar.setRating(average);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(averageRating);
                } else {
                    float own;
                    try {
                        own = Float.parseFloat(ownRating);
                    } catch (NumberFormatException nfe) {
                        own = 0.0f;
                    }
                    ratingBar.setRating(own);
                    ratingValue.setVisibility(View.VISIBLE);
                    ratingValue.setText(ownRating);
                }

                ratingLabel.setText(rateText);
            } else {
                ratingBar.setRating(0.0f);
                if (showratings)
                    ratingLabel.setText(ResourceStrings.getString("session_label_no_rating_yet"));
                else ratingLabel.setText(ResourceStrings.getString("rating_lable_you_not_rated_yet"));
            }

        } else if ("2".equals(state)) {
            rootView.findViewById(R.id.view_review_rating).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.view_rating_separator_top).setBackgroundColor(Color.parseColor("#f4f6f8"));
            rootView.findViewById(R.id.view_rating).setVisibility(View.GONE);

            View container;
            TextView label;
            ImageView icon;
            Drawable notesIcon;
            int iconTintColor = ResourceStrings.getColor("actionImageOverlayColor");
            // The review row differs depending on whether the session is in the user's agenda. The
            // row that is not used is hidden so that only one review entry is visible.
            if (inMyAgenda) {
                rootView.findViewById(R.id.view_review).setVisibility(View.GONE);
                container = rootView.findViewById(R.id.view_review_agenda);
                label = (TextView) rootView.findViewById(R.id.tv_review_agenda);
                icon = (ImageView) rootView.findViewById(R.id.iv_edit_agenda);
                notesIcon = ViewUtils.tintedDrawable(getContext(), R.drawable.icon_notes_agenda, iconTintColor);
            } else {
                rootView.findViewById(R.id.view_review_agenda).setVisibility(View.GONE);
                container = rootView.findViewById(R.id.view_review);
                label = (TextView) rootView.findViewById(R.id.tv_review);
                icon = (ImageView) rootView.findViewById(R.id.iv_edit);
                notesIcon = ViewUtils.tintedDrawable(getContext(), R.drawable.icon_notes_nav, iconTintColor);
            }

            container.setVisibility(View.VISIBLE);
            // The record is stored as the view's tag so onClick can retrieve it. The same applies
            // to the rating view in state "1".
            container.setTag(record);
            container.setOnClickListener(this);
            label.setTextColor(ResourceStrings.getColor("textcolor"));
            label.setText(ResourceStrings.getString("rating_cell_label_review"));

            icon.setImageDrawable(notesIcon);
        }
    }

}
