/*
 * Builds the rating dialog in code, with a star bar, a review field and an anonymous box. On send
 * it posts the rating and then the review on a worker thread, and hands the result to every
 * fragment of the activity. showRatingOnly fetches the ratings and, if shown, the reviews on a
 * worker thread, then shows them as one message. Both paths build their object and device
 * parameters through SessionApi and go back to the main thread with runOnUiThread before touching
 * views.
 */
package rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.AppSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import account.UserSession;
import registration.RegistrationApi;
import resources.ResourceStrings;

/**
 * The rating and review dialog of an object (object type "2" = session). show() sends a rating of
 * 1 to 5 stars and a review to the server; once sent, the screen gets the result RESULT_OK with
 * KEY_TYPE = the object type through its onActivityResult. showRatingOnly() shows the object's
 * ratings and reviews.
 */
public class RatingDialog {

    /**
     * The request code that each fragment's onActivityResult receives after a successful send.
     */
    private static final int REQUEST_RATING = 106;

    /**
     * @param encodedKey the rating module's key, sent with each call
     * @param parentId, subtitle, imageUrl not used here (the session screen passes empty text)
     * @param ratingsVisible, showReviews, showRatings not used here: showRatingOnly shows ratings
     */
    public void show(Activity activity, String encodedKey, String objectType, String objectId, String parentId, String title, String subtitle, String imageUrl,
                     boolean allowRating, boolean allowReview, boolean allowAnonymousReview, boolean moderated, boolean ratingsVisible, boolean showReviews, boolean showRatings) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(ViewUtils.dpToPx(16), ViewUtils.dpToPx(8), ViewUtils.dpToPx(16), 0);
        RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        // Whole stars only, so the int cast below loses nothing: getRating gives 0 to 5.
        ratingBar.setStepSize(1);
        EditText review = new EditText(activity);
        review.setHint(ResourceStrings.getString("rating_label_review_hint"));
        CheckBox anonymous = new CheckBox(activity);
        anonymous.setText(ResourceStrings.getString("rating_label_anonymous"));
        // All three controls exist even when left out of the layout. One left out keeps its
        // default (0 stars, empty text, unchecked), so send gets nothing from it.
        if (allowRating) {
            layout.addView(ratingBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (allowReview) {
            layout.addView(review);
        }
        if (allowAnonymousReview) {
            layout.addView(anonymous);
        }
        // The positive button gets a null listener here because AlertDialog would close the dialog
        // on any tap. Its real listener is set once the dialog is shown, so the dialog stays open
        // until a send succeeds.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(layout)
                .setPositiveButton(ResourceStrings.getString("rating_action_send"), null)
                .setNegativeButton(android.R.string.cancel, null).create();
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(button -> {
            int stars = (int) ratingBar.getRating();
            String text = review.getText().toString().trim();
            // With neither stars nor text, the dialog closes without any server call.
            if (stars == 0 && text.isEmpty()) {
                dialog.dismiss();
                return;
            }
            // Disabled so a second tap cannot send twice while the call runs. send turns it back
            // on after an error.
            button.setEnabled(false);
            ApiRecord user = UserSession.getCurrentUser(activity);
            // The name goes out only with a review. An anonymous review sends an empty name, which
            // showRatingOnly later prints as the anonymous label.
            String name = anonymous.isChecked() ? "" : StringUtils.getFullName(user.get("firstname"), user.get("name"));
            send(activity, dialog, button, encodedKey, objectType, objectId, stars, text, name, moderated);
        }));
        dialog.show();
    }

