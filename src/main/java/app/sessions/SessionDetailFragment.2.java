package app.sessions;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.aventri.test18381.R;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringKeys;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import account.UserManager;
import db.Database;
import rating.RatingDialog;
import java.util.ArrayList;
import java.util.List;

public class SessionDetailFragment extends com.tapcrowd.app.BaseFragment
        implements View.OnClickListener,
        androidx.loader.app.LoaderManager.LoaderCallbacks<Object>, callbacks.SessionRatingCallback {

    private Cell agendaCell;
    ApiRecord session;
    View rootView;
    private volatile String sessionId;
    private String ratingMode;

    private void showAttendees() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Attendees are loaded before the meeting check, so the query runs even for sessions that
        // return early below.
        final List<ApiRecord> attendees = loadSessionsBy(sessionId);

        // Attendee status icons are shown only for sessions whose "meeting" field is exactly "1";
        // a missing field counts as "0".
        if (!session.getOrDefault("meeting", "0").equals("1")) {
            return;
        }

        if (attendees.size() > 0) {
            Drawable yesImage = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
            // All three status icons get the same 48x48 bounds, so they line up the same way
            // whichever status an attendee has.
            yesImage.setBounds(0, 0, 48, 48);
            Drawable noImage = getContext().getResources().getDrawable(R.drawable.meeting_declined);
            noImage.setBounds(0, 0, 48, 48);
            Drawable maybeImage = getContext().getResources().getDrawable(R.drawable.meeting_pending);
            maybeImage.setBounds(0, 0, 48, 48);

            CharSequence meetingDetails = "";
            for (int i = 0, size = attendees.size(); i < size; i++) {
                final ApiRecord a = attendees.get(i);
                final String name = StringUtils.joinNames(a.get("firstname"), a.get("name"));
                // The two leading spaces leave room for an icon: the ImageSpan covers only the
                // first character (0 to 1), so the second space separates the icon from the name.
                SpannableString span = new SpannableString("  " + name);
                // Any status other than "confirmed" or "declined", including an empty or missing
                // one, gets the pending icon.
                if (a.getOrDefault("meetingstatus", "").equals("confirmed")) {
                    span.setSpan(new ImageSpan(yesImage, DynamicDrawableSpan.ALIGN_BOTTOM),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else if (a.getOrDefault("meetingstatus", "").equals("declined")) {
                    span.setSpan(new ImageSpan(noImage, DynamicDrawableSpan.ALIGN_BOTTOM),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                } else {
                    span.setSpan(new ImageSpan(maybeImage, DynamicDrawableSpan.ALIGN_BOTTOM),
                            0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                // The first span is used as it is, and each later one is joined after a newline,
                // so the text never starts with a blank line.
                if (meetingDetails.equals("")) {
                    meetingDetails = span;

                } else {
                    meetingDetails = TextUtils.concat(meetingDetails, "\n", span);
                }
            }
            // Any cell built on an earlier call is emptied before a new popup cell replaces the
            // reference.
            if (agendaCell != null) {
                agendaCell.removeAllViews();
            }

            agendaCell = ViewUtils.showPopup(
                    rootView, new SpannableString(meetingDetails),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With exactly one attendee the tap opens that attendee's detail; with
                            // more it opens the session's attendee list, keyed by session id and
                            // event id.
                            if (attendees.size() == 1) {
                                Intent myIntent = new Intent();
                                myIntent.putExtra("id", attendees.get(0).get("id"));
                                ActivityLauncher.startForResult(
                                        getHostActivity(), myIntent,
                                        ActivityLauncher.REQUEST_ATTENDEE,
                                        localization.ResourceStrings.getString("attendee_title_detail"));
                            } else {
                                Intent myIntent = new Intent();
                                myIntent.putExtra("sessionid", sessionId);
                                myIntent.putExtra("eventid", session.get("eventid"));
                                ActivityLauncher.startForResult(
                                        getHostActivity(), myIntent,
                                        ActivityLauncher.REQUEST_SESSION_ATTENDEES,
                                        localization.ResourceStrings.getString("attendee_title_detail"));
                            }
                        }
                    }, 0, ViewUtils.tintedDrawable(
                            getHostActivity(),
                            R.drawable.icon_contact,
                            localization.ResourceStrings.getColor("actionImageOverlayColor")));
            agendaCell.setBackgroundDrawable(ViewUtils.getPopupBackground());
            agendaCell.setLayoutParams(lp);
        }
    }

    private ApiRecord sessionData;
    private String chatConversationId;
    private String pubnubChannelId;

    /**
     * This always queries the conversation again, even when sessionData is already set; the id is
     * read from the host intent only on the first call.
     */
    private ApiRecord currentSession() {
        if (chatConversationId == null) {
            chatConversationId = getHostActivity().getIntent().getStringExtra("id");
        }
        sessionData = Database.querySingle("conversation", "id", chatConversationId);
        return sessionData;
    }


    private List<ApiRecord> loadSessionsBy(String sessionId) {
        // Quotes are doubled so the id stays inside the SQL string literal
        return Database.queryList(String.format("SELECT attendees.*, persprog.meetingstatus " +
                "FROM attendees " +
                "INNER JOIN persprog " +
                "ON attendees.id == persprog.attendeeid " +
                "WHERE persprog.sessionid == '%1$s' " +
                "ORDER BY firstname, name", String.valueOf(sessionId).replace("'", "''")));
    }

    /**
     * Unlike currentSession, this queries only while sessionData is null, so once it is set the
     * database is not read again.
     */
    private ApiRecord getOrCreateConversation() {
        if (sessionData == null) {
            if (chatConversationId == null) {
                chatConversationId = getHostActivity().getIntent().getStringExtra("id");
            }
            sessionData = Database.querySingle("conversation", "id", chatConversationId);
            // When no conversation row exists for the id, one is inserted from the session's event
            // id and name and then read back, so the returned record comes from the database.
            if (!sessionData.has("id")) {
                ContentValues cv = new ContentValues();
                cv.put("id", chatConversationId);
                cv.put("pubnubchannelid", pubnubChannelId);
                cv.put("eventid", session.get("eventid"));
                cv.put("name", session.get("name"));
                cv.put("is_session_conversation", true);
                Database.insert("conversation", cv);
                sessionData = Database.querySingle("conversation", "id", chatConversationId);
            }
        }

        return sessionData;
    }

    /**
     * This also reloads the session field from the database as a side effect; an empty string is
     * returned when no calendar id is stored.
     */
    private String getExportedCalendarId() {
        String calendarId = "";
        session = Database.querySingle("sessions", "id", sessionId);
        try {
            calendarId = session.getOrDefault("exported_calendar_id", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return calendarId;
    }

    /**
     * Get polls for a specific session
     *
     * @return list of PollObject
     */
    private List<PollObject> getVotingPolls() {
        // The session id is bound through the "?" placeholder, while the event id is appended
        // directly into the SQL text, so it must come out as a bare value that SQLite can compare.
        String sql = "SELECT * FROM votingpolls WHERE sessionid = ? AND " +
                "votingpolls.visible = 1 AND " +
                "votingpolls.eventid == " + com.tapcrowd.app.utils.Analytics.getInstance().getEventId();
        Cursor cursor = Database.getReadableDb().rawQuery(sql, new String[]{String.valueOf(sessionId)});
        List<PollObject> menuItems = new ArrayList<>();
        // The list created on the line above is replaced here by the one built from the cursor;
        // the cursor is closed only after fromCursor has read it.
        menuItems = new PollObject().fromCursor(cursor);
        cursor.close();
        return menuItems;
    }

    private SessionFetchTask loadTask;

    /**
     * Only one fetch task runs at a time: the previous one is cancelled before the new one starts.
     */
    private void executeTask(String tag, String value) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SessionFetchTask(this, tag);
        loadTask.execute(value);
    }

    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        // The window is made touchable again here, whether or not a progress bar exists.
        getHostActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private ProgressBar progressBar;
    private boolean hasAgendaChanged;
    private boolean actionPerformed = false;

    private boolean agendaChanged;
    private int resultCode;

    // Adds the session to the personal agenda or removes it, locally or through the server
    private void handleScheduleToggle() {
        session = Database.querySingle("sessions", "id", sessionId);

        resetViews();
        String date = session.get("date"), startTime = session.get("starttime"),
                endTime = session.get("endtime");
        // Only "1", compared without case, marks the session as full.
        boolean isSessionFull = session.get("isfull").equalsIgnoreCase("1");

        // Two branches follow. When AgendaManager is enabled the change is stored locally;
        // otherwise a network connection and a signed-in user are required, and the change goes
        // through addToAgenda.
        if (AgendaManager.getInstance().isEnabled()) {
            if (AgendaManager.getInstance().isReadOnly()) {
                hideProgress();
                Toast.makeText(getHostActivity(),
                        localization.ResourceStrings.getString(
                                "agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else if (!agendaChanged) {
                // When the slot can be reserved but the time clashes with other items, the user
                // confirms removing them first, and this method returns before the result is set.
                if (!AgendaManager.getInstance().isAlreadyScheduled() && AgendaManager.getInstance().tryReserveSlot(date, startTime, endTime)) {
                    confirmRemoveAgendaItems(AgendaManager.getInstance().getConflicts(date, startTime, endTime),
                            true,
                            localization.ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"),
                            session);
                    return;
                }
                if (isSessionFull) {
                    Toast.makeText(getHostActivity(), localization.ResourceStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                    hideProgress();
                    return;
                }
                AgendaManager.getInstance().tryReserveSlot(date, startTime, endTime);
                saveAgendaLocally(session, false);
            } else {
                List<ApiRecord> lstItem = new ArrayList<>();
                lstItem.add(session);
                bindAttendees(lstItem, true,
                        localization.ResourceStrings.getString("agenda_remove_alert_message"), false, null);
            }
        } else if (NetworkUtils.isOnline(getHostActivity())) {
            if (AgendaManager.getInstance().isReadOnly()) {
                hideProgress();
                Toast.makeText(getHostActivity(),
                        localization.ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                        Toast.LENGTH_LONG).show();
            } else if (UserManager.getCurrentUser(getHostActivity()) == null ||
                    UserManager.getCurrentUser(getHostActivity()).get("id") == null) {
                promptSignIn();
                hideProgress();
            } else if (!agendaChanged) {
                if (!AgendaManager.getInstance().isAlreadyScheduled() && AgendaManager.getInstance().tryReserveSlot(date, startTime, endTime)) {
                    confirmRemoveAgendaItems(AgendaManager.getInstance().getConflicts(date, startTime, endTime),
                            false,
                            localization.ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"),
                            session);
                    return;
                }
                // In the online branch this check does not return, so a full session still goes on
                // to be added after the toast.
                if (isSessionFull) {
                    Toast.makeText(getHostActivity(), localization.ResourceStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                    hideProgress();
                }
                AgendaManager.getInstance().tryReserveSlot(date, startTime, endTime);
                addToAgenda(session);

            } else {
                List<ApiRecord> lstItem = new ArrayList<>();
                lstItem.add(session);
                bindAttendees(lstItem, false, localization.ResourceStrings.getString("agenda_remove_alert_message"),
                        false, null);
            }
        } else {
            hideProgress();
            Toast.makeText(getHostActivity(), localization.ResourceStrings.getString(StringKeys.NO_NETWORK_KEY),
                    Toast.LENGTH_LONG).show();
        }
        // Every path that does not return early, including the read-only, sign-in and offline
        // paths, sets the result and finishes.
        actionPerformed = true;
        setAgendaResultAndFinish(true);
    }

    private void openRating(ApiRecord ratingItem) {
        Tracker.instance.logEvent("sessionrating", "session", session.get("id"));

        ApiRecord ratingSettings = Database.querySingle("ratingsnreviewssettings", "eventid", com.tapcrowd.app.utils.Analytics.getInstance().getEventId());

        String showRatings = ratingSettings.getOrDefault("showratings", "0");
        String ratingSession = ratingSettings.getOrDefault("allowsessionratings", "0");
        String reviewSession = ratingSettings.getOrDefault("allowsessionreviews", "0");
        String showReviews = ratingSettings.getOrDefault("showreviews", "0");
        String anonymousReviews = ratingSettings.getOrDefault("anonymous", "0");
        String isSessionModeration = ratingSettings.getOrDefault("sessionmoderation", "0");
        String entityType = "106";

        String allowSessionRating;

        String encodedValue = com.tapcrowd.app.utils.DeviceUtils.encode(entityType, com.tapcrowd.app.utils.Analytics.getInstance().getEventId());

        String allowSessionReview;

        allowSessionRating = session.getOrDefault("allowSessionRating", "0");
        // Any value other than "1" is treated as "0", so the later checks only need to compare
        // with "1".
        allowSessionRating = allowSessionRating.equals("1") ? "1" : "0";

        allowSessionReview = session.getOrDefault("allowsessionreview", "0");
        allowSessionReview = allowSessionReview.equals("1") ? "1" : "0";

        // Existing ratings can be shown when either reviews or ratings are shown at event level.
        boolean ratingAllowed = showReviews.equals("1") || showRatings.equals("1");

        // In mode "1", the rating dialog opens only when the item has no "deviceid" or
        // "ratingstatus" value and no rating other than empty, "0" or "0.0".
        if ("1".equals(ratingMode)) {
            String entityID = "";
            String mobileID = "";
            String rating = "";

            if (ratingItem != null) {
                entityID = ratingItem.getOrDefault("deviceid", "");
            }

            if (ratingItem != null) {
                rating = ratingItem.getOrDefault("ownrating", "");
            }

            if (ratingItem != null) {
                mobileID = ratingItem.getOrDefault("ratingstatus", "");
            }

            if (StringUtils.isEmpty(entityID) && StringUtils.isEmpty(mobileID) &&
                    (StringUtils.isEmpty(rating)
                            || "0.0".equals(rating)
                            || "0".equals(rating))) {
                RatingDialog dialog = new RatingDialog();
                dialog.show(getHostActivity(),
                        encodedValue,
                        "2",
                        sessionId,
                        "",
                        session.get("name"),
                        "",
                        "", ratingSession.equals("1") && allowSessionRating.equals("1"),
                        reviewSession.equals("1") && allowSessionReview.equals("1"),
                        reviewSession.equals("1") && allowSessionReview.equals("1") && anonymousReviews.equals("1"),
                        isSessionModeration.equals("1"),
                        ratingAllowed,
                        showReviews.equals("1"), showRatings.equals("1"));

                return;
            }
        } else if ("2".equals(ratingMode)) {
            // In mode "2", the dialog opens when the item is missing or has no "reviewid".
            if (ratingItem == null || !ratingItem.has("reviewid")) {
                RatingDialog dialog = new RatingDialog();
                dialog.show(getHostActivity(),
                        encodedValue,
                        "2",
                        sessionId,
                        "",
                        session.get("name"),
                        "",
                        "", ratingSession.equals("1") && allowSessionRating.equals("1"),
                        reviewSession.equals("1") && allowSessionReview.equals("1"),
                        reviewSession.equals("1") && allowSessionReview.equals("1") && anonymousReviews.equals("1"),
                        isSessionModeration.equals("1"),
                        ratingAllowed,
                        showReviews.equals("1"), showRatings.equals("1"));

                return;
            }
        }

        // This is reached when the item already holds a rating or review, or when the mode is
        // neither "1" nor "2"; existing ratings are shown only if the event allows it, and
        // otherwise a toast says the session has already been rated.
        if (ratingAllowed) {
            RatingDialog dialog = new RatingDialog();
            dialog.showRatingOnly(getHostActivity(),"2",sessionId,session.get("name"),showRatings.equals("1"),showReviews.equals("1"),"","","", ratingSession.equals("1") && allowSessionRating.equals("1"),
                    reviewSession.equals("1") && allowSessionReview.equals("1"));
        } else {
            Toast.makeText(getHostActivity(), localization.ResourceStrings.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

}
