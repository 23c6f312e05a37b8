package app.sessions;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.dasdvswewpowieq_2;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.AgendaHelper;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.AppDialog;
import com.tapcrowd.app.views.AppSettings;
import com.tapcrowd.app.views.Cell;
import data.Database;
import localization.ResourceStrings;
import voting.PollCallbacks;
import voting.PollListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Session detail screen: shows a session's Q&A entry, polls and meeting-invitation responses, and
 * reacts to refresh broadcasts and registration errors.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, PollCallbacks {
    viewmodel.SessionViewModel sessionViewModel;

    private Cell calendarButton;

    // Restarts the host activity with its current intent
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Activity activity = H();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    activity.finish();
                    k2(intent);
                }
            }
            return true;
        }
    });
    private Handler errorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Shows the error text passed under "registrationErrorMessage". Pressing OK closes the
            // dialog and then sends the restart message, so the screen reloads only after the user
            // acknowledges the error.
            AppDialog.OnClickListener dismissListener = new AppDialog.OnClickListener() {
                @Override
                public void onClick(View v, AppDialog dialog) {
                    dialog.dismiss();
                    dismissHandler.sendEmptyMessage(0);
                }
            };
            AppSettings.showDialog(getContext(), false, "", message.getData().getString("registrationErrorMessage"), ResourceStrings.getString("general_alert_button_ok"), dismissListener);

            // Returning false lets the Handler fall through to its own handleMessage as well.
            return false;
        }
    });
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            callCurrentSession(SessionDetailFragment.this);
            if (sessionData != null && sessionData.has("unreadcount")) {
                selectPosition(Integer.parseInt(sessionData.getOrDefault("unreadcount", "0")));
            }
        }
    };
    ApiRecord session;
    View rootView;
    private boolean hasAttendance;
    private volatile String sessionId;
    private volatile String analyticsKey;
    private ApiRecord sessionData;
    private boolean embeddedView;
    private ProgressDialog loadingDialog;
    private SessionFetchTask fetchTask;

    private boolean displayQuestions;
    private boolean actionPerformed = false;
    private boolean allowReviews, allowRatings;
    private String reviewText;
    private int ratingCount, questionCount;

    private String registrantRoles = Constants.DEFAULT_ROLE;
    private String eventId = "";
    private String speakerKey = "";

    private List<PollObject> polls = new ArrayList<>();
    private RecyclerView pollRecyclerView;
    private PollListener pollAdapter;

    private int accentColor = Color.rgb(231, 76, 60);
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    private int colorRegistered = Color.rgb(46, 204, 113);

    Cell agendaCell;
    private AgendaHelper agendaHelper;
    private boolean agendaChanged;
    private boolean agendaLocked;
    private ImageView agendaIcon;
    private LinearLayout agendaIconContainer;

    private String pubnubChannelId;
    private String chatConversationId;

    private TextView registerButton;
    private TextView registrationInfoText;
    private LinearLayout registrationContainer;
    private String registrationStatus;
    private ProgressBar progressBar;

    LinearLayout cellContainer;

    /**
     * Figures out whether a value is non-zero.
     *
     * @param value The value to check.
     * @return Whether the value is non-zero.
     */
    private boolean isNonZero(String value) {
        try {

            if (value.isEmpty()) {
                return false;
            }
            return !value.equalsIgnoreCase("0");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Adds a single Q&A action cell, and only when the session's "allowQandA" is exactly "1".
     * Plain attendees get the ask-a-question launcher unless question display is enabled; speakers
     * of this session, other roles, or attendees with display enabled get the speaker questions
     * list instead.
     */
    private void setupQandA(boolean isEmbedded) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {

            // A missing "reg_roles" value becomes "", which falls back to the default role. For
            // "speaker,admin" only "speaker" is kept.
            registrantRoles = Database.getFirst("registrant", "id", user.UserHelper.getProfile(H()).get("id")).getOrDefault("reg_roles", "");
            if (StringUtils.isEmpty(registrantRoles)) {
                registrantRoles = Constants.DEFAULT_ROLE;
            } else { // Only the first role is used
                String[] roles = registrantRoles.split(",");
                if (roles != null) {
                    registrantRoles = roles[0];
                }
            }
            // The speaker role only counts for speakers of this session
            if (registrantRoles.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                boolean isSpeakerForSession = false;
                String registrantId = user.UserHelper.getRegistrantId(H());
                // The ids are joined straight into the SQL text, so they must be numeric strings
                // for the query to parse.
                String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + session.get("id") + " AND speakers.registrantid= " + registrantId;
                List<ApiRecord> speakers = Database.query(query);
                if (speakers != null && !speakers.isEmpty()) {
                    isSpeakerForSession = true;
                }
                if (!isSpeakerForSession) {
                    registrantRoles = Constants.DEFAULT_ROLE;
                }
            }

            // getFirst is dereferenced without a null check, so the event is expected to have a
            // questionsettings row. "allowanonymous" defaults to "0" when absent.
            ApiRecord questionSettingsRecord = Database.getFirst("questionsettings", "eventid", session.get("eventid"));
            boolean isAnonymousAllowed = questionSettingsRecord.optString("allowanonymous", "0", false).equalsIgnoreCase("1");

            boolean isToShowAction = false;

            // displayQuestions is only read from settings for default-role users; for other roles
            // isToShowAction already selects the speaker branch.
            if (Constants.DEFAULT_ROLE.equals(registrantRoles)) {
                if (questionSettingsRecord.has("displayquestions")) {
                    displayQuestions = questionSettingsRecord.get("displayquestions").equalsIgnoreCase("1");
                }
            } else {
                isToShowAction = true;
            }
            // Either admin has ticked to display questions or a speaker is viewing

            if (!displayQuestions && !isToShowAction) {
                // The cell title comes from the launcher with module type 102, and that launcher
                // is expected to exist.
                ApiRecord question = Database.getFirst("launchers", "moduletypeid", "102");

                // A final copy is needed because the anonymous flag is captured by the anonymous
                // listener class.
                final boolean finalIsAnonymousAllowed = isAnonymousAllowed;
                View.OnClickListener askAQuestionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // sessionId is read when the cell is tapped, not when the cell is built.
                        com.tapcrowd.app.utils.Analytics.INSTANCE.track("askaquestion", "session", sessionId);

                        Intent intentQuestions = new Intent();
                        intentQuestions.putExtra("sessionid", sessionId);
                        intentQuestions.putExtra("eventid", session.get("eventid"));
                        intentQuestions.putExtra("anonymous", finalIsAnonymousAllowed);
                        ActivityLauncher.launch(H(), intentQuestions, ActivityLauncher.ASK_QUESTION, session.get("name"));
                    }
                };
                // The embedded layout uses the agenda-style question icon, while the standalone
                // layout uses the plain one. Both are tinted with "actionImageOverlayColor".
                Cell askAQuestionCell = isEmbedded ? ViewUtils.addEmbeddedActionCell(rootView, question.get("title"), askAQuestionListener, ViewUtils.tintedIcon(H(), R.drawable.icon_question_agenda, ResourceStrings.getColor("actionImageOverlayColor"))) : ViewUtils.addActionCell(rootView, question.get("title"), askAQuestionListener, ViewUtils.tintedIcon(H(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
                askAQuestionCell.setBackgroundDrawable(ViewUtils.selectableBackground());
            } else {
                View.OnClickListener askAQuestionListenerForSpeaker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        com.tapcrowd.app.utils.Analytics.INSTANCE.track("askaquestion", "session", sessionId);

                        Intent intentQuestionsSpeaker = new Intent();
                        intentQuestionsSpeaker.putExtra("sessionid", sessionId);
                        intentQuestionsSpeaker.putExtra("eventid", session.get("eventid"));
                        intentQuestionsSpeaker.putExtra("sessionname", session.get("name"));
                        ActivityLauncher.launch(H(), intentQuestionsSpeaker, ActivityLauncher.SPEAKER_QUESTIONS, session.get("name"));
                    }
                };
                Cell askAQuestionSpeakerCell;
                askAQuestionSpeakerCell = isEmbedded ? ViewUtils.addEmbeddedActionCell(rootView, ResourceStrings.getString(Constants.QUESTIONS_TITLE_KEY), askAQuestionListenerForSpeaker, ViewUtils.tintedIcon(H(), R.drawable.icon_question_agenda, ResourceStrings.getColor("actionImageOverlayColor"))) : ViewUtils.addActionCell(rootView, ResourceStrings.getString(Constants.QUESTIONS_TITLE_KEY), askAQuestionListenerForSpeaker, ViewUtils.tintedIcon(H(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
                askAQuestionSpeakerCell.setBackgroundDrawable(ViewUtils.selectableBackground());
            }

        }
    }

    /**
     * Builds a horizontal, snapping list of voting polls below a 1dp divider, all inside a new
     * container added to rootView.
     */
    private void setupPolls() {
        polls = getVotingPolls();

        pollRecyclerView = new RecyclerView(H());

        RecyclerView.MarginLayoutParams pollParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pollRecyclerView.setLayoutParams(pollParams);

        // The margins are set after the params are attached. This still takes effect because the
        // same object is mutated before layout runs.
        pollParams.setMargins(0, 0, 0, 12);

        pollRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(H(), RecyclerView.HORIZONTAL, false);
        layoutManager.B0(true);
        pollRecyclerView.setLayoutManager(layoutManager);

        // Padding and the margins here are raw pixels, not dp, unlike the divider, which goes
        // through dpToPx.
        pollRecyclerView.setPadding(8, 0, 8, 0);

        View view = new View(H());
        LinearLayout.LayoutParams viewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(1));
        viewLayoutParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2));
        view.setLayoutParams(viewLayoutParams);
        view.setBackgroundColor(Color.parseColor("#f4f6f8"));

        LinearLayout container = ViewUtils.addContainer(rootView);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(12, 6, 12, 6);
        container.setLayoutParams(containerParams);
        container.addView(view);
        container.addView(pollRecyclerView);

        pollAdapter = new PollListener(polls, this, H(), "10", true);
        dasdvswewpowieq_2 snapHelperStart = new dasdvswewpowieq_2();
        snapHelperStart.ergbrbfbfbbbbfb(pollRecyclerView);

        pollRecyclerView.uropiwpdzxcmvxn(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).c1();
                    // User is currently scrolled to this page
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).c1();
                pollAdapter.onListScrolled();
            }
        });

        pollRecyclerView.setAdapter(pollAdapter);
    }

    /**
     * Sends the accept or decline answer for a meeting invitation behind a non-cancelable loading
     * dialog. Any button id other than R.id.accept counts as a decline.
     */
    private void respondToInvitation(final int buttonId) {
        loadingDialog = new ProgressDialog(H());
        loadingDialog.setMessage(ResourceStrings.getString("general_alert_message_loading"));
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        final registration.RegistrationApi.OnRegistrationListener listener = new registration.RegistrationApi.OnRegistrationListener() {
            @Override
            public void onSuccess() {
                String meetingStatus;

                if (buttonId == R.id.accept) {
                    meetingStatus = "confirmed";
                } else {
                    meetingStatus = "declined";
                }

                //Accept = confirmed; decline = declined;
                ContentValues content = new ContentValues();
                content.put("meetingstatus", meetingStatus);
                // Updates the local persprog row first so the reloaded sessions already show the
                // new status. The row is matched on the session and the current attendee.
                Database.update("persprog", content, "sessionid = " + sessionId + " AND attendeeid = " + user.UserHelper.getAttendeeId(getContext()));
                callReloadSessions(SessionDetailFragment.this);
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (meetingStatus.equalsIgnoreCase("confirmed")) {
                    com.tapcrowd.app.utils.Analytics.INSTANCE.track("acceptmeeting", "session", sessionId);
                } else {
                    com.tapcrowd.app.utils.Analytics.INSTANCE.track("declinemeeting", "session", sessionId);
                }

                // The confirmation buttons are hidden only on success; on error they stay visible
                // so the user can answer again.
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // The dialog is dismissed before the alert so the two do not stack.
                AppSettings.showAlert(H(), false, "", message);
            }
        };

        registration.RegistrationApi.respondToMeeting(H(), listener, sessionId, buttonId == R.id.accept);
    }

}