    /** Sends the rating (when stars were given) and then the review (when written), off the main thread. */
    private void send(Activity activity, AlertDialog dialog, View button, String encodedKey, String objectType, String objectId, int stars, String review, String name, boolean moderated) {
        // The worker thread uses the application context for the calls. The activity is used only
        // through runOnUiThread.
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            // Starts empty so that, with no stars, the error check below passes and a review-only
            // send still goes out.
            JSONObject answer = new JSONObject();
            if (stars > 0) {
                List<ParcelableNameValuePair> parameters = SessionApi.objectParameters(context, objectType, objectId);
                parameters.add(new ParcelableNameValuePair("key", encodedKey));
                parameters.add(new ParcelableNameValuePair("rating", String.valueOf(stars)));
                answer = RegistrationApi.post(context, "api/ratings", parameters);
            }
            // A failed rating stops the review from being sent. answer ends up holding the last
            // call that ran, so its error is the one shown.
            if (!answer.has("error") && !review.isEmpty()) {
                List<ParcelableNameValuePair> parameters = SessionApi.objectParameters(context, objectType, objectId);
                parameters.add(new ParcelableNameValuePair("key", encodedKey));
                parameters.add(new ParcelableNameValuePair("review", review));
                parameters.add(new ParcelableNameValuePair("name", name));
                parameters.add(new ParcelableNameValuePair("moderated", moderated ? "1" : "0"));
                answer = RegistrationApi.post(context, "api/reviews", parameters);
            }
            // null when the last call carried no "error", which means success.
            String error = answer.optString("error", null);
            activity.runOnUiThread(() -> {
                if (error != null) {
                    button.setEnabled(true);
                    AppSettings.showMessage(activity, false, "", error);
                    return;
                }
                dialog.dismiss();
                // Every fragment gets the same data, with KEY_TYPE set to the object type. The
                // activity must be a FragmentActivity for the cast below.
                Intent data = new Intent().putExtra("KEY_TYPE", objectType);
                for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    fragment.onActivityResult(REQUEST_RATING, Activity.RESULT_OK, data);
                }
            });
        }).start();
    }

    /**
     * Shows the object's average and count (showRatings), this device's rating, and the reviews
     * (showReviews). parentId, subtitle, imageUrl, allowRating and allowReview are not used here.
     */
    public void showRatingOnly(Activity activity, String objectType, String objectId, String title, boolean showRatings, boolean showReviews,
                               String parentId, String subtitle, String imageUrl, boolean allowRating, boolean allowReview) {
        Context context = activity.getApplicationContext();
        new Thread(() -> {
            SessionApi api = new SessionApi();
            ApiRecord ratings = api.getRatings(context, objectType, objectId);
            // Reviews are fetched only when shown. Otherwise reviews stays null and the list below
            // parses "[]".
            ApiRecord reviews = showReviews ? api.getReviews(context, objectType, objectId) : null;
            StringBuilder text = new StringBuilder();
            try {
                // If either needed fetch failed (null), the whole message becomes the server error
                // text.
                if (ratings == null || (showReviews && reviews == null)) {
                    text.append(ResourceStrings.getString("general_alert_message_server_error"));
                } else {
                    if (showRatings) {
                        // The average and the count fill the label's two format arguments, in that
                        // order.
                        text.append(String.format(ResourceStrings.getString("rating_label_average_android"), ratings.get("averagerating"), ratings.get("numberofrates")));
                    }
                    // ownrating is present only once this device has rated. Its leading newline is
                    // removed by the final trim when the average was not shown.
                    if (ratings.has("ownrating")) {
                        text.append('\n').append(String.format(ResourceStrings.getString("rating_label_own_android"), ratings.get("ownrating")));
                    }
                    // "reviews" holds the list as JSON text, one object with name and review per
                    // entry.
                    JSONArray list = new JSONArray(reviews != null ? reviews.get("reviews") : "[]");
                    for (int i = 0; i < list.length(); i++) {
                        String name = list.getJSONObject(i).getString("name");
                        // An empty name, as an anonymous review sends it, shows the anonymous
                        // label instead.
                        text.append("\n\n").append(name.isEmpty() ? ResourceStrings.getString("rating_label_anonymous") : name)
                                .append(": ").append(list.getJSONObject(i).getString("review"));
                    }
                }
            } catch (JSONException e) {
                // A malformed list adds the error text after whatever was already built.
                text.append(ResourceStrings.getString("general_alert_message_server_error"));
            }
            // trim drops the leading newlines left when the earlier parts were skipped.
            activity.runOnUiThread(() -> AppSettings.showMessage(activity, true, title, text.toString().trim()));
        }).start();
    }
}
