package app.sessions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import androidx.loader.app.LoaderManager;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.DeviceUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import database.Database;
import java.util.ArrayList;
import java.util.List;
import polls.PollAdapter;
import polls.PollListener;
import resources.ResourceStrings;

public class SessionDetailFragment extends com.tapcrowd.app.BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollListener {

    ApiRecord session;

    private volatile String sessionId;
    private String agendaId;
    private boolean isFromAgenda;
    private boolean isFromAgendaMeeting;
    private boolean isModuleAgenda;
    private boolean hasAgendaChanged;
    private boolean isMyAgenda = false;

    private List<PollObject> polls = new ArrayList<>();
    private String allowRatings = "";
    private String allowReviews = "";
    private volatile String launcherId;
    private PollAdapter pollAdapter;
    private boolean actionPerformed = false;

    private String ratingMode;

    // Shows the rating/review prompt when both the session and the settings allow it
    private void showFeedbackPrompt(final String mSessionID) {
        boolean allowRating = false, allowReview = false;
        // Each flag is set only when its key is present and equals exactly "1"; a missing key or
        // any other value leaves it false.
        if (session.has("allowSessionRating")) if (session.get("allowSessionRating").equals("1"))
            allowRating = true;
        if (session.has("allowsessionreview"))
            if (session.get("allowsessionreview").equals("1")) allowReview = true;
        // The prompt needs the session to allow a feedback kind and the matching setting in
        // allowRatings or allowReviews to be "1"; both settings start as "" and so block the
        // prompt until assigned.
        if ((allowRating && allowRatings.equals("1")) ||
                (allowReview && allowReviews.equals("1"))) {
            executeTask(ratingMode, mSessionID);
        }
    }

    public void updatePolls() {
        if (pollAdapter != null) {
            polls = getVotingPolls();
            pollAdapter.setPolls(polls);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On result 415 with no intent, a new intent carries the event id and a
        // "/launcherId:…/detailId:…" link back to the host activity, which then finishes; a
        // non-null intent passes on untouched.
        if (resultCode == 415) {

            if (null == intent) {
                intent = new Intent();
                intent.putExtra("eventid", session.get("eventid"));
                intent.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + sessionId);
                H().setResult(415, intent);
                H().finish();
            }

        } else if (Activity.RESULT_OK == resultCode) {
            if (null == intent) return;

            String type = intent.getStringExtra("KEY_TYPE");
            if (StringUtils.isNullOrEmpty(type)) return;
            // Only a type extra of "2" opens the feedback prompt; a null, empty or other type is
            // ignored.
            if ("2".equals(type)) {
                showFeedbackPrompt(sessionId);
            }

        } else if (6989 == resultCode) {
            if (null == intent) return;
            // Result 6989 closes the screen only when the intent carries the refresh extra, so the
            // agenda list reloads only after a real change.
            if (!intent.hasExtra("AGENDA_KEY_REFRESH_DATA")) return;

            actionPerformed = true;

            setAgendaResultAndFinish(true);
        }

        // The base class sees every result, including those that already called finish().
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasAgendaChanged = (DeviceUtils.matchesCode("105") || DeviceUtils.matchesCode("110"));
        // The fragment arguments must be non-null here; a missing key keeps the field's default of
        // false.
        Bundle args = M();
        if (args.containsKey("isFromAgenda"))
            isFromAgenda = args.getBoolean("isFromAgenda");
        if (args.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = args.getBoolean("isFromAgendaMeeting");
        }
        if (args.containsKey("isModuleAgenda")) {
            isModuleAgenda = args.getBoolean("isModuleAgenda");
        }
        if (args.containsKey("myagenda")) {
            String myagenda = M().getString("myagenda");
            if (myagenda != null) {
                // Only "1" or "0" change isMyAgenda; any other value leaves it as it was.
                if (myagenda.equalsIgnoreCase("1"))
                    isMyAgenda = true;
                else if (myagenda.equalsIgnoreCase("0"))
                    isMyAgenda = false;
            }
        }
        if (args.containsKey("isChildAgenda")) {
            M().getBoolean("isChildAgenda");
        }

        Z1(true);
        // The receiver is registered on every create, so a matching unregister is needed to avoid
        // a leak.
        BroadcastUtils.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", refreshReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isFromAgenda) {
            // In agenda mode, session is replaced only when both ids are set and the agenda has a
            // record; otherwise the earlier value stays, and it must not be null for the eventid
            // lookup below.
            if (!StringUtils.isNullOrEmpty(sessionId) && !StringUtils.isNullOrEmpty(agendaId)) {
                List<ApiRecord> records = Database.getRecordsForAgenda(agendaId);
                if (records.size() > 0) {
                    session = records.get(0);
                    if (session.get("ismyagenda") != null) {
                        if (session.get("ismyagenda").equalsIgnoreCase("0"))
                            isMyAgenda = false;
                        else if (session.get("ismyagenda").equalsIgnoreCase("1"))
                            isMyAgenda = true;
                    }
                }
            }
        } else {
            session = Database.getRecord("sessions", "id", sessionId);
        }
        if (DeviceUtils.matchesCodeForEvent("10", session.get("eventid"))
                || DeviceUtils.matchesCodeForEvent("107", session.get("eventid"))
                ) {
            String state = session.getOrDefault("meeting", "0");
            // The share item is shown only for non-meeting sessions; a missing "meeting" field
            // counts as "0".
            if (state.equals("0")) {
                MenuItem item = menu.add(Menu.NONE, 498, Menu.NONE,
                        ResourceStrings.getString("session_action_share"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(ViewUtils.getTintedDrawable(H(), com.aventri.test18381.R.drawable.icon_share,
                        ResourceStrings.getColor("navigationColor")));
            }
        }
    }

}
