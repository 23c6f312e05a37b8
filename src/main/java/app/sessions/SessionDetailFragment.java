/*
 * Builds the detail screen for one session, read from the local database using the id in the
 * fragment arguments. onCreateView inflates either the agenda layout or the plain layout,
 * depending on inMyAgenda. It then appends cells for speakers, links, location, notes, chat,
 * questions, ratings, calendar export, attachments, forms and child sessions, and onResume
 * refreshes the invitation bar and the child rows. Agenda changes are written straight to the
 * myagenda table by saveAgendaLocally and removeFromAgenda, or sent through loaders whose results
 * reach onLoadFinished, which updates agendaChanged, the star and the registration labels. Rating
 * and review state is fetched off the main thread by SessionFetchTask and drawn by
 * applySessionState. Several paths end the activity through setAgendaResultAndFinish, which
 * reports the agenda state to the caller.
 */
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
import androidx.recyclerview.widget.PagerSnapHelper;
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
import voting.PollCallbacks;
import voting.PollAdapter;
import java.util.ArrayList;
import java.util.List;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.WindowManager;
import android.widget.Toast;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.NetworkMessages;
import rating.RatingDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.widget.RatingBar;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import resources.ResourceStrings;
import android.graphics.drawable.GradientDrawable;
import account.UserSession;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.modules.agenda.AgendaTimes;
import com.tapcrowd.app.utils.DateTimeFormatter;
import com.tapcrowd.app.utils.TimeFormatter;
import com.tapcrowd.app.views.StatusLabel;
import androidx.core.content.ContextCompat;
import java.util.Arrays;
import java.util.LinkedList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.RelativeLayout;
import androidx.viewpager.widget.ViewPager;
import com.tapcrowd.app.utils.DeviceUtils;
import com.tapcrowd.app.utils.SessionRegistrationHelper;
import com.tapcrowd.app.utils.ImagePagerAdapter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import com.tapcrowd.app.utils.BroadcastUtils;
import database.Database;
import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.widget.ScrollView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import banners.BannerHelper;
import chat.ChatClient;
import com.tapcrowd.app.modules.Gallery;
import com.tapcrowd.app.modules.agenda.AgendaQueries;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.FileUtils;
import com.tapcrowd.app.utils.FormsHelper;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.ModuleUtils;
import com.tapcrowd.app.utils.TrackingService;
import com.tapcrowd.app.views.ExpandableHtmlDescriptionView;
import viewmodels.SessionViewModel;
import android.net.Uri;
import android.provider.Settings;
import androidx.loader.content.Loader;
import com.tapcrowd.app.modules.agenda.AgendaService;
import com.tapcrowd.app.utils.AppConfig;
import com.tapcrowd.app.utils.EventFeatures;
import loaders.AsyncOperationLoader;
import androidx.lifecycle.Observer;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.ShareUtils;
import rating.RatingPresenter;
import rating.RatingView;
import rating.SessionApi;
import java.lang.ref.WeakReference;

/**
 * Session detail screen: shows a session's Q&A entry, polls and meeting-invitation responses, and
 * reacts to refresh broadcasts and registration errors.
 * <p>
 * Shows session rows and handles adding sessions to the agenda and removing them through
 * AgendaManager. It acts as its own click, loader and agenda listener.
 */
// Detail screen of a single session: its child sessions, the agenda toggle, the badge,
// sharing and the loader callbacks.
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>,
        PollCallbacks, RatingView {

    /**
     * The calendar cell that was tapped last. onRequestPermissionsResult reads its title after
     * request 82 is granted, and that request is only made from the click handler that assigns
     * this field, so the field is set by then.
     */
    Cell calendarButton;

    // Restarts the host activity with its current intent
    private Handler dismissHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Closes the progress dialog that the register and unregister buttons show before
            // handing it to the registration helper, if it is still on screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            Activity activity = getActivity();
            if (activity != null) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    // The activity is finished before its own intent is started again, so
                    // onCreateView runs afresh and reads the new registration state from the
                    // database.
                    activity.finish();
                    startActivity(intent);
                }
            }
            return true;
        }
    });
    /**
     * Shows the registration error taken from the bundle key registrationErrorMessage in a dialog
     * with one button. Pressing OK dismisses the dialog and then messages dismissHandler, so a
     * failed registration also ends in the screen restart.
     */
    private Handler errorHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            AppDialog.OnClickListener dismissListener = new AppDialog.OnClickListener() {
                @Override
                public void onClick(View v, AppDialog dialog) {
                    dialog.dismiss();
                    dismissHandler.sendEmptyMessage(0);
                }
            };
            AppSettings.showDialog(getContext(), false, "", message.getData().getString("registrationErrorMessage"), ResourceStrings.getString("general_alert_button_ok"), dismissListener);

            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing by default.
            return false;
        }
    });
    /**
     * Registered in onCreate for the package's ACTION_UPDATE_LAUNCHER broadcast and unregistered
     * in onDestroy. Each broadcast rereads the conversation row and pushes its unread count into
     * the view model, which the observer set up in updateBadge turns into the chat badge.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            reloadConversation();
            if (sessionData != null && sessionData.has("unreadcount")) {
                // The unreadcount text is parsed as an int, so "3" becomes badge value 3;
                // selectPosition ignores negative values.
                selectPosition(Integer.parseInt(sessionData.getOrDefault("unreadcount", "0")));
            }
        }
    };
    /**
     * The session row this screen shows. It is reassigned from the database in many places
     * (reloadSessions, handleScheduleToggle, getExportedCalendarId, the loader results), so a
     * reference held across those calls may point to an older record.
     */
    ApiRecord session;
    View rootView;
    /**
     * Read only in onCreateView, where the first agenda load through loader 100034 runs only while
     * this is false.
     */
    private boolean hasAttendance;
    /**
     * Id of the displayed session, taken from the "id" argument or, after recreation without
     * arguments, from the saved state written in onSaveInstanceState.
     */
    private volatile String sessionId;
    /**
     * Title passed to AgendaHelper.show or showForAgenda: the module title in the agenda layout,
     * the launcher title otherwise. It is set in onCreateView and again when loader 100034
     * finishes.
     */
    private volatile String analyticsKey;
    /**
     * Holds the chat conversation row, not the session. It is filled by reloadConversation or
     * getOrCreateConversation, and updateBadge changes the badge only once it is non-null.
     */
    private ApiRecord sessionData;
    private boolean embeddedView;
    /**
     * Dialog shown while respondToInvitation waits for the server; both listener callbacks dismiss
     * it, and onDestroyView drops the reference.
     */
    private ProgressDialog loadingDialog;
    private SessionFetchTask fetchTask;

    /**
     * Set from questionsettings.displayquestions for default-role users in setupQandA. When true,
     * those users get the questions list instead of the ask form.
     */
    private boolean displayQuestions;
    /**
     * Set once an agenda action has run. onBackPressed checks it so that a plain back press
     * reports AGENDA_KEY_REFRESH_DATA as false.
     */
    private boolean actionPerformed = false;
    private String reviewText;
    /**
     * questionCount is filled in bindSession with the titleFontColor color value and used there as
     * the fill and label color of the plain-layout buttons.
     */
    private int ratingCount, questionCount;

    /**
     * First comma-separated entry of the user's reg_roles, or Constants.DEFAULT_ROLE when none is
     * stored. setupQandA also drops a speaker role back to the default for users who do not speak
     * at this session.
     */
    private String registrantRoles = Constants.DEFAULT_ROLE;
    private String eventId = "";
    private String speakerKey = "";

    /**
     * Polls shown by the horizontal list that setupPolls builds; updatePolls refills them through
     * the same adapter.
     */
    private List<PollObject> polls = new ArrayList<>();
    private RecyclerView pollRecyclerView;
    private PollAdapter pollAdapter;

    /**
     * Used for the full label, paired with colorRegistrationRequired for the registration required
     * label and colorRegistered for the registered label in showFullState, hideFullState and
     * onLoadFinished.
     */
    private int accentColor = Color.rgb(231, 76, 60);
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    private int colorRegistered = Color.rgb(46, 204, 113);

    /**
     * Created in onCreateView only when the session's allowAddToConfbag is "1"; onResume refreshes
     * it when set.
     */
    private AgendaHelper agendaHelper;
    /**
     * Whether the session is in the user's agenda, as last seen. It is read from the ismyagenda
     * column in onCreateView and for loader 100034, and set by saveAgendaLocally, removeFromAgenda
     * and the 100020/100021 results. It picks the filled or empty star and is returned to the
     * caller as AGENDA_KEY_STATUS.
     */
    private boolean agendaChanged;
    /**
     * True when the session requires registration and AgendaManager reports registration open.
     * Agenda changes then update the register buttons and status labels instead of only the star.
     */
    private boolean agendaLocked;
    /**
     * Found only when the agenda layout is inflated; in the plain layout it stays null.
     */
    private ImageView agendaIcon;
    private LinearLayout agendaIconContainer;

    /**
     * Chat channel id from the session's pubnubchannelid column. It is used to subscribe the chat
     * client and is stored when a conversation row is created.
     */
    private String pubnubChannelId;
    /**
     * Conversation id from sessionChatConversationId, or from the activity intent's "id" extra
     * when it is still null at lookup time.
     */
    private String chatConversationId;

    /**
     * Register button of the visible registration block. bindSession assigns it together with
     * subtitleView, which holds the unregister button, so showFullState, hideFullState and the
     * loader results can flip them later.
     */
    private TextView registerButton;
    private TextView registrationInfoText;
    private LinearLayout registrationContainer;
    private String registrationStatus;
    /**
     * Present only in the agenda layout. resetViews and hideProgress switch it together with the
     * window's not-touchable flag.
     */
    private ProgressBar progressBar;

    /**
     * Holds the child-session rows. onCreateView creates it only when child sessions exist, and
     * onResume draws rows only when it is non-null.
     */
    LinearLayout cellContainer;

    /**
     * Figures out whether a value is non-zero.
     *
     * @param value The value to check.
     * @return Whether the value is non-zero.
     */
    private boolean isNonZero(String value) {
        try {

            // A null value throws NullPointerException here, which the catch turns into false. So
            // null, "" and "0" count as zero, and any other text, such as "12" or "abc", counts as
            // non-zero.
            if (value.isEmpty()) {
                return false;
            }
            return !value.equalsIgnoreCase("0");
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /** True when the session's exported_calendar_id names an event of the device calendar. */
    private boolean hasCalendarEvent(String calendarId) {
        // The id is stored as text and set to "0" after a removal; both "0" and "" mean no
        // exported event.
        return isNonZero(calendarId);
    }

    /**
     * Adds one questions cell for a session whose allowQandA is "1": the ask-a-question form for
     * default-role users when questions are not displayed, and the questions list otherwise.
     * isEmbedded picks the agenda-styled cell and icon over the plain ones.
     */
    private void setupQandA(boolean isEmbedded) {
        if (session.has("allowQandA") && session.get("allowQandA").equals("1")) {

            // Re-reads the roles here rather than reusing the value from onCreateView; an empty
            // result falls back to the default role.
            registrantRoles = Database.querySingle("registrant", "id", UserSession.getCurrentUser(getActivity()).get("id")).getOrDefault("reg_roles", "");
            if (StringUtils.isEmpty(registrantRoles)) {
                registrantRoles = Constants.DEFAULT_ROLE;
            } else { // Only the first role is used
                // Keeps the first entry, so "A,B" becomes "A".
                String[] roles = registrantRoles.split(",");
                if (roles != null) {
                    registrantRoles = roles[0];
                }
            }
            // The speaker role only counts for speakers of this session
            if (registrantRoles.equalsIgnoreCase(Constants.SPEAKER_ROLE)) {
                boolean isSpeakerForSession = false;
                String registrantId = UserSession.getCurrentUser(getActivity()).get("id");
                // Joins speakers to speaker_session and keeps the rows for this session whose
                // registrantid is the current user; any returned row means the user speaks here.
                String query = "SELECT speakers.registrantid FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid = " + session.get("id") + " AND speakers.registrantid= " + registrantId;
                List<ApiRecord> speakers = Database.rawQuery(query);
                if (speakers != null && !speakers.isEmpty()) {
                    isSpeakerForSession = true;
                }
                if (!isSpeakerForSession) {
                    registrantRoles = Constants.DEFAULT_ROLE;
                }
            }

            // querySingle gives an empty record when the event has no questionsettings row.
            // "allowanonymous" defaults to "0" when absent.
            ApiRecord questionSettingsRecord = Database.querySingle("questionsettings", "eventid", session.get("eventid"));
            // Only an exact "1", in any case, allows anonymous questions.
            boolean isAnonymousAllowed = questionSettingsRecord.optString("allowanonymous", "0", false).equalsIgnoreCase("1");

            boolean isToShowAction = false;

            // Only default-role users read displayquestions. Any other role, including a speaker
            // role kept above, sets isToShowAction and goes to the questions list.
            if (Constants.DEFAULT_ROLE.equals(registrantRoles)) {
                if (questionSettingsRecord.has("displayquestions")) {
                    displayQuestions = questionSettingsRecord.get("displayquestions").equalsIgnoreCase("1");
                }
            } else {
                isToShowAction = true;
            }
            // Either admin has ticked to display questions or a speaker is viewing

            if (!displayQuestions && !isToShowAction) {
                // The form cell takes its title from the launcher with moduletypeid 102, the same
                // module type that onCreateView counts before calling this method.
                ApiRecord question = Database.querySingle("launchers", "moduletypeid", "102");

                // Copied into a final local so the anonymous listener can capture it; it reaches
                // the form as the boolean "anonymous" extra.
                final boolean finalIsAnonymousAllowed = isAnonymousAllowed;
                View.OnClickListener askAQuestionListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        TrackingService.instance.trackAction("askaquestion", "session", sessionId);

                        Intent intentQuestions = new Intent();
                        intentQuestions.putExtra("sessionid", sessionId);
                        intentQuestions.putExtra("eventid", session.get("eventid"));
                        intentQuestions.putExtra("anonymous", finalIsAnonymousAllowed);
                        ActivityLauncher.launch(getActivity(), intentQuestions, ActivityLauncher.ASK_QUESTION, session.get("name"));
                    }
                };
                Cell askAQuestionCell = isEmbedded ? ViewUtils.addAgendaCell(rootView, question.get("title"), askAQuestionListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question_agenda, ResourceStrings.getColor("actionImageOverlayColor"))) : ViewUtils.addCell(rootView, question.get("title"), askAQuestionListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
                askAQuestionCell.setBackgroundDrawable(ViewUtils.selectableBackground());
            } else {
                View.OnClickListener askAQuestionListenerForSpeaker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        TrackingService.instance.trackAction("askaquestion", "session", sessionId);

                        Intent intentQuestionsSpeaker = new Intent();
                        intentQuestionsSpeaker.putExtra("sessionid", sessionId);
                        intentQuestionsSpeaker.putExtra("eventid", session.get("eventid"));
                        intentQuestionsSpeaker.putExtra("sessionname", session.get("name"));
                        ActivityLauncher.launch(getActivity(), intentQuestionsSpeaker, ActivityLauncher.SPEAKER_QUESTIONS, session.get("name"));
                    }
                };
                Cell askAQuestionSpeakerCell;
                askAQuestionSpeakerCell = isEmbedded ? ViewUtils.addAgendaCell(rootView, ResourceStrings.getString(Constants.QUESTIONS_TITLE_KEY), askAQuestionListenerForSpeaker, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question_agenda, ResourceStrings.getColor("actionImageOverlayColor"))) : ViewUtils.addCell(rootView, ResourceStrings.getString(Constants.QUESTIONS_TITLE_KEY), askAQuestionListenerForSpeaker, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
                askAQuestionSpeakerCell.setBackgroundDrawable(ViewUtils.selectableBackground());
            }

        }
    }

    /**
     * Builds a horizontal, snapping list of this session's visible polls under a one-pixel
     * divider, appended to rootView through ViewUtils.addContainer. onCreateView calls it only
     * when hasAgendaChanged holds, and updatePolls later reuses the adapter made here.
     */
    private void setupPolls() {
        polls = getVotingPolls();

        pollRecyclerView = new RecyclerView(getActivity());

        // The params object is attached first and its margins are set afterwards. This still takes
        // effect because the view keeps the same object, so the bottom margin of 12 applies when
        // it is laid out.
        RecyclerView.MarginLayoutParams pollParams = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pollRecyclerView.setLayoutParams(pollParams);

        pollParams.setMargins(0, 0, 0, 12);

        pollRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        layoutManager.setItemPrefetchEnabled(true);
        pollRecyclerView.setLayoutManager(layoutManager);

        // Padding and margins here are raw pixels, unlike the divider height and margin, which go
        // through dpToPx.
        pollRecyclerView.setPadding(8, 0, 8, 0);

        View view = new View(getActivity());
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

        // The adapter receives this fragment as its PollCallbacks, so poll events come back here.
        pollAdapter = new PollAdapter(polls, this, getActivity(), "10", true);
        // The snap helper makes each fling settle on a single poll card.
        PagerSnapHelper snapHelperStart = new PagerSnapHelper();
        snapHelperStart.attachToRecyclerView(pollRecyclerView);

        pollRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
                    // User is currently scrolled to this page
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((LinearLayoutManager) recyclerView.getLayoutManager()).getChildCount();
                // Every scroll step notifies the adapter through onListScrolled.
                pollAdapter.onListScrolled();
            }
        });

        pollRecyclerView.setAdapter(pollAdapter);
    }

    /**
     * Sends the accept or decline answer for a meeting invitation. buttonId equal to R.id.accept
     * means accept, and any other id means decline. On success the local persprog row gets
     * meetingstatus "confirmed" or "declined" and the attendee popup is redrawn; on error the
     * server message is shown. In onClick only the accept button calls this, while decline first
     * opens a separate screen.
     */
    private void respondToInvitation(final int buttonId) {
        loadingDialog = new ProgressDialog(getActivity());
        loadingDialog.setMessage(ResourceStrings.getString("general_alert_message_loading"));
        // Not cancelable, so the user waits for one of the two listener callbacks, both of which
        // dismiss it.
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
                // Only the row for this session and the current attendee is updated; other columns
                // keep their values.
                Database.update("persprog", content, "sessionid = " + sessionId + " AND attendeeid = " + UserSession.getAttendeeId(getContext()));
                reloadSessions();
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }

                if (meetingStatus.equalsIgnoreCase("confirmed")) {
                    TrackingService.instance.trackAction("acceptmeeting", "session", sessionId);
                } else {
                    TrackingService.instance.trackAction("declinemeeting", "session", sessionId);
                }

                // The accept/decline bar is hidden after an answer. onResume shows it again only
                // while a row still reads "awaiting response".
                rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
            }

            @Override
            public void onError(String message) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                AppSettings.showMessage(getActivity(), false, "", message);
            }
        };

        registration.RegistrationApi.respondToMeeting(getActivity(), listener, sessionId, buttonId == R.id.accept);
    }

    private Cell agendaCell;
    private String ratingMode;

    /**
     * Draws the meeting attendee popup: one line per persprog attendee, led by an icon for
     * confirmed, declined, or any other status. It returns early for sessions that are not
     * meetings and draws nothing when there are no attendees. A tap opens the single attendee, or
     * the session's attendee list when there are two or more.
     */
    private void showAttendees() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        final List<ApiRecord> attendees = loadMeetingAttendees(sessionId);

        if (!session.getOrDefault("meeting", "0").equals("1")) {
            return;
        }

        if (attendees.size() > 0) {
            // Each icon is bounded to 48 by 48 pixels because an ImageSpan draws its drawable at
            // its bounds, which start empty.
            Drawable yesImage = getContext().getResources().getDrawable(R.drawable.meeting_accepted);
            yesImage.setBounds(0, 0, 48, 48);
            Drawable noImage = getContext().getResources().getDrawable(R.drawable.meeting_declined);
            noImage.setBounds(0, 0, 48, 48);
            Drawable maybeImage = getContext().getResources().getDrawable(R.drawable.meeting_pending);
            maybeImage.setBounds(0, 0, 48, 48);

            CharSequence meetingDetails = "";
            for (int i = 0, size = attendees.size(); i < size; i++) {
                final ApiRecord a = attendees.get(i);
                final String name = StringUtils.getFullName(a.get("firstname"), a.get("name"));
                // The two leading spaces give the span characters to cover: the icon replaces
                // index 0, and the second space separates it from the name.
                SpannableString span = new SpannableString("  " + name);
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
                // meetingDetails starts as "", so the first span is taken as is and later ones are
                // joined after a newline; three attendees give three lines.
                if (meetingDetails.equals("")) {
                    meetingDetails = span;

                } else {
                    meetingDetails = TextUtils.concat(meetingDetails, "\n", span);
                }
            }
            // reloadSessions can run this several times, from onResume and after an invitation
            // answer, so the previous popup is emptied before a new one is made.
            if (agendaCell != null) {
                agendaCell.removeAllViews();
            }

            agendaCell = ViewUtils.showPopup(
                    rootView, new SpannableString(meetingDetails),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (attendees.size() == 1) {
                                Intent myIntent = new Intent();
                                myIntent.putExtra("id", attendees.get(0).get("id"));
                                ActivityLauncher.launchForResult(
                                        getActivity(), myIntent,
                                        ActivityLauncher.REQUEST_ATTENDEE,
                                        ResourceStrings.getString("attendee_title_detail"), 0);
                            } else {
                                Intent myIntent = new Intent();
                                myIntent.putExtra("sessionid", sessionId);
                                myIntent.putExtra("eventid", session.get("eventid"));
                                ActivityLauncher.launchForResult(
                                        getActivity(), myIntent,
                                        ActivityLauncher.REQUEST_SESSION_ATTENDEES,
                                        ResourceStrings.getString("attendee_title_detail"), 0);
                            }
                        }
                    }, 0, ViewUtils.tintedDrawable(
                            getActivity(),
                            R.drawable.icon_contact,
                            ResourceStrings.getColor("actionImageOverlayColor")));
            agendaCell.setBackgroundDrawable(ViewUtils.getPopupBackground());
            agendaCell.setLayoutParams(lp);
        }
    }

    /**
     * Rereads the conversation row on every call and never inserts one, unlike
     * getOrCreateConversation; the intent's "id" extra is used only when no conversation id is
     * known yet.
     */
    private ApiRecord reloadConversation() {
        if (chatConversationId == null) {
            chatConversationId = getActivity().getIntent().getStringExtra("id");
        }
        sessionData = Database.querySingle("conversation", "id", chatConversationId);
        return sessionData;
    }

    /**
     * Reads the session again and shows its attendees' meeting status, so an answer stored in
     * persprog shows at once.
     */
    private void reloadSessions() {
        session = Database.querySingle("sessions", "id", sessionId);
        showAttendees();
    }

    /**
     * Returns attendees joined with their persprog row for this session, sorted by first name and
     * then name; each record also carries that row's meetingstatus.
     */
    private List<ApiRecord> loadMeetingAttendees(String sessionId) {
        // Quotes are doubled so the id stays inside the SQL string literal
        return Database.rawQuery(String.format("SELECT attendees.*, persprog.meetingstatus " +
                "FROM attendees " +
                "INNER JOIN persprog " +
                "ON attendees.id == persprog.attendeeid " +
                "WHERE persprog.sessionid == '%1$s' " +
                "ORDER BY firstname, name", String.valueOf(sessionId).replace("'", "''")));
    }

    /**
     * Unlike reloadConversation, this queries only while sessionData is null, so once it is set the
     * database is not read again.
     */
    private ApiRecord getOrCreateConversation() {
        // The lookup and the insert happen only on the first call. When no row with this id exists
        // (no "id" key in the result), one is inserted with the channel, event and session name
        // and then read back, so sessionData holds the stored row.
        if (sessionData == null) {
            if (chatConversationId == null) {
                chatConversationId = getActivity().getIntent().getStringExtra("id");
            }
            sessionData = Database.querySingle("conversation", "id", chatConversationId);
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
     * Rereads the session first so the id reflects the latest calendar add or remove, which also
     * replaces the session field. The result is "" when the column is absent.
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
        // Returns visible polls of the current event for this session; the session id is bound as
        // the ? argument.
        String sql = "SELECT * FROM votingpolls WHERE sessionid = ? AND " +
                "votingpolls.visible = 1 AND " +
                "votingpolls.eventid == " + com.tapcrowd.app.utils.Analytics.getInstance().getEventId();
        Cursor cursor = Database.getReadableDb().rawQuery(sql, new String[]{String.valueOf(sessionId)});
        List<PollObject> menuItems = new ArrayList<>();
        menuItems = new PollObject().fromCursor(cursor);
        // fromCursor has read all rows into PollObjects by the time the cursor is closed here.
        cursor.close();
        return menuItems;
    }

    /**
     * At most one rating or review fetch is tracked at a time: executeTask cancels the previous
     * one, and onDestroy cancels the current one.
     */
    private SessionFetchTask loadTask;

    /**
     * The tag "1" fetches ratings and "2" fetches reviews. value becomes params[0] in
     * doInBackground, which makes no request when it is empty.
     */
    private void executeTask(String tag, String value) {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new SessionFetchTask(this, tag);
        loadTask.execute(value);
    }

    /**
     * Undoes resetViews: hides the spinner and makes the window accept touches again.
     * getActivity() is dereferenced, so this needs an attached activity.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    /**
     * Gates setupPolls in onCreateView and the RatingPresenter load in onResume.
     */
    private boolean hasAgendaChanged;

    private int resultCode;

    // Adds the session to the personal agenda or removes it, locally or through the server
    private void handleScheduleToggle() {
        // The session is reread so that isfull and the times are current before the checks below.
        session = Database.querySingle("sessions", "id", sessionId);

        // Shows the spinner and blocks touches. The branches below end this with hideProgress,
        // either directly or through the dialog, save or loader they start.
        resetViews();
        String date = session.get("date"), startTime = session.get("starttime"),
                endTime = session.get("endtime");
        boolean isSessionFull = session.get("isfull").equalsIgnoreCase("1");

        // With the agenda kept on the device, changes go to the myagenda table; otherwise they go
        // through the server and need a network and a logged-in user.
        if (AgendaManager.getInstance().isEnabled()) {
            if (AgendaManager.getInstance().isReadOnly()) {
                hideProgress();
                Toast.makeText(getActivity(),
                        ResourceStrings.getString(
                                "agenda_info_msg_not_allow_to_perform_this_action"), Toast.LENGTH_LONG).show();
            } else if (!agendaChanged) {
                // A conflict matters only when overlaps are not allowed. The user is asked to drop
                // the conflicting sessions, and this session goes along as mainRecord so that it
                // is saved once they are removed.
                if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, startTime, endTime)) {
                    confirmRemoveAgendaItems(AgendaManager.getInstance().getConflictingSessions(date, startTime, endTime),
                            true,
                            ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"),
                            session);
                    return;
                }
                if (isSessionFull) {
                    Toast.makeText(getActivity(), ResourceStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                    hideProgress();
                    return;
                }
                AgendaManager.getInstance().hasScheduleConflict(date, startTime, endTime);
                saveAgendaLocally(session, false);
            } else {
                List<ApiRecord> lstItem = new ArrayList<>();
                lstItem.add(session);
                // Already in the agenda: the removal is confirmed first, and add=true makes it a
                // local delete through removeFromAgenda.
                confirmRemoveFromAgenda(lstItem, true,
                        ResourceStrings.getString("agenda_remove_alert_message"), false, null);
            }
        } else if (NetworkUtils.isOnline(getActivity())) {
            if (AgendaManager.getInstance().isReadOnly()) {
                hideProgress();
                Toast.makeText(getActivity(),
                        ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"),
                        Toast.LENGTH_LONG).show();
            } else if (UserSession.getCurrentUser(getActivity()) == null ||
                    UserSession.getCurrentUser(getActivity()).get("id") == null) {
                showLoginPrompt();
                hideProgress();
            } else if (!agendaChanged) {
                if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, startTime, endTime)) {
                    // Online path: add=false makes each confirmed removal go through
                    // refreshAgendaStatus and loader 100021, with this session sent along to be
                    // added afterwards.
                    confirmRemoveAgendaItems(AgendaManager.getInstance().getConflictingSessions(date, startTime, endTime),
                            false,
                            ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"),
                            session);
                    return;
                }
                if (isSessionFull) {
                    Toast.makeText(getActivity(), ResourceStrings.getString("session_label_full"), Toast.LENGTH_LONG).show();
                    hideProgress();
                    return;
                }
                AgendaManager.getInstance().hasScheduleConflict(date, startTime, endTime);
                // addToAgenda starts loader 100020; the star and labels change only when
                // onLoadFinished receives the server answer.
                addToAgenda(session);

            } else {
                List<ApiRecord> lstItem = new ArrayList<>();
                lstItem.add(session);
                confirmRemoveFromAgenda(lstItem, false, ResourceStrings.getString("agenda_remove_alert_message"),
                        false, null);
            }
        } else {
            hideProgress();
            Toast.makeText(getActivity(), ResourceStrings.getString(NetworkMessages.NO_NETWORK_MESSAGE),
                    Toast.LENGTH_LONG).show();
        }
        // Runs after the toast, login-prompt, add and remove branches; only the conflict and
        // full-session returns skip it. The activity then ends with result code 6989 and a refresh
        // request.
        actionPerformed = true;
        setAgendaResultAndFinish(true);
    }

    /** Fetches the state of the rating ("1") or review ("2") row again; nothing when neither is shown. */
    @Override
    public void reloadRatingState() {
        if (ratingMode != null) {
            executeTask(ratingMode, sessionId);
        }
    }

    /**
     * Opens the rating dialog when the user has no rating or review yet for the current
     * ratingMode. Otherwise it opens the read-only view when ratings or reviews are shown
     * publicly, and a toast when neither is. An event setting and the matching session flag must
     * both be "1" for a rating or review to be offered.
     */
    private void openRating(ApiRecord ratingItem) {
        TrackingService.instance.trackAction("sessionrating", "session", session.get("id"));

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

        // Any value other than "1" becomes "0"; for example "true" becomes "0".
        allowSessionRating = session.getOrDefault("allowSessionRating", "0");
        allowSessionRating = allowSessionRating.equals("1") ? "1" : "0";

        allowSessionReview = session.getOrDefault("allowsessionreview", "0");
        allowSessionReview = allowSessionReview.equals("1") ? "1" : "0";

        // The read-only view is possible when either the review list or the rating list is shown
        // publicly.
        boolean ratingAllowed = showReviews.equals("1") || showRatings.equals("1");

        if ("1".equals(ratingMode)) {
            String deviceId = "";
            String ratingStatus = "";
            String rating = "";

            if (ratingItem != null) {
                deviceId = ratingItem.getOrDefault("deviceid", "");
            }

            if (ratingItem != null) {
                rating = ratingItem.getOrDefault("ownrating", "");
            }

            if (ratingItem != null) {
                ratingStatus = ratingItem.getOrDefault("ratingstatus", "");
            }

            // No rating yet means no device id, no status, and an own rating that is empty, "0" or
            // "0.0". An ownrating of "4.0" therefore skips the dialog and falls through to the
            // read-only view below.
            if (StringUtils.isEmpty(deviceId) && StringUtils.isEmpty(ratingStatus) &&
                    (StringUtils.isEmpty(rating)
                            || "0.0".equals(rating)
                            || "0".equals(rating))) {
                RatingDialog dialog = new RatingDialog();
                dialog.show(getActivity(),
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
            // In review mode, a null result or a record without reviewid means the user has not
            // reviewed yet.
            if (ratingItem == null || !ratingItem.has("reviewid")) {
                RatingDialog dialog = new RatingDialog();
                dialog.show(getActivity(),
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

        // Reached when the user has already rated or reviewed: the read-only list if either list
        // is shown, otherwise the already-rated toast.
        if (ratingAllowed) {
            RatingDialog dialog = new RatingDialog();
            dialog.showRatingOnly(getActivity(),"2",sessionId,session.get("name"),showRatings.equals("1"),showReviews.equals("1"),"","","", ratingSession.equals("1") && allowSessionRating.equals("1"),
                    reviewSession.equals("1") && allowSessionReview.equals("1"));
        } else {
            Toast.makeText(getActivity(), ResourceStrings.getString("rating_alert_message_already_rated"), Toast.LENGTH_SHORT).show();
        }
    }

    // True if this session is in the current user's agenda
    private boolean inMyAgenda;
    /**
     * Status label row of the registration block, assigned in bindSession. showFullState,
     * hideFullState and the loader results rebuild its children.
     */
    private LinearLayout tagContainer;
    /**
     * Holds the unregister button assigned in bindSession; it is passed as the unregisterButton
     * argument to showFullState and hideFullState.
     */
    private TextView subtitleView;

    /**
     * Shows a dialog to confirm removing the given items from the agenda.
     */
    private void confirmRemoveAgendaItems(List<ApiRecord> items, boolean add, String message, ApiRecord mainRecord) {
        // On yes, each item is marked ismyagenda "0" and removed, locally when add is true and
        // through the server when add is false. mainRecord is passed with every item so the new
        // session gets saved after the removal.
        AppDialog.OnClickListener confirmListener = (v, dialog) -> {

            agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
            agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));

            for (ApiRecord item : items) {
                item.fields.put("ismyagenda", "0");
                if (add)
                    removeFromAgenda(item, mainRecord);
                else
                    refreshAgendaStatus(item, mainRecord);

                dialog.dismiss();
            }

        };
        // Cancel leaves the agenda unchanged and ends the spinner that the caller's resetViews
        // started.
        AppDialog.OnClickListener cancelListener = (v, dialog) -> {
            if (dialog != null) {
                dialog.dismiss();
                hideProgress();
            }
        };

        AppSettings.showDialog(getActivity(), false, "", message,
                ResourceStrings.getString("general_alert_button_yes"),
                ResourceStrings.getString("general_alert_button_no"), confirmListener, cancelListener);
    }

    /**
     * Asks before removing items from the agenda. userInitAgenda true means the tap came from a
     * child row: the main star stays as it is, and the row is rebound through holder with
     * ismyagenda "0" so it shows the empty star.
     */
    private void confirmRemoveFromAgenda(final List<ApiRecord> items, final boolean add, String message, final boolean userInitAgenda, final SessionRowHolder holder) {
        AppDialog.OnClickListener confirmListener = (v, dialog) -> {

            // For the shown session under registration lock, the register button and the
            // registration required label come back before the removal runs.
            if (inMyAgenda && agendaLocked && !userInitAgenda)
                showFullState(registerButton, subtitleView, tagContainer);

            if (!userInitAgenda) {
                agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
            }
            agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));

            for (ApiRecord item : items) {
                if (add)
                    removeFromAgenda(item, null);
                else
                    refreshAgendaStatus(item, null);

                // Child rows are rebound only after the removal call, so the rebound row's star
                // handler sees the new "0" state.
                if (userInitAgenda) {
                    item.fields.put("ismyagenda", "0");
                    bindSessionRow(holder, item);
                }

            }
            dialog.dismiss();
        };
        AppDialog.OnClickListener cancelListener = (v, dialog) -> {
            if (dialog != null) {
                dialog.dismiss();
                hideProgress();
            }
        };
        AppSettings.showDialog(getActivity(), false, "", message,
                ResourceStrings.getString("general_alert_button_yes"),
                ResourceStrings.getString("general_alert_button_no"), confirmListener, cancelListener);
    }

    /**
     * Starts or restarts the loader with the given id for this event's agenda, and only when
     * online; clear first shows the spinner. onCreateView calls it with 100034, whose result
     * rereads ismyagenda and rebinds the session.
     */
    private void loadAgenda(boolean clear, int loaderId) {
        if (clear)
            resetViews();
        if (NetworkUtils.isOnline(getActivity())) {
            List<ParcelableNameValuePair> params = new ArrayList<>();
            params.add(new ParcelableNameValuePair("eventid",
                    Analytics.getInstance().getEventId()));
            QuestionRequestObject requestObject = new QuestionRequestObject(
                    params, false);

            AsyncInputOperations inputOperation = new AsyncInputOperations(loaderId, requestObject);
            Bundle args = new Bundle();
            args.putParcelable("agendaRequestObject", inputOperation);
            // initLoader on an existing id keeps the old loader and ignores the new arguments, so
            // restartLoader is used when one exists; forceLoad makes either one fetch now.
            if (getActivity().getSupportLoaderManager().getLoader(loaderId) == null) {
                getActivity().getSupportLoaderManager().initLoader(loaderId, args, this).forceLoad();
            } else {
                getActivity().getSupportLoaderManager().restartLoader(loaderId, args, this).forceLoad();
            }
        }
    }

    /**
     * Sets the correct resultcode and finishes the activity.
     */
    private void setAgendaResultAndFinish(boolean callService) {
        Intent dataIntent = new Intent();

        // AGENDA_KEY_REFRESH_DATA tells the caller whether to refresh: true after an action, false
        // from a plain back press. AGENDA_KEY_STATUS carries agendaChanged.
        dataIntent.putExtra("AGENDA_KEY_REFRESH_DATA", callService);
        dataIntent.putExtra("AGENDA_KEY_STATUS", agendaChanged);
        // The same code 6989 is matched in onActivityResult, so a nested detail screen that
        // finishes this way makes its parent pass the result on in turn.
        getActivity().setResult(6989, dataIntent);
        finishWithResult(6989, dataIntent);
    }

    /**
     * Draws the rating row when state is "1" and the review row when it is "2", from the record
     * SessionFetchTask returned; the record is null when the fetch was skipped or failed. The
     * record becomes the row's tag, so a tap hands it to openRating through onClick.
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
            // The loop colors by layer index: 2 gets the action overlay color, 1 is made
            // transparent, and 0 and any further layers get the faded text color.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            int layers = stars.getNumberOfLayers();
            int textColor = ResourceStrings.getColor("textcolor");
            // Builds the text color at about half alpha by replacing the first two hex digits with
            // "7F"; for example 0xFF333333 gives "ff333333" and then "#7F333333".
            int textColor2 = Color.parseColor("#7F" + Integer.toHexString(textColor).substring(2));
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

            // Here showratings defaults to "1" when the settings row lacks it, while openRating
            // defaults the same key to "0".
            boolean showratings = Database.querySingle("ratingsnreviewssettings", "eventid", Analytics.getInstance().getEventId()).getString("showratings", "1").equals("1");

            // Get ratings from session
            String averageRating = record == null ? "" : record.getString("averagerating", "0.0");
            String deviceId = record == null ? "" : record.getString("deviceid", "");
            String ownRating = record == null ? "" : record.getString("ownrating", "");
            String numberOfRates = record == null ? "" : record.getString("numberofrates", "");

            String rateText = "";
            // No average, meaning empty, "0" or "0.0", shows the no-rating text. Otherwise the
            // label depends on the own rating and then on the device id. For example, average
            // "4.5" with ownrating "4" shows the you-rated text filled with numberOfRates and "4".
            if (!StringUtils.isEmpty(averageRating) && !"0.0".equals(averageRating) && !"0".equals(averageRating)) {
                float average;
                try {
                    average = Float.valueOf(averageRating);
                } catch (NumberFormatException nfe) {
                    average = 0.0f;
                }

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
                // With public ratings the bar and value show the average; otherwise they show the
                // user's own rating, which falls back to 0 on unparseable text.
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
            // Each layout has two review rows. The agenda row with the agenda notes icon is used
            // when inMyAgenda holds, and the other row is hidden.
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
            container.setTag(record);
            container.setOnClickListener(this);
            label.setTextColor(ResourceStrings.getColor("textcolor"));
            label.setText(ResourceStrings.getString("rating_cell_label_review"));

            icon.setImageDrawable(notesIcon);
        }
    }

    private boolean stateFlag;
    private int stateValue;

    /**
     * Fills one child-session row of the agenda layout: title, premium styling, time, location,
     * speakers, star, status label, track dots, heights and the meeting icon. It also wires the
     * row tap to open the child's detail and, for sessions that are not meetings, the star tap to
     * add or remove it. onResume calls it for each child and the star handlers call it again after
     * a toggle, so each branch sets both the shown and the hidden state of its views.
     */
    private void bindSessionRow(SessionRowHolder holder, ApiRecord session) {
        //******************* Set Session Title*************************
        holder.sessionName.setText(session.get("name"));
        holder.agendaSessionLayout.setAlpha(1.0f);

        //****************** Premium Cell Styling**********************
        if (session.get("premium") != null) {
            // Any non-null premium value styles the row as premium; the extraline text then
            // decides whether the premium colors are used.
            holder.agendaSessionLayout.setBackgroundColor(ResourceStrings.getColor("premiumCellBgColor"));
            if (session.get("extraline") != null) {
                holder.premiumExtraLine.setVisibility(View.VISIBLE);
                holder.premiumExtraLine.setText(session.get("extraline"));
                holder.sessionName.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.dateAndTime.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.location.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.speakers.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker1, ResourceStrings.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda1, ResourceStrings.getColor("premiumCellTextColor")));

            } else {
                holder.premiumExtraLine.setVisibility(View.GONE);
                holder.sessionName.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.dateAndTime.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.location.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.speakers.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker, ResourceStrings.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda, ResourceStrings.getColor("textcolor")));
            }

        } else {
            holder.premiumExtraLine.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.white));
            holder.sessionName.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.dateAndTime.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.location.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.speakers.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker2, ResourceStrings.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda2, ResourceStrings.getColor("textcolor")));
        }

        //******************* Set Session Time************************
        String starttime = session.getOrDefault("starttime", "").replace("h", ":");
        String endtime = session.getOrDefault("endtime", "").replace("h", ":");
        // A time stored as "09h30" becomes "09:30" before DateTimeFormatter reads it with the
        // pattern HH:mm.
        String startTime = DateTimeFormatter.format(getContext(), starttime, "HH:mm");
        String endTime = DateTimeFormatter.format(getContext(), endtime, "HH:mm");
        String sessionTime = StringUtils.join(startTime, "-", endTime, TimeFormatter.getPattern(Analytics.getInstance().getTimeFormat()));
        holder.dateAndTime.setText(sessionTime);

        //******************* Set Session Location**********************
        if (session.getOrDefault("meeting","0").equals("0")) {
            // Regular sessions read locationname and meetings read location; the location block is
            // hidden when the chosen key is missing.
            if (session.has("locationname")) {
                holder.showLocation(session.get("locationname"));
            } else {
                holder.hideLocation();
            }
        } else {
            if (session.has("location")) {
                holder.showLocation(session.get("location"));
            } else {
                holder.hideLocation();
            }
        }

        //******************* Set Speaker Names ************************
        if (session.get("speakernames") != null) {
            holder.speakerLayout.setVisibility(View.VISIBLE);
            holder.speakers.setText(session.get("speakernames"));
        } else {
            holder.speakerLayout.setVisibility(View.GONE);
        }

        //******************* Set Favorite *****************################
        if (session.getOrDefault("meeting","0").equals("0")) {
            // The star picks its icon from premium and ismyagenda, and ismyagenda must be present
            // because equalsIgnoreCase is called on it. The last branch covers values other than
            // "0" and "1" and shows the empty star.
            if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda_filled1, ResourceStrings.getColor("premiumCellTextColor")));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            } else {
                holder.starMyAgenda.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            }
        } else {
            holder.starMyAgenda.setVisibility(View.GONE);
        }
        //******************** Set "full,closed,registration open,registered or registration required**********************
        if (session.getOrDefault("meeting", "0").equals("0")) {
            // In read-only mode the star is hidden for regular sessions. The registration
            // label below may hide it again after this line shows it.
            if (AgendaManager.getInstance().isReadOnly()) {
                holder.starMyAgenda.setVisibility(View.GONE);
            } else {
                holder.starMyAgenda.setVisibility(View.VISIBLE);
            }
            // When registration is required and open and the agenda is writable, a single status
            // label replaces the star, chosen in the order full, closed, registered, registration
            // required.
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationOpen()) {
                if (!AgendaManager.getInstance().isReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFullSession = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosedSession = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMySession = session.get("ismyagenda").equalsIgnoreCase("1");

                    // reset
                    holder.tagContainer.removeAllViews();

                    if (isFullSession) {
                        holder.tagContainer.addView(new StatusLabel(getContext(), holder.fullLabel, holder.fullTextColor, holder.fullColor));
                    } else if (isClosedSession) {
                        holder.tagContainer.addView(new StatusLabel(getContext(), holder.closedLabel, holder.closedTextColor, holder.closedColor));
                    } else if (isMySession) {
                        holder.tagContainer.addView(new StatusLabel(getContext(), holder.registeredLabel, holder.registeredTextColor, holder.registeredColor));
                    } else if (!isClosedSession && !isFullSession && !isMySession) {
                        holder.tagContainer.addView(new StatusLabel(getContext(), holder.registrationRequiredLabel, holder.registrationRequiredTextColor, holder.registrationRequiredColor));
                    } else {
                        holder.tagContainer.setVisibility(View.GONE);
                    }
                    holder.starMyAgenda.setVisibility(View.GONE);
                } else {
                    holder.tagContainer.setVisibility(View.GONE);
                }
            } else {
                holder.tagContainer.setVisibility(View.GONE);
            }
        } else {
            holder.tagContainer.setVisibility(View.GONE);
            holder.starMyAgenda.setVisibility(View.GONE);
        }
        //******************* Click listener on sessionlayout*************************
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    ActivityLauncher.launch(getContext(), intent, ActivityLauncher.REQUEST_DETAIL,
                            ResourceStrings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", session.get("ismyagenda"));
                    ActivityLauncher.launch(getContext(), intent, ActivityLauncher.REQUEST_DETAIL,
                            ResourceStrings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                }
            }
        });
        // click listener on favorite icon
        if (session.getOrDefault("meeting", "0").equals("0")) {
            // This flag is read once, at bind time. The click handler uses this snapshot, so after
            // a toggle the row must be rebound (bindSessionRow) for the next click to see the
            // new state.
            final boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");
            holder.starMyAgenda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows the spinner first; the branches below end it through hideProgress or
                    // through the save and loader calls.
                    resetViews();
                    String date = session.get("date");
                    String start = session.get("starttime");
                    String end = session.get("endtime");
                    // Times are brought to the "HHhMM" form and the part after h is taken as
                    // minutes: "09:30" becomes "09h30" with minutes "30", and
                    // AgendaTimes.formatTime combines them for the conflict check.
                    start = start.replace(":", "h");
                    end = end.replace(":", "h");
                    String startTime = start.split("h")[1];
                    String endTime = end.split("h")[1];

                    start = AgendaTimes.formatTime(start, startTime);
                    end = AgendaTimes.formatTime(end, endTime);
                    boolean isFullSession = session.get("isfull").equalsIgnoreCase("1");
                    // check the agenda is kept on this device
                    if (AgendaManager.getInstance().isEnabled()) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            Snackbar.make(view, ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else if (!isMyAgenda) {
                            // A conflict check runs only when overlapping sessions are not
                            // allowed. The conflicting sessions go to confirmRemoveAgendaItems along
                            // with this session. The early return skips the actionPerformed and
                            // setAgendaResultAndFinish steps at the end of the handler.
                            if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, start, end)) {
                                List<ApiRecord> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, start, end);
                                confirmRemoveAgendaItems(conflictingSessions, true, ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                return;
                            } else {
                                //  checking condition for isoverlap and is full
                                if (isFullSession) {
                                    Snackbar.make(view, ResourceStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    return;
                                } else {
                                    // The local record is flipped to "1" before saving and
                                    // rebinding, so the redrawn row shows the filled star and the
                                    // registered label. The agenda is kept on this device, so
                                    // saveAgendaLocally alone saves it.
                                    session.values.put("ismyagenda", "1");
                                    saveAgendaLocally(session, false);
                                    bindSessionRow(holder, session);
                                }
                            }
                        } else {
                            List<ApiRecord> agendaSessions = new ArrayList<>();
                            agendaSessions.add(session);
                            confirmRemoveFromAgenda(agendaSessions, true, ResourceStrings.getString("agenda_remove_alert_message"), true, holder);
                        }
                    } else {
                        // Check user online
                        if (NetworkUtils.isOnline(getContext())) {
                            if (AgendaManager.getInstance().isReadOnly()) {
                                Snackbar.make(view, ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                                hideProgress();
                            } else {
                                // Server-side changes need a logged-in user with an id.
                                if (UserSession.getCurrentUser(getContext()) != null && UserSession.getCurrentUser(getContext()).get("id") != null) {
                                    if (!isMyAgenda) {
                                        if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, start, end)) {
                                            List<ApiRecord> agendaSessions = AgendaManager.getInstance().getConflictingSessions(date, start, end);
                                            confirmRemoveAgendaItems(agendaSessions, false, ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                            hideProgress();
                                            return;
                                        } else {
                                            //  checking condition for isoverlap and is full
                                            if (isFullSession) {
                                                Snackbar.make(view, ResourceStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                                hideProgress();
                                                return;
                                            } else {
                                                // Marked before the server answers so the rebound
                                                // row shows the filled star at once; onLoadFinished
                                                // updates the main star only when the answer's id is
                                                // this screen's session.
                                                session.values.put("ismyagenda", "1");
                                                addToAgenda(session);
                                                bindSessionRow(holder, session);
                                            }
                                        }
                                    } else {
                                        List<ApiRecord> agendaSessions = new ArrayList<>();
                                        agendaSessions.add(session);
                                        confirmRemoveFromAgenda(agendaSessions, false, ResourceStrings.getString("agenda_remove_alert_message"), true, holder);
                                    }
                                } else {
                                    // Not logged in: nothing is sent and the spinner is ended.
                                    SessionDetailFragment.this.resetViews();
                                    hideProgress();
                                }
                            }
                        } else {
                            Snackbar.make(view, ResourceStrings.getString(NetworkMessages.NO_NETWORK_MESSAGE), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // Every star tap that gets this far finishes the screen with a refresh
                    // request, including the snackbar-only branches.
                    SessionDetailFragment.this.actionPerformed = true;
                    setAgendaResultAndFinish(true);
                }
            });
        }

        //********** adapt session name height ******************
        holder.agendaSessionLayout.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED specs, so this is the layout's natural height
        // regardless of parent size.
        final int sessionheight = holder.agendaSessionLayout.getMeasuredHeight();

        // trackscolor is a comma-separated list of color strings; up to five dots are shown, and
        // blank entries become black. For example "#ff0000, ,#00ff00" colors dot 1 and dot 3 and
        // makes dot 2 black.
        String trackColorCode = session.get("trackscolor");
        String[] colorsArray = null;
        if (trackColorCode != null) {
            colorsArray = trackColorCode.split(",");
        }
        List<String> colors = new LinkedList<>();
        if (colorsArray != null && colorsArray.length > 0) {
            colors = new LinkedList<String>(Arrays.asList(colorsArray));
        }
        if (colors.size() > 0) {
            int black = ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.black);
            if (colors.size() >= 5) {
                holder.track1Circle.setColor(StringUtils.isBlank(colors.get(0)) ? black : Color.parseColor(colors.get(0).trim()));
                holder.track2Circle.setColor(StringUtils.isBlank(colors.get(1)) ? black : Color.parseColor(colors.get(1).trim()));
                holder.track3Circle.setColor(StringUtils.isBlank(colors.get(2)) ? black : Color.parseColor(colors.get(2).trim()));
                holder.track4Circle.setColor(StringUtils.isBlank(colors.get(3)) ? black : Color.parseColor(colors.get(3).trim()));
                holder.track5Circle.setColor(StringUtils.isBlank(colors.get(4)) ? black : Color.parseColor(colors.get(4).trim()));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.VISIBLE);
                holder.trackColor5.setVisibility(View.VISIBLE);
            } else if (colors.size() == 4) {
                holder.track1Circle.setColor(StringUtils.isBlank(colors.get(0)) ? black : Color.parseColor(colors.get(0).trim()));
                holder.track2Circle.setColor(StringUtils.isBlank(colors.get(1)) ? black : Color.parseColor(colors.get(1).trim()));
                holder.track3Circle.setColor(StringUtils.isBlank(colors.get(2)) ? black : Color.parseColor(colors.get(2).trim()));
                holder.track4Circle.setColor(StringUtils.isBlank(colors.get(3)) ? black : Color.parseColor(colors.get(3).trim()));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.VISIBLE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colors.size() == 3) {
                holder.track1Circle.setColor(StringUtils.isBlank(colors.get(0)) ? black : Color.parseColor(colors.get(0).trim()));
                holder.track2Circle.setColor(StringUtils.isBlank(colors.get(1)) ? black : Color.parseColor(colors.get(1).trim()));
                holder.track3Circle.setColor(StringUtils.isBlank(colors.get(2)) ? black : Color.parseColor(colors.get(2).trim()));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.VISIBLE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colors.size() == 2) {
                holder.track1Circle.setColor(StringUtils.isBlank(colors.get(0)) ? black : Color.parseColor(colors.get(0).trim()));
                holder.track2Circle.setColor(StringUtils.isBlank(colors.get(1)) ? black : Color.parseColor(colors.get(1).trim()));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.VISIBLE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else if (colors.size() == 1) {
                holder.track1Circle.setColor(StringUtils.isBlank(colors.get(0)) ? black : Color.parseColor(colors.get(0).trim()));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.GONE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
                holder.trackColor5.setVisibility(View.GONE);
            } else {
                holder.track1Circle.setColor(ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.grey));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.GONE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
            }
        } else {
            holder.track1Circle.setColor(ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.grey));
            holder.trackColor1.setVisibility(View.VISIBLE);
            holder.trackColor2.setVisibility(View.GONE);
            holder.trackColor3.setVisibility(View.GONE);
            holder.trackColor4.setVisibility(View.GONE);
            holder.trackColor5.setVisibility(View.GONE);
        }
        // Only the first dot's border layer is set to white.
        LayerDrawable trackBorder1Ld = (LayerDrawable) holder.trackColor1.getDrawable();
        GradientDrawable trackBorderCircle1 = (GradientDrawable) trackBorder1Ld.findDrawableByLayerId(com.aventri.test18381.R.id.track_border_circle);
        trackBorderCircle1.setColor(ContextCompat.getColor(getContext(), com.aventri.test18381.R.color.white));

        holder.standardLayout.measure(0, 0);
        final int standardheight = holder.standardLayout.getMeasuredHeight();
        // The row takes the taller of the name block and the detail block plus 45 px, and the side
        // line gets the same height plus 30 px; heights of 100 and 80 give a 145 px row and a 130
        // px line.
        int height = 0;
        if (sessionheight > standardheight) {
            height = sessionheight;
        } else {
            height = standardheight;
        }
        ViewGroup.LayoutParams layoutpParams = holder.agendaSessionLayout.getLayoutParams();
        layoutpParams.height = height + 45;
        ViewGroup.LayoutParams layoutParams = holder.sideLine.getLayoutParams();
        layoutParams.height = height + 30;
        holder.sideLine.setBackground(new ColorDrawable(0x66CCCCCC));
        holder.sideLine.requestLayout();

        // set meeting imageview
        if (session.getOrDefault("meeting", "0").equals("1")) {
            // Meetings swap the detail block for the meeting icon and size the side line from the
            // taller of the name block and that icon instead.
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.tintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_timeline_meeting, ResourceStrings.getColor("actionImageOverlayColor")));
            holder.standardLayout.setVisibility(View.GONE);
            holder.meetingImage.measure(0, 0);
            final int meetingHeight = holder.meetingImage.getMeasuredHeight();
            if (sessionheight > meetingHeight) {
                height = sessionheight;
            } else {
                height = meetingHeight;
            }
            ViewGroup.LayoutParams sideLinelayoutpParams = holder.sideLine.getLayoutParams();
            sideLinelayoutpParams.height = height + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.standardLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set in bindSession from the titleBackgroundColor resource and used as the text color of the
     * plain-layout buttons and labels.
     */
    private int titleBackgroundColor;

    private boolean dataLoaded;

    /**
     * Chat needs feature "101" and at least one messagingsettings row with enablechat '1' for this
     * event.
     */
    private boolean isChatEnabled() {
        return DeviceUtils.isFeatureEnabled("101") && Database.count("messagingsettings", "enablechat = '1' AND eventid", session.getString("eventid")) > 0;
    }

    /**
     * Puts the block in its not-registered state: register visible, unregister hidden and a
     * registration required label. The container is emptied first, so getChildAt(0) returns null
     * and the first branch adds a fresh label and returns.
     */
    private void showFullState(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer) {
        registerButton.setVisibility(View.VISIBLE);
        unregisterButton.setVisibility(View.GONE);
        tagContainer.removeAllViews();
        TextView sessionTag = (TextView) tagContainer.getChildAt(0);
        if (sessionTag == null) {
            tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));
            return;
        }
        if (ResourceStrings.getString("session_label_registered").equalsIgnoreCase(sessionTag.getText().toString())) {
            sessionTag.setText(ResourceStrings.getString("session_label_registrationrequired"));
            return;
        }
        if (ResourceStrings.getString("session_label_registrationrequired").equalsIgnoreCase(sessionTag.getText().toString())) {
            return;
        }
        tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));
    }

    /**
     * Puts the block in its registered state: unregister visible, register hidden. Without isFull
     * a single registered label is added. With isFull the full label becomes child 0, matches
     * neither text check, and a registered label is appended, giving two labels: full, then
     * registered.
     */
    private void hideFullState(TextView registerButton, TextView unregisterButton, LinearLayout tagContainer, boolean isFull) {
        registerButton.setVisibility(View.GONE);
        unregisterButton.setVisibility(View.VISIBLE);
        tagContainer.removeAllViews();
        if (isFull) {
            tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_full"), accentColor, accentColor, true));
        }
        TextView sessionTag = (TextView) tagContainer.getChildAt(0);
        if (sessionTag == null) {
            tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_registered"), colorRegistered, colorRegistered, true));
            return;
        }
        if (sessionTag.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_label_registrationrequired"))) {
            sessionTag.setText(ResourceStrings.getString("session_label_registered"));
            return;
        }
        if (sessionTag.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_label_registered"))) {
            return;
        }
        tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_registered"), colorRegistered, colorRegistered, true));
    }

    /**
     * Starts a blocking wait: the spinner shows and the window ignores touches until hideProgress.
     * Without a spinner, as in the plain layout, touches are enabled instead.
     */
    private void resetViews() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Lays out the header and the registration block. imageList collects the pager images in the
     * plain layout, and onCreateView later adds to the same list for the agenda gallery. Loader
     * 100034 calls this again with a fresh list.
     */
    private void bindSession(List<String> imageList) {
        final SessionRegistrationHelper helper = new SessionRegistrationHelper(getActivity(), rootView, SessionRegistrationHelper.Type.session, sessionId, session.getString("eventid"));
        boolean registrationRequired = session.getString("registrationrequired", "").equals("1");
        // Also stored in the field, so later agenda changes know whether to update the
        // registration block.
        agendaLocked = registrationRequired && AgendaManager.getInstance().isRegistrationOpen();
        
        // The block appears only while the session is locked by registration, and then when the
        // helper allows registration or the screen uses the agenda layout.
        if ((helper.canRegister() && agendaLocked) || (inMyAgenda && agendaLocked)) {
            Context context = getContext();
            RelativeLayout extraButtonContainer;
            // Each layout variant has its own container; the unused one is hidden.
            if (inMyAgenda) {
                extraButtonContainer = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                extraButtonContainer = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            }
            extraButtonContainer.setVisibility(View.VISIBLE);
            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            final Button registerButton = (Button) (inMyAgenda ? rootView.findViewById(R.id.session_register_button) : rootView.findViewById(R.id.session_register_button_prev));
            final Button unregisterButton = (Button) (inMyAgenda ? rootView.findViewById(R.id.session_unregister_button) : rootView.findViewById(R.id.session_unregister_button_prev));
            this.registerButton = registerButton;
            this.subtitleView = unregisterButton;

            if (inMyAgenda) {
                extraButtonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            questionCount = ResourceStrings.getColor("titleFontColor");
            titleBackgroundColor = ResourceStrings.getColor("titleBackgroundColor");

            if (inMyAgenda) {
                GradientDrawable mainBGDrawable = (GradientDrawable) registerButton.getBackground();
                GradientDrawable cancelBGDrawable = (GradientDrawable) unregisterButton.getBackground();

                registerButton.setTextColor(ResourceStrings.getColor("textcolorButtons"));
                mainBGDrawable.setColor(ResourceStrings.getColor("buttonBackgroundColor"));
                unregisterButton.setTextColor(ResourceStrings.getColor("textcolorButtons"));
                cancelBGDrawable.setColor(ResourceStrings.getColor("buttonBackgroundColor"));

                registerButton.setTypeface(null, Typeface.BOLD);
                unregisterButton.setTypeface(null, Typeface.BOLD);
            } else {
                registerButton.setTextColor(titleBackgroundColor);
                unregisterButton.setTextColor(titleBackgroundColor);
                registerButton.setBackgroundColor(questionCount);
                unregisterButton.setBackgroundColor(questionCount);
            }

            // Counts any persprog row for this session id as registered.
            final boolean isRegistered = Database.count("persprog", "sessionid", sessionId) > 0;
            final boolean isFinalState = session.getString("isclosed", "").equals("1");
            final boolean isFull = session.getString("isfull", "").equals("1");

            registerButton.setText(ResourceStrings.getString("session_action_register"));
            unregisterButton.setText(ResourceStrings.getString("session_action_unregister"));
            
            // In the agenda layout both buttons toggle the agenda. Otherwise they call the
            // registration helper with dismissHandler and errorHandler, so success restarts the
            // screen and failure shows the error before restarting it.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inMyAgenda) {
                        handleScheduleToggle();
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            progressDialog.show();
                            helper.register(registerButton, dismissHandler, errorHandler, progressDialog);
                        } else {
                            Toast.makeText(getContext(), ResourceStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            unregisterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inMyAgenda) {
                        handleScheduleToggle();
                    } else {
                        if (NetworkUtils.isOnline(getContext())) {
                            progressDialog.show();
                            helper.unregister(unregisterButton, dismissHandler, errorHandler, progressDialog);
                        } else {
                            Toast.makeText(getContext(), ResourceStrings.getString("general_alert_message_something_wrong"), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            if (inMyAgenda) {
                //Remove icon
                agendaIcon.setVisibility(View.GONE);
                agendaIconContainer.setVisibility(View.GONE);

                // The "full" label is added here before any state call. hideFullState clears the
                // row, but in the plain agenda path with !isFull it stays. A rebind starts from an
                // empty row, so a full session shows the label once.
                if (isFull) {
                    tagContainer.removeAllViews();
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_full"), accentColor, accentColor, true));
                }
                // Already in the agenda: the registered state. Otherwise an open session that is
                // not full shows the registration required state, and a full or closed session
                // hides the register button.
                if (agendaChanged == true) {
                    hideFullState(registerButton, unregisterButton, tagContainer, isFull);
                } else {
                    if ((isFull) && (isFinalState)) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if ((!isFull) && (!isFinalState)) {
                        showFullState(registerButton, unregisterButton, tagContainer); //set to registration required
                    } else {
                        if (isFull) {
                            if (agendaChanged == true) {
                                unregisterButton.setVisibility(View.VISIBLE);
                            } else {
                                unregisterButton.setVisibility(View.GONE);
                            }
                        }
                        registerButton.setVisibility(View.GONE);
                    }
                }
                
                // A locked agenda overrides the states above and hides both buttons and the
                // labels.
                if (AgendaManager.getInstance().isAgendaLocked()) {
                	unregisterButton.setVisibility(View.GONE);
                	registerButton.setVisibility(View.GONE);
                	tagContainer.setVisibility(View.GONE);
                }

            } else {
                // In the plain layout, labels stack, so a full and closed session shows both
                // before any registered label.
                if (isFull) {
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_full"), questionCount, titleBackgroundColor));
                }

                if (isFinalState) {
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_closed"), questionCount, titleBackgroundColor));
                }
                if (isRegistered) {
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.VISIBLE);
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_registered"), questionCount, titleBackgroundColor));
                } else if ((!isFull) && (!isFinalState)) {
                    registerButton.setVisibility(View.VISIBLE);
                    unregisterButton.setVisibility(View.GONE);
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_registrationrequired"), questionCount, titleBackgroundColor));
                } else {
                    registerButton.setVisibility(View.GONE);
                    unregisterButton.setVisibility(View.GONE);
                }
            }

        } else {
            rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
        }

        ViewPager pager = (ViewPager) rootView.findViewById(R.id.viewerpager);

        // The pager shows the main image first, then every image metavalue stored for this
        // session.
        if (session.has("imageurl") && !inMyAgenda) {
            imageList.add(session.getString("imageurl"));
            // Quotes in the id are doubled so it stays inside the SQL literal
            for (ApiRecord image : Database.rawQuery(("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'"))) {
                imageList.add(image.getString("value"));
            }
            if (!inMyAgenda) {
                pager.setAdapter(new ImagePagerAdapter(getActivity(), imageList, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }

        if (imageList.size() == 0 || inMyAgenda) pager.setVisibility(View.GONE);

        // "00/00/0000" means no date; a date that fails to parse shows the current date instead.
        if (session.has("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
            Date date = null;
            try {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }
            ViewUtils.setText(R.id.date, DateTimeFormatter.formatDate(getActivity(), date), rootView);
        }

        // Date and time are hidden when either start or end date equals 1970-01-01 01:00:00 or
        // when no date is set.
        if (session.getString("startdate", "").equals("1970-01-01 01:00:00") || session.getString("enddate", "").equals("1970-01-01 01:00:00") || session.getString("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            // Times may use 'h' as hour separator
            ViewUtils.setText(R.id.time,
                    DateTimeFormatter.format(getActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " +
                            DateTimeFormatter.format(getActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " +
                            TimeFormatter.format(Analytics.getInstance().getTimezoneId())
                    , rootView);
        }

        LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);
        // The agenda layout uses a white header with centred, smaller text and the star, while the
        // plain layout uses the title colors.
        if (inMyAgenda) {

            TextView sessionName = (TextView) rootView.findViewById(R.id.name);
            sessionName.setTextColor(ResourceStrings.getColor("textcolor"));

            TextView dateView = (TextView) rootView.findViewById(R.id.date);
            dateView.setTextColor(ResourceStrings.getColor("textcolor"));

            TextView timeView = (TextView) rootView.findViewById(R.id.time);
            timeView.setTextColor(ResourceStrings.getColor("textcolor"));

            header.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));

            sessionName.setTextSize(18f);
            sessionName.setGravity(Gravity.CENTER);

            dateView.setPadding(0, 0, 16, 0);
            timeView.setPadding(16, 0, 0, 0);

            dateView.setGravity(Gravity.END);
            timeView.setGravity(Gravity.START);

            dateView.setTextSize(13f);
            timeView.setTextSize(13f);

            if (agendaChanged == true) {
                agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else {
                agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
                agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            }

            agendaIcon.setOnClickListener(this);

        } else {
            ((TextView) rootView.findViewById(R.id.name)).setTextColor(ResourceStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.date)).setTextColor(ResourceStrings.getColor("titleFontColor"));
            ((TextView) rootView.findViewById(R.id.time)).setTextColor(ResourceStrings.getColor("titleFontColor"));

            header.setBackgroundColor(ResourceStrings.getColor("titleBackgroundColor"));
        }
    }

    /**
     * The app's agenda query with its top-level filter replaced by this session's id, so running
     * it returns this session together with its ismyagenda column. It is used by
     * onCreateOptionsMenu and by the loader 100034 result.
     */
    private String agendaId;
    private boolean isFromAgenda;
    private boolean isFromAgendaMeeting;
    private boolean isModuleAgenda;
    /**
     * Changed only by an exact "1" or "0", read from the myagenda argument or from the ismyagenda
     * column in onCreateOptionsMenu.
     */
    private boolean isMyAgenda = false;

    private String allowRatings = "";
    private String allowReviews = "";
    /**
     * The launcherid argument, used to build the linktomodule path when a child screen reports
     * result 415.
     */
    private volatile String launcherId;

    // Shows the rating/review prompt when both the session and the settings allow it
    private void showFeedbackPrompt(final String mSessionID) {
        boolean allowRating = false, allowReview = false;
        if (session.has("allowSessionRating")) if (session.get("allowSessionRating").equals("1"))
            allowRating = true;
        if (session.has("allowsessionreview"))
            if (session.get("allowsessionreview").equals("1")) allowReview = true;
        if ((allowRating && allowRatings.equals("1")) ||
                (allowReview && allowReviews.equals("1"))) {
            executeTask(ratingMode, mSessionID);
        }
    }

    /**
     * Reloads polls from the database into the existing adapter; it does nothing before setupPolls
     * has run or after onDestroy has cleared the adapter.
     */
    public void updatePolls() {
        if (pollAdapter != null) {
            polls = getVotingPolls();
            pollAdapter.setPolls(polls);
        }
    }

    /**
     * Handles three result codes. 415 with no data makes this screen finish with a link to its
     * launcher and session. RESULT_OK with KEY_TYPE "2" reloads the rating prompt. 6989 carrying
     * AGENDA_KEY_REFRESH_DATA passes the refresh request on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == 415) {

            if (null == intent) {
                intent = new Intent();
                intent.putExtra("eventid", session.get("eventid"));
                // A launcher "12" and session "34" give "/launcherId:12/detailId:34".
                intent.putExtra("linktomodule", "/launcherId:" + launcherId + "/detailId:" + sessionId);
                getActivity().setResult(415, intent);
                getActivity().finish();
            }

        } else if (Activity.RESULT_OK == resultCode) {
            if (null == intent) return;

            String type = intent.getStringExtra("KEY_TYPE");
            if (StringUtils.isEmpty(type)) return;
            if ("2".equals(type)) {
                showFeedbackPrompt(sessionId);
            }

        } else if (6989 == resultCode) {
            // Only results that carry the refresh extra are passed on, so each detail screen in a
            // nested chain finishes in turn with the refresh request.
            if (null == intent) return;
            if (!intent.hasExtra("AGENDA_KEY_REFRESH_DATA")) return;

            actionPerformed = true;

            setAgendaResultAndFinish(true);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hasAgendaChanged = (DeviceUtils.isFeatureEnabled("105") || DeviceUtils.isFeatureEnabled("110"));
        Bundle args = getArguments();
        // getArguments() is dereferenced, so arguments are required; every key is optional, and
        // absent flags stay false.
        if (args.containsKey("isFromAgenda"))
            isFromAgenda = args.getBoolean("isFromAgenda");
        // Opened from an agenda row, the screen uses the agenda layout
        inMyAgenda = isFromAgenda;
        if (args.containsKey("isFromAgendaMeeting")) {
            isFromAgendaMeeting = args.getBoolean("isFromAgendaMeeting");
        }
        if (args.containsKey("isModuleAgenda")) {
            isModuleAgenda = args.getBoolean("isModuleAgenda");
        }
        if (args.containsKey("myagenda")) {
            String myagenda = getArguments().getString("myagenda");
            if (myagenda != null) {
                if (myagenda.equalsIgnoreCase("1"))
                    isMyAgenda = true;
                else if (myagenda.equalsIgnoreCase("0"))
                    isMyAgenda = false;
            }
        }
        if (args.containsKey("isChildAgenda")) {
            getArguments().getBoolean("isChildAgenda");
        }

        setHasOptionsMenu(true);
        // The receiver stays registered from here until onDestroy, also while no view exists.
        BroadcastUtils.registerReceiver(getContext(), getContext().getPackageName() + "ACTION_UPDATE_LAUNCHER", refreshReceiver);
    }

    /**
     * Rereads the session, through agendaId when opened from the agenda, before deciding on the
     * share item. Item 498 is added only for sessions that are not meetings when module 10 or 107
     * is enabled, and onOptionsItemSelected handles it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (isFromAgenda) {
            if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaId)) {
                List<ApiRecord> records = Database.rawQuery(agendaId);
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
            session = Database.querySingle("sessions", "id", sessionId);
        }
        if (ModuleUtils.isModuleEnabled(session.get("eventid"), "10")
                || ModuleUtils.isModuleEnabled(session.get("eventid"), "107")
                ) {
            String state = session.getOrDefault("meeting", "0");
            if (state.equals("0")) {
                MenuItem item = menu.add(Menu.NONE, 498, Menu.NONE,
                        ResourceStrings.getString("session_action_share"));
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(ViewUtils.tintedDrawable(getActivity(), com.aventri.test18381.R.drawable.icon_share,
                        ResourceStrings.getColor("navigationColor")));
            }
        }
    }

	/**
	 * Banners are added in onCreateView only while this is false.
	 */
	private boolean isEmbedded;
	SessionViewModel sessionViewModel;
	private int selectedPosition;

	/**
	 * Builds the screen once per view: a rootView kept from an earlier call is detached from its
	 * old parent and wrapped again. A first build reads the session and inflates the agenda or
	 * plain layout, then appends description, rating cell, polls, speakers, website, location,
	 * notes, confbag, chat, Q&A, questions, ratings, calendar, attachments, banners, related
	 * content, forms, images and the child-session header in that order, so moving a call moves
	 * its cell. It returns a ScrollView around rootView, or a bare View when the session does not
	 * exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = this.rootView;
		if(view==null){
			sessionId = getArguments().getString("id");
			launcherId = getArguments().getString("launcherid");
			if(session ==null){
				session = Database.querySingle("sessions", "id", sessionId);

				// A meeting always uses the plain layout, even when opened from the agenda.
				Boolean fromCalendar = session.getOrDefault("meeting", "0").equals("1");
				if(fromCalendar){
					inMyAgenda = false;
				}
			}
				sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);

				if(inMyAgenda){
					rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
					agendaIcon =  rootView.findViewById(R.id.iv_agenda);
					agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					agendaIconContainer=rootView.findViewById(R.id.ll_add_to_agenda);
					progressBar = rootView.findViewById(R.id.pb_loading);
					// The first agenda fetch uses loader 100034, whose result rebinds the header
					// and registration block.
					if(NetworkUtils.isOnline(getContext()) && !hasAttendance) {
						loadAgenda(true, 100034);
					}

				}else {
					rootView= inflater.inflate(R.layout.sessiondetailrealty, null, false);
				}

				// Narrow the agenda query down to this session
				agendaId = AgendaQueries.getAgendaQuery();
				if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
					agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
							"sessions.id=" + sqlLiteral(sessionId));
				}

				if(inMyAgenda) {
					if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaId)) {
						List<ApiRecord> agendaSession = Database.rawQuery(agendaId);
						if (agendaSession.size() > 0) {
							session = agendaSession.get(0);
							if (session.get("ismyagenda") != null) {
								if (session.get("ismyagenda").equalsIgnoreCase("0")){
									agendaChanged = false;
								}

								else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
									agendaChanged = true;
								}
							}
						}
					}

					if(AgendaManager.getInstance().isAgendaLocked()){
						agendaIcon.setVisibility(View.GONE);
						agendaIconContainer.setVisibility(View.GONE);
					}
				}else{
					session = Database.querySingle("sessions", "id", sessionId);
				}

				if (inMyAgenda) {
					analyticsKey = DeviceUtils.moduleTitle("107", Analytics.getInstance().getEventId());
					if (agendaChanged) {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
					} else {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					}
				}else{
					analyticsKey = DeviceUtils.launcherTitle(DeviceUtils.SESSIONS_MODULE, session.get("eventid"));
				}
				TrackingService.instance.trackAction("detail", "10", sessionId);

			// Restores the id from saved state only when the arguments gave none.
			if (savedInstanceState != null && sessionId==null) {
				sessionId = savedInstanceState.getString("id");

				if (inMyAgenda) {
					if(!StringUtils.isEmpty(sessionId)) {
						agendaId = AgendaQueries.getAgendaQuery();
						if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
							agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
									"sessions.id=" + sqlLiteral(sessionId));
						}
						List<ApiRecord> agendaSession = Database.rawQuery(agendaId);
						if (agendaSession.size() > 0) {
							session = agendaSession.get(0);
							if (session.get("ismyagenda") != null) {
								if (session.get("ismyagenda").equalsIgnoreCase("0")){
									agendaChanged = false;
								}

								else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
									agendaChanged = true;
								}
							}
						}
					}

				}else{
					session = Database.querySingle("sessions", "id", sessionId);
				}
			}

			// A missing session yields an empty View; onViewCreated then finds no id and goes
			// back.
			if(!session.has("id")) {
				AppLog.logger.error("Session","Session not found : "+sessionId);
				return new View(getContext());
			}

			// Like setupQandA, only the first role counts; here a null reg_roles means the default
			// role.
			String roles = Database.querySingle("registrant", "id", UserSession.getCurrentUser(getActivity()).get("id")).get("reg_roles");
			registrantRoles = roles;
			if(roles == null){
				registrantRoles = Constants.DEFAULT_ROLE;
			}else{
				String[] roleList = roles.split(",");
				if(roleList!=null)
					registrantRoles = roleList[0];
			}

			String title = session.getOrDefault("name", "");
			ViewUtils.setText(R.id.name, title, rootView);

			SessionRegistrationHelper regHelper = new SessionRegistrationHelper(getActivity(), rootView,
					SessionRegistrationHelper.Type.session, sessionId, session.get("eventid"));

			final List<String> imageUrls = new ArrayList<>();
			bindSession(imageUrls);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if(session.has("description")){
				((LinearLayout) rootView.findViewById(R.id.container)).addView(new ExpandableHtmlDescriptionView(getContext(), session.getRaw("description")));
			}
			// Only one of the rating or review cells is added, rating first. ratingMode remembers
			// which one for reloadRatingState, showFeedbackPrompt and openRating.
			boolean ratingsAndReviewsModuleExists = ModuleUtils.isModuleEnabled(Analytics.getInstance().getEventId(), "106");
			if(ratingsAndReviewsModuleExists && session.getOrDefault("meeting", "0").equals("0")){
				ApiRecord settings = Database.querySingle("ratingsnreviewssettings", "eventid", Analytics.getInstance().getEventId());
				allowRatings = settings.getOrDefault("allowsessionratings", "0");
				String allowAnonymousRatings = settings.getOrDefault("anonymous", "0");
				allowReviews = settings.getOrDefault("allowsessionreviews", "0");
				boolean ratingsEnabled = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1");
				boolean reviewsEnabled = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1");

				// A user who is not logged in still qualifies when the settings' anonymous flag is
				// "1".
				if(ratingsEnabled && allowRatings.equals("1") && (UserSession.isLoggedIn(getContext()) || allowAnonymousRatings.equals("1"))){
					View item = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
					ViewUtils.addToContainer(rootView, item);
					ViewUtils.styleViewGroup((ViewGroup) item);
					executeTask("1", sessionId);
					ratingMode = "1";
				}else if(reviewsEnabled && allowReviews.equals("1")&& (UserSession.isLoggedIn(getContext()) || allowAnonymousRatings.equals("1"))){
					View item = LayoutInflater.from(getContext()).inflate(R.layout.layout_rating_review_cell, null);
					ViewUtils.addToContainer(rootView, item);
					ViewUtils.styleViewGroup((ViewGroup) item);
					executeTask("2", sessionId);
					ratingMode = "2";
				}
			}

			if(hasAgendaChanged) {
				setupPolls();
			}

			List<ApiRecord> qry = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");

			if (qry.size() > 0) {
				final List<ApiRecord> speakers = qry;

				String text = "";
				int size = speakers.size();
				for (int i = 0; i < size; i++) {
					// Names are joined with ", " and no separator after the last, so two speakers
					// give "name1, name2".
					text += StringUtils.getFullName(speakers.get(i).get("firstname"), speakers.get(i).get("name"));
					if (i != size - 1)
						text += ", ";
				}

				View.OnClickListener speakerClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A single speaker opens that speaker directly using the speakerid from
						// the join; several open the speaker list titled by the launcher with
						// moduletypeid 40.
						if (speakers.size() == 1) {
							Intent intent = new Intent();
							intent.putExtra("id", speakers.get(0).get("speakerid"));
							if (inMyAgenda)
								intent.putExtra("isFromAgenda", true);
							ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.SPEAKER_DETAIL,
									ResourceStrings.getString("speaker_title_detail"));
						} else {
							final ApiRecord launcher = Database.selectFirstWithArgs("launchers", "moduletypeid =? AND eventid =?", new String[]{"40", Analytics.getInstance().getEventId()});

							Intent intent = new Intent();
							intent.putExtra("sessionid", sessionId);
							intent.putExtra("eventid", session.get("eventid"));
							if (inMyAgenda)
								intent.putExtra("isFromAgenda", true);

							ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.SPEAKER_LIST, launcher.get("title"));
						}
						TrackingService.instance.trackAction("speakersfromsession", "session", sessionId);
					}
				};

				LinearLayout cell;
				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, text, speakerClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_speaker_agenda_detail, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, text, speakerClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_contact, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				cell.setBackgroundDrawable(ViewUtils.cellBackground());
				cell.setLayoutParams(lp);
				cell.setContentDescription(ResourceStrings.getString(Constants.SPEAKERS_LABEL_KEY) + " " + text);
			}

			if (session.has("url")) {
				View.OnClickListener linkClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.putExtra("url", session.get("url"));
						ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.WEB_PAGE, session.get("name"));
						TrackingService.instance.trackAction("website", "session", sessionId, session.get("url"));
					}
				};

				LinearLayout cell;
				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_website"), linkClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_website, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, ResourceStrings.getString("session_action_website"), linkClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_website, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				cell.setBackgroundDrawable(ViewUtils.cellBackground());
				cell.setLayoutParams(lp);
			}

			// Meetings read location and other sessions read locationname; in the plain layout a
			// missing locationname falls back to location.
			String qry2 = session.get(session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
			if (qry2 == null && !inMyAgenda) {
				qry2 = session.get("location");
			}

			final String location = qry2;

			if (qry2 != null) {
				LinearLayout cell;
				View.OnClickListener floorplanClickListener = null;
				// The location cell is tappable only when xpos is present and parses to a non-zero
				// float; otherwise the listener stays null.
				if(session.has("xpos")){
					if (Float.parseFloat(session.get("xpos")) != 0) {
						floorplanClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("eventid", session.get("eventid"));
								intent.putExtra("mapid", session.get("mapid"));
								intent.putExtra("sessionid", session.get("id"));
								ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.FLOORPLAN, location);
								TrackingService.instance.trackAction("showonfloorplan", "session", sessionId);
							}
						};
					}
				}

				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, qry2, floorplanClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_floorplan, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, qry2, floorplanClickListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_floorplan, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				String description = ResourceStrings.getString("meetingrequest_label_location");
				cell.setBackgroundDrawable(ViewUtils.cellBackground());
				cell.setContentDescription(description + " " + location);
			}

			ViewUtils.hide(R.id.confbag, rootView);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UserSession.isLoggedIn(getContext())) {
						Intent intent = new Intent();
						intent.putExtra("type", "sessions");
						intent.putExtra("typeid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						intent.putExtra("displayTitle", session.get("name"));
						String sessionName = session.getOrDefault("name", "");
						ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.NOTES, sessionName);
						TrackingService.instance.trackAction("notes", "session", sessionId);
					}
					else
						showLoginPrompt();
				}
			};

			if (inMyAgenda) {
				if (DeviceUtils.isModuleActive("107")) {
					LinearLayout note = ViewUtils.addAgendaCell(rootView,
							DeviceUtils.moduleName("35", session.get("eventid")),
							listener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_notes_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					note.setBackgroundDrawable(ViewUtils.cellBackground());
				}
			} else {
				if (DeviceUtils.isModuleActive("10")) {
					LinearLayout note = ViewUtils.addCell(rootView, DeviceUtils.moduleName("35",
							session.get("eventid")), listener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_notes_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					note.setBackgroundDrawable(ViewUtils.cellBackground());
				}
			}

			if (session.getOrDefault("allowAddToConfbag", "0").equals("1")) {
				agendaHelper = new AgendaHelper(this, rootView, AgendaHelper.ItemType.session, session.get("id"),
						session.get("eventid"), null);
				if (inMyAgenda)
					agendaHelper.showForAgenda(analyticsKey);
				else
					agendaHelper.show(analyticsKey);

			}

			int maximumCapacity = Integer.parseInt(session.getOrDefault("maximumcapacity", "0"));
			if (maximumCapacity == 0 && !inMyAgenda) {
				regHelper.hideRegistration();
			}

			// The chat cell needs chat enabled for the event, enablesessionchat "1" on the
			// session, and a session that is not a meeting.
			if(isChatEnabled() && session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")){

				String nameChat="Session Chat";
				Cell chat =	 ViewUtils.addBadgeCell(rootView,
							nameChat,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									// A tap does nothing without a conversation id; otherwise the
									// badge is reset to 0 before the chat opens.
									if (!TextUtils.isEmpty(chatConversationId)){
										intent.putExtra("id", chatConversationId);
										intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
										selectPosition(0);
										ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.CHAT, session.get("name"));
									}
								}

							}, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_chat_contact_detail, ResourceStrings.getColor("actionImageOverlayColor")),null);

				// The ids are read after the cell exists; the listener still sees them because it
				// reads the field at tap time.
				if(session.has("sessionChatConversationId")) {
					chatConversationId = session.getOrDefault("sessionChatConversationId", null);

				}
				if(session.has("pubnubchannelid")) {
					pubnubChannelId = session.getOrDefault("pubnubchannelid", null);
				}
				if(!TextUtils.isEmpty(chatConversationId)){

					getOrCreateConversation();
					ApiRecord conversation = sessionData;
					if (conversation != null && conversation.has("unreadcount")){
						selectPosition(Integer.parseInt(sessionData.getOrDefault("unreadcount", "0")));
						updateBadge(chat);
					}
				}
				if(!TextUtils.isEmpty(pubnubChannelId)){
					ChatClient.subscribe(getActivity(), pubnubChannelId);
				}
				chat.setBackgroundDrawable(ViewUtils.cellBackground());
			}

			if (session.getOrDefault("meeting", "0").equals("0")) {
				if (Database.count("launchers", "eventid == "
						+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61") > 0) {
					if(session.has("allowQandA")){
						if(session.get("allowQandA").equals("1")){
							final ApiRecord launcher = Database.querySingle("launchers", "eventid == "
									+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");

							View.OnClickListener qandaListener = new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// Native launchers open in the app with a speakers query for
									// this session; others open the launcher's mobileurl with the
									// session appended, so "X?a=1" with session 34 becomes
									// "X?a=1&datasource=speaker&datasourceparent=session&datasourceparentid=34".
									if (launcher.getOrDefault("displaytype", "")
											.equals("native")) {
										Intent intent = new Intent();

										String query = String
												.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s",
														sqlLiteral(sessionId));

										intent.putExtra("launcherid", launcher.get("id"));
										intent.putExtra("query", query);
										ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.LAUNCHER_MODULE,
												launcher.get("title"));
									} else {
										String url = launcher
												.getOrDefault("mobileurl", "")
												+ "&datasource=speaker&datasourceparent=session&datasourceparentid="
												+ sessionId;

										AppUtils.openUrl(SessionDetailFragment.this, url);
									}
								}
							};

							LinearLayout qanda;
							if (inMyAgenda) {
								qanda = ViewUtils.addAgendaCell(rootView, launcher.getOrDefault("title",
										""), qandaListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
							} else {
								qanda = ViewUtils.addCell(rootView, launcher.getOrDefault("title",
										""), qandaListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
							}
							qanda.setBackgroundDrawable(ViewUtils.cellBackground());
						}
					}
				}
			}

			if (session.getOrDefault("meeting", "0").equals("0")) {
				if (Database.count("launchers", "eventid == "
						+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "102") > 0) {
					setupQandA(inMyAgenda);
				}
			}

			if (session.getOrDefault("meeting", "0").equals("0")) {
				if (Database.count("launchers", "eventid == "
						+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60") > 0) {
					if (session.has("allowSessionRating")) {
						if (session.get("allowSessionRating").equals("1")) {
							final ApiRecord launcher = Database.querySingle("launchers", "eventid == "
									+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "60");

							View.OnClickListener ratingListener = new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									if (launcher.getOrDefault("displaytype", "")
											.equals("native")) {
										String query = String
												.format("SELECT name FROM sessions WHERE id == %1$s",
														sqlLiteral(sessionId));

										Intent intent = new Intent();
										intent.putExtra("launcherid", launcher.get("id"));
										intent.putExtra("query", query);
										ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.LAUNCHER_MODULE,
												launcher.get("title"));
									} else {
										Database.refreshTable("app");

										String url = launcher
												.getOrDefault("mobileurl", "")
												+ "&rateobject=session&rateobjectid=" + sessionId;

										AppUtils.openUrl(SessionDetailFragment.this, url);
									}

									TrackingService.instance.trackAction("sessionrating", "session", session
											.get("id"));
								}
							};

							LinearLayout cell;
							if(inMyAgenda){
								cell = ViewUtils.addAgendaCell(rootView, launcher.getOrDefault("title",
										""), ratingListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_rating, ResourceStrings.getColor("actionImageOverlayColor")));

							}else{
								cell = ViewUtils.addCell(rootView, launcher.getOrDefault("title",
										""), ratingListener, ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_rating, ResourceStrings.getColor("actionImageOverlayColor")));
							}
							cell.setBackgroundDrawable(ViewUtils.cellBackground());
						}
					}
				}
			}

			// The calendar cell depends on the allow_add_to_calendar resource flag.
			if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {

				final LinearLayout calendarView;
				final String finalLocation = location;
				View.OnClickListener calendarListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Kept in the field so onRequestPermissionsResult can update the same cell
						// after request 82.
						calendarButton = (Cell) v;
						String attendees = "";

						if (session.getOrDefault("meeting", "0").equals("1")) {
							List<ApiRecord> attendeeData = loadMeetingAttendees(sessionId);
							for (ApiRecord attendee : attendeeData) {
								attendees += attendee.get("firstname") + " "
										+ attendee.get("name") + "\n";
							}
						}
						SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						TrackingService.instance.trackAction("addtocalendar", "session", session.getOrDefault("id", ""));

						int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALENDAR);

							// The cell's label decides the action: the add text adds an event and
							// stores its id in exported_calendar_id, and the remove text deletes
							// the stored event. The label flips only when the provider reports
							// success, meaning an id above 0 or at least one row deleted.
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

								if (calendarButton.label.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_add_to_calendar"))) {

									long id = AppUtils.addCalendarEvent(getActivity(), session.get("startdate"), session.get("enddate"),
											session.getOrDefault("name", ""), attendees, finalLocation, false);

									if (id > 0) {
										ContentValues values = new ContentValues();
										values.put("exported_calendar_id", String.valueOf(id));
										Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
										calendarButton.label.setText(ResourceStrings.getString("session_action_remove_from_calendar"));
									}
								} else if (calendarButton.label.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_remove_from_calendar"))) {

									int numberOfRowDeleted = getActivity().getContentResolver().delete(ContentUris.withAppendedId(
											CalendarContract.Events.CONTENT_URI, Long.parseLong(getExportedCalendarId().toString())), null, null);
									if (numberOfRowDeleted > 0) {
										calendarButton.label.setText(ResourceStrings.getString("session_action_add_to_calendar"));
										try {

											ContentValues values = new ContentValues();
											values.put("exported_calendar_id", "0");
											Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
										} catch (Exception e) {
											AppLog.logger.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + e.getMessage());
										}
									}
								}

							}
							 else
							{
								// If the user grants the permission, the add or remove then runs
								// in onRequestPermissionsResult.
								ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_CALENDAR}, 82);
							}
					}
				};

				// Both layouts check for an existing exported event, which the remove label offers
				// to delete.
				if(inMyAgenda){
					if(!hasCalendarEvent(getExportedCalendarId())) {
						calendarView = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_add_to_calendar"), calendarListener,
								ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					}else{
						calendarView = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_remove_from_calendar"), calendarListener,
								ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					}
				}else{
					calendarView = ViewUtils.addCell(rootView, ResourceStrings.getString(hasCalendarEvent(getExportedCalendarId()) ? "session_action_remove_from_calendar" : "session_action_add_to_calendar"), calendarListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
				}

				calendarView.setBackgroundDrawable(ViewUtils.cellBackground());
			}

			final List<ApiRecord> attachments = Database.selectAll("confbag", "itemtable == 'session' AND tableid", sessionId);

			for (final ApiRecord item : attachments) {
				String attachmentTitle = FileUtils.fileName(item.get("documentlink"));
				View.OnClickListener documentListener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						TrackingService.instance.trackAction("opendocument", "session", sessionId);
						// Both storage permissions are needed; otherwise the document link is
						// queued under request code 80 before asking.
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

							AppUtils.openDocument(getActivity(), item.get("documentlink"));
						} else {
							pendingPermissionRequests.add(new BaseFragment.PermissionRequest(80, item.get("documentlink")));
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
						}
					}
				};

				LinearLayout attachment;
				if (inMyAgenda) {
					attachment = ViewUtils.addAgendaCell(rootView, attachmentTitle, documentListener,
								ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));

				} else {
					attachment = ViewUtils.addCell(rootView, attachmentTitle, documentListener,
								ViewUtils.tintedDrawable(getActivity(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				attachment.setBackgroundDrawable(ViewUtils.cellBackground());
				attachment.setContentDescription(ResourceStrings.getString("general_label_document") + " " + attachmentTitle);
			}

			// Banners
			if(!isEmbedded){
				// Banners go into the content container, with inMyAgenda passed for the agenda
				// styling.
				ViewGroup contentContainer = rootView.findViewById(R.id.container);
				String _eventId = session.get("eventid");
				String _sessionId = sessionId;
				FragmentActivity activity = getActivity();
				BannerHelper.addBanners(contentContainer, _eventId, _sessionId, activity, inMyAgenda, false, inMyAgenda);
			}

			ViewUtils.addRelatedContent(this, "session", sessionId, rootView,inMyAgenda);
			FormsHelper.addLinkedContent(this, rootView, "session", session.get("id"));

			StringBuilder queryForms = new StringBuilder();
			queryForms.append("select linkedobject.*,forms.title from linkedobject");
			queryForms.append(" join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0')");
			// Collects forms linked to this session, its session group or any of its tracks that
			// are active and not deleted, grouped to one row per form.
			queryForms.append(" where linkedobject.originitemid = " + sqlLiteral(session.get("id")));

			if(session.has("sessiongroupid")){
				queryForms.append(" OR linkedobject.originitemid = " + sqlLiteral(session.get("sessiongroupid")));
			}

			queryForms.append(" OR linkedobject.originitemid IN (select sessiontracks.trackid from sessiontracks where sessiontracks.sessionid = " + sqlLiteral(session.get("id")) + ")");
			queryForms.append(" group by linkedobject.destinationitemid");

			List<ApiRecord> listForms = Database.rawQuery(queryForms.toString());
			if(listForms != null && !listForms.isEmpty()){
				FormsHelper.addFormCells(this, rootView, listForms, inMyAgenda);
			}
			if (inMyAgenda) {
				if (session.has("imageurl")) {

					ImageView iv = rootView.findViewById(R.id.iv_session);
					ImageLoader.load(iv, session.get("imageurl"));

					imageUrls.add(session.get("imageurl"));
					// bindSession adds no images in the agenda layout, so the list holds only the
					// image URL added above and the string becomes "url," with a trailing comma.
					String imgUrls = "";
					for (String s : imageUrls) {
						imgUrls += s + ",";
					}

					final String galleryUrls = imgUrls;

					View.OnClickListener photoListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TrackingService.instance.trackAction("photos", "session", session.get(
									"id"));

							Intent intent = new Intent(getActivity(), Gallery.class);
							intent.putExtra("local", false);
							intent.putExtra("urls", galleryUrls);
							intent.putExtra("index", 0);
							getActivity().startActivity(intent);

						}
					};

					ViewUtils.addAgendaCell(rootView,
							ResourceStrings.getString("info_action_images"), photoListener,
							ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_camera, ResourceStrings.getColor("actionImageOverlayColor")));
				}else{
					// Without a session image, the card gets fixed margins and an empty view in
					// the navbar color takes the photo's place.
					ViewGroup.MarginLayoutParams clp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					clp.setMargins(ViewUtils.dpToPx(20), ViewUtils.dpToPx(40), ViewUtils.dpToPx(20), ViewUtils.dpToPx(20));

					LinearLayout cardView = rootView.findViewById(R.id.ll_detail);
					cardView.setLayoutParams(clp);

					CoordinatorLayout.LayoutParams clp2 = (CoordinatorLayout.LayoutParams) agendaIconContainer.getLayoutParams();
					clp2.setMargins(ViewUtils.dpToPx(50),ViewUtils.dpToPx(0),ViewUtils.dpToPx(50),ViewUtils.dpToPx(50));

					View dummyPhoto = rootView.findViewById(R.id.empty_view);
					dummyPhoto.setVisibility(View.VISIBLE);
					dummyPhoto.setBackgroundColor(ResourceStrings.getColor("navbarColor"));
				}
			}

			// Child sessions (not meetings, parentid equal to this id) only decide whether the
			// header and container appear; onResume fills the container.
			String select = "meeting == '0' AND parentid";
			String value = sessionId;
			List<ApiRecord> subSessions = Database.selectAllOrdered("sessions", select, value, "starttime, name COLLATE NOCASE");
			if(subSessions.size()>0){
				ViewUtils.addHeader(ResourceStrings.getString("session_header_subsessions"), rootView);
				cellContainer = ViewUtils.addContainer(rootView);
			}

			// An awaiting-response persprog row for this session and attendee shows the
			// accept/decline bar.
			final ApiRecord persprog = Database.querySingle("persprog",
					"meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
					UserSession.getAttendeeId(getActivity()));

			if (persprog.has("sessionid")) {
				rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);

				rootView.findViewById(R.id.accept).setOnClickListener(this);
				rootView.findViewById(R.id.decline).setOnClickListener(this);

			}
		}else{
			((ViewGroup)view.getParent()).removeView(rootView);
		}

		// A new ScrollView wraps rootView on every call.
		ScrollView scv=new ScrollView(getActivity());
		scv.addView(rootView);

			if(inMyAgenda) {
				scv.setFillViewport(true);
				AgendaQueries.setLastOpenedSession(session.get("id"));
			}

		TrackingService.instance.trackView("session", sessionId);
		return scv;
	}

	/**
	 * Quotes the value as an SQL string literal with inner quotes doubled: "it's" becomes 'it''s',
	 * and null becomes 'null'.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

    private int mode;

    /**
     * Cancels the fetch, stops and releases the poll adapter, and unregisters the receiver
     * registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        if (pollAdapter != null) {
            pollAdapter.stop();
            pollAdapter.release();
        }
        pollAdapter = null;

        BroadcastUtils.unregister(getContext(), refreshReceiver);
    }

    /**
     * Drops the view references, so the next onCreateView builds a new layout instead of reusing
     * rootView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pollRecyclerView = null;
        rootView = null;
        cellContainer = null;
        agendaHelper = null;
        loadingDialog = null;
        agendaCell = null;
        contentView = null;
    }

    /**
     * Store the session in the local agenda
     *
     * @param sessionRecord the session record
     */
    public void saveAgendaLocally(ApiRecord sessionRecord, boolean add) {
        // The device's ANDROID_ID is stored as registrantid for the local agenda row.
        final String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String sessionId = sessionRecord.getString("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", sessionRecord.getString("id"));
        cv.put("eventid", Analytics.getInstance().getEventId());
        cv.put("registrantid", androidId);
        try {
            // Writes by sessionid: an existing myagenda row is updated, otherwise one is inserted,
            // so repeated saves keep a single row.
            ApiRecord cursor = Database.querySingle("myagenda", "sessionid", sessionId);
            boolean hasId = cursor.hasKey("id");
            if (hasId) {
                Database.update("myagenda", cv, "sessionid=?", new String[]{sessionId});
            } else {
                Database.insert("myagenda", cv);
            }

            // Screen state changes only when the saved session is the one shown; a new session
            // saved from removeFromAgenda leaves the star alone.
            if (inMyAgenda && sessionId.equalsIgnoreCase(this.sessionId)) {
                if (agendaLocked) {
                    hideFullState(registerButton, subtitleView, tagContainer, false);
                } else {
                    agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                    agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
                }
                agendaChanged = true;
            }
        } catch (Exception e) {
            AppLog.logger.error("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {
            // hideProgress runs even when the database call throws.
            hideProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // 498 is the share item added in onCreateOptionsMenu; 5344 opens notes for a logged-in
        // user and asks others to log in.
        switch (item.getItemId()) {
            case 498:
                shareSession();
                break;
            case 5344:
                if (UserSession.isLoggedIn(getContext())) {
                    Intent notesIntent = new Intent();
                    notesIntent.putExtra("type", "sessions");
                    notesIntent.putExtra("typeid", sessionId);
                    notesIntent.putExtra("eventid", session.getString("eventid"));
                    notesIntent.putExtra("displayTitle", session.getString("name"));
                    ActivityLauncher.launch(getActivity(), notesIntent, ActivityLauncher.NOTES, session.getString("name", ""));
                    TrackingService.instance.trackAction("notes", "session", sessionId);
                } else {
                    showLoginPrompt();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Every loader id gets the same kind of loader. The AsyncInputOperations in the bundle carries
     * the id and parameters that AgendaService acts on, and a bundle without the key gives a null
     * operation.
     */
    @Override
    public Loader<Object> onCreateLoader(final int loaderID, final Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        if (args != null) {
            asyncInputOperations = args.getParcelable("agendaRequestObject");
        }

        AsyncOperationLoader<Object> loader = new AsyncOperationLoader<Object>(getActivity(), new AgendaService(getActivity()), asyncInputOperations);

        return loader;
    }

    /**
     * Builds a plain-layout child row: name, time range, comma-joined speakers and, when event
     * feature 43 is on, status labels. A tap opens that child's detail.
     */
    public View createSessionCell(final ApiRecord sessionData) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.cell_session, null);
        int color = ResourceStrings.getColor("textcolor");

        view.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        view.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView text = (TextView) view.findViewById(R.id.text);
        TextView sub1 = (TextView) view.findViewById(R.id.sub1);
        TextView sub2 = (TextView) view.findViewById(R.id.sub2);

        text.setTextColor(color);
        sub1.setTextColor(color);
        sub2.setTextColor(color);

        List<ApiRecord> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == "
                + DatabaseUtils.sqlEscapeString(String.valueOf(sessionData.getString("id"))) + " ORDER BY name;");
        String speakerlist = "";
        if (speakers.size() > 0) {
            int size = speakers.size();
            for (int i = 0; i < size; i++) {
                speakerlist += StringUtils.getFullName(speakers.get(i).getString("firstname"), speakers.get(i).getString("name"));

                if (i != size - 1)
                    speakerlist += ", ";
            }
        }

        if (speakerlist.equals("")) {
            speakerlist = "";
        }

        String time = StringUtils.join(
                DateTimeFormatter.format(getActivity(), sessionData.getString("starttime", "").replace("h", ":"), "HH:mm"),
                "-",
                DateTimeFormatter.format(getActivity(), sessionData.getString("endtime", "").replace("h", ":"), "HH:mm"),
                TimeFormatter.formatZone(Analytics.getInstance().getEventId())
        );
        text.setText(sessionData.getString("name"));
        sub1.setText(time);
        sub2.setText(speakerlist);
        sub2.setVisibility(speakerlist.length() == 0 ? View.GONE : View.VISIBLE);

        if(EventFeatures.hasFeature(Analytics.getInstance().getEventId(), "43")) {
            // A child needing registration shows the full, closed and registered labels that
            // apply, or registration required when it is open and not registered. Otherwise a row
            // whose own children need registration shows the required label.
            boolean show = sessionData.getString("registrationrequired", "").equals("1") && AgendaManager.getInstance().isMyAgendaEnabled();
            LinearLayout tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
            boolean isFull, isClosed, isRegistered;
            Context context = getContext();
            String isFullLabel = ResourceStrings.getString("session_label_full");
            int isFullColor = Color.rgb(231, 76, 60);
            String isClosedLabel = ResourceStrings.getString("session_label_closed");
            int isClosedColor = Color.rgb(231, 76, 60);
            String registrationRequiredLabel = ResourceStrings.getString("session_label_registrationrequired");
            int registrationRequiredColor = Color.rgb(243, 156, 18);
            String isRegisteredLabel = ResourceStrings.getString("session_label_registered");
            int isRegisteredColor = Color.rgb(46, 204, 113);

            if (show) {
                tagContainer.setVisibility(View.VISIBLE);
                isRegistered = Database.count("persprog", "sessionid", sessionData.getString("id", "")) > 0;
                isClosed = sessionData.getString("isclosed").equals("1");
                isFull = sessionData.getString("isfull").equals("1");

                if (isFull) {
                    StatusLabel label = new StatusLabel(context, isFullLabel, Color.WHITE, isFullColor);
                    tagContainer.addView(label);
                }

                if (isClosed) {
                    StatusLabel label = new StatusLabel(context, isClosedLabel, Color.WHITE, isClosedColor);
                    tagContainer.addView(label);
                }

                if (isRegistered) {
                    StatusLabel label = new StatusLabel(context, isRegisteredLabel, Color.WHITE, isRegisteredColor);
                    tagContainer.addView(label);
                } else {
                    if (!isFull && !isClosed) {
                        StatusLabel label = new StatusLabel(context, registrationRequiredLabel, Color.WHITE, registrationRequiredColor);
                        tagContainer.addView(label);
                    }
                }
            } else {
                boolean childeReg = Database.count("sessions", "registrationrequired = 1 AND parentid", sessionData.getString("id", "")) > 0;
                if (childeReg && AgendaManager.getInstance().isMyAgendaEnabled() && !AgendaManager.getInstance().isReadOnly()) {
                    tagContainer.setVisibility(View.VISIBLE);
                    StatusLabel label = new StatusLabel(context, registrationRequiredLabel, Color.WHITE, registrationRequiredColor);
                    tagContainer.addView(label);
                }
            }
        }

        view.setBackgroundDrawable(ViewUtils.cellBackground());
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent();
                detailIntent.putExtra("id", sessionData.getString("id"));
                ActivityLauncher.launch(getActivity(), detailIntent, ActivityLauncher.REQUEST_DETAIL, ResourceStrings.getString("session_title_detail"));
            }
        });

        if (sessionData.getString("premium") != null) {
            view.setBackgroundColor(ResourceStrings.getColor("premiumCellBgColor"));
        }

        return view;
    }

    /**
     * Asks the server through loader 100021 to remove oldSession. newSession, when given, comes
     * back as sessionIdToAdd, and onLoadFinished then adds it.
     */
    public void refreshAgendaStatus(ApiRecord oldSession, ApiRecord newSession) {

        List<ParcelableNameValuePair> updatedInfos = new ArrayList<>();
        updatedInfos.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
        updatedInfos.add(new ParcelableNameValuePair("sessionid", oldSession.getString("id")));
        QuestionRequestObject updatedInfosRequest = new QuestionRequestObject(updatedInfos, false);

        // The session to add once this one is removed is optional; it travels as the speaker id.
        if (newSession != null) {
            updatedInfosRequest.setSpeakerId(newSession.getString("id"));
        }

        AsyncInputOperations updateInfosOperation = new AsyncInputOperations(100021, updatedInfosRequest);
        Bundle updateInfosBundle = new Bundle();
        updateInfosBundle.putParcelable("agendaRequestObject", updateInfosOperation);

        Loader updateStatusLoader = (Loader) getActivity().getSupportLoaderManager().getLoader(100021);
        if (updateStatusLoader != null) {
            getActivity().getSupportLoaderManager()
                    .restartLoader(
                            100021,
                            updateInfosBundle,
                            this
                    ).forceLoad();
        } else {
            getActivity().getSupportLoaderManager()
                    .initLoader(
                            100021,
                            updateInfosBundle,
                            this
                    ).forceLoad();
        }
    }

    /**
     * Repeats the calendar tap for request 82 once the permission is granted, reading and flipping
     * calendarButton.titleView.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 82:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String speakerNames = "";
                    if (session.getString("meeting", "0").equals("1")) {
                        speakerNames = "";

                        List<ApiRecord> sesspeaker = loadMeetingAttendees(sessionId);
                        for (ApiRecord record : sesspeaker) {
                            speakerNames += record.getString("firstname") + " " + record.getString("name") + "\n";
                        }
                    }

                    String keyLocation = session.getString("meeting", "0").equals("1") ? "location" : "locationname";
                    String location = session.getString(keyLocation);
                    if (location == null && !inMyAgenda) {
                        location = session.getString("location");
                    }

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    TrackingService.instance.trackAction("addtocalendar", "session", session.getString("id", ""));

                    // The event's id is also kept on the cell's tag.
                    if (calendarButton.titleView.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_add_to_calendar"))) {
                        long eventID = AppUtils.addCalendarEvent(
                                getActivity(),
                                session.getString("startdate"),
                                session.getString("enddate"),
                                session.getString("name", ""),
                                speakerNames,
                                location,
                                false);

                        calendarButton.setTag(String.valueOf(eventID));

                        if (eventID > 0) {
                            // Kept as the tap on the cell keeps it, so the event can be removed again
                            ContentValues values = new ContentValues();
                            values.put("exported_calendar_id", String.valueOf(eventID));
                            Database.update("sessions", values, "id = ?", new String[]{sessionId});
                            calendarButton.titleView.setText(ResourceStrings.getString("session_action_remove_from_calendar"));
                        }
                    } else if (calendarButton.titleView.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_remove_from_calendar"))) {
                        Uri deleteUri = null;
                        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(getExportedCalendarId().toString()));
                        getActivity().getContentResolver().delete(deleteUri, null, null);
                        calendarButton.titleView.setText(ResourceStrings.getString("session_action_add_to_calendar"));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Fetches the user's agenda with loader 100032 only when online, writable, remote and enabled;
     * its result only rechecks the full label.
     */
    public void refreshAgenda() {

        if (!NetworkUtils.isOnline(getActivity()) || AgendaManager.getInstance().isReadOnly()
                || !AgendaService.hasRemoteAgenda() || !AgendaManager.getInstance().isMyAgendaEnabled()) {
            return;
        }

        List<ParcelableNameValuePair> filterInfos = new ArrayList<>();
        filterInfos.add(new ParcelableNameValuePair("eventid", Analytics.getInstance().getEventId()));
        filterInfos.add(new ParcelableNameValuePair("appid", AppConfig.APP_ID));
        QuestionRequestObject filterInfosRequest = new QuestionRequestObject(filterInfos, false);
        AsyncInputOperations getUserInfosOperation = new AsyncInputOperations(100032, filterInfosRequest);
        Bundle getUserInfosBundle = new Bundle();
        getUserInfosBundle.putParcelable("agendaRequestObject", getUserInfosOperation);

        Loader getUserLoader = (Loader) getActivity().getSupportLoaderManager().getLoader(100032);
        if (getUserLoader != null) {
            getActivity().getSupportLoaderManager()
                    .restartLoader(
                            100032,
                            getUserInfosBundle,
                            this
                    ).forceLoad();
        } else {
            getActivity().getSupportLoaderManager()
                    .initLoader(
                            100032,
                            getUserInfosBundle,
                            this
                    ).forceLoad();
        }
    }

    /**
     * Sends the event id and the record's id through loader 100020; the caller's spinner ends in
     * onLoadFinished.
     */
    public void addToAgenda(ApiRecord record) {
        Bundle args = new Bundle();

        List<ParcelableNameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
        requestParams.add(new ParcelableNameValuePair("sessionid", record.getString("id")));
        QuestionRequestObject agendaRequestObject = new QuestionRequestObject(requestParams, false);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100020, agendaRequestObject);
        args.putParcelable("agendaRequestObject", asyncInputOperations);
        Loader agendaLoader = (Loader) getActivity().getSupportLoaderManager().getLoader(100020);
        if (agendaLoader != null) {
            getActivity().getSupportLoaderManager()
                    .restartLoader(
                            100020,
                            args,
                            this
                    ).forceLoad();
        } else {
            getActivity().getSupportLoaderManager()
                    .initLoader(
                            100020,
                            args,
                            this
                    ).forceLoad();
        }
    }

	/**
	 * Rebuilds what may have changed while the screen was away: the session and attendee popup,
	 * the invitation bar, the child rows, the confbag helper and the ratings.
	 */
	@Override
	public void onResume() {
		super.onResume();

		reloadSessions();

		// The same awaiting-response check as in onCreateView, run again so an answer given
		// elsewhere hides the bar.
		boolean isInvited = Database.querySingle("persprog","meetingstatus == 'awaiting response' AND sessionid == '" +  sessionId + "' AND attendeeid", UserSession.getAttendeeId(getActivity())).has("sessionid");

		if(isInvited) {
			rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);

			TextView acceptButton = ((TextView) rootView.findViewById(R.id.accept));
			LabelUtils.setLabel(acceptButton, "inbox_action_accept");
			acceptButton.setOnClickListener(this);

			TextView declineButton = ((TextView) rootView.findViewById(R.id.decline));
			LabelUtils.setLabel(declineButton, "inbox_action_decline");
			declineButton.setOnClickListener(this);
		} else {
			rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.GONE);
		}

		List<ApiRecord> sessions = new ArrayList<>();

		String query = "";

		query = AgendaQueries.getAgendaQuery();
		query = query + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";

		// Show the children of this session instead of the top-level sessions
		if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
			// Replaces the top-level filter with this session's id, so the query returns its
			// children in start order.
			query = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + sessionId + "'");
		}

		// The agenda layout uses the agenda query with ismyagenda for bindSessionRow; the plain
		// layout joins premium for createSessionCell.
		if (inMyAgenda) {
			sessions = Database.rawQuery(query);
		} else {
			sessions = Database.rawQuery("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid='" + sessionId + "' ORDER BY  starttime, name COLLATE NOCASE");
		}

		if (cellContainer != null) {
			cellContainer.removeAllViews();

			for (ApiRecord x : sessions) {

				if (!inMyAgenda) {
					cellContainer.addView(createSessionCell(x));
				} else {

					View view = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					// Child rows hide their side line.
					view.findViewById(R.id.side_line).setVisibility(View.GONE);
					cellContainer.addView(view);
					bindSessionRow(new SessionRowHolder(view), x);

				}
			}
		}

		if (agendaHelper != null) {
			agendaHelper.refresh();
		}

		// Ratings are reloaded when hasAgendaChanged (set in onCreate from features 105 and 110)
		// holds and the device is online.
		if (hasAgendaChanged && NetworkUtils.isOnline(getActivity())) {
			RatingPresenter presenter = new RatingPresenter(this);
			presenter.load();
		}
	}

	/**
	 * Observes the view-model value with the view lifecycle, so the badge follows selectPosition:
	 * 0 hides it, 1 to 9 show the number, and above 9 shows "9+" (12 shows "9+"). Each call adds
	 * another observer.
	 */
	public void updateBadge(Cell cell) {

		sessionViewModel.getPositionData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
			@Override
			public void onChanged(Integer integer) {
				if (sessionData != null) {
					if (integer > 0) {
						cell.badgeView.setVisibility(View.VISIBLE);
						if(integer <= 9){
							cell.badgeView.setText(integer.toString());
						}else{
							cell.badgeView.setText("9+");
						}
					} else {
						cell.badgeView.setVisibility(View.GONE);
					}
				}
			}
		});

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onCreateView can restore the id when the arguments lack one.
		outState.putString("id", sessionId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Pairs with the empty View that onCreateView returns for a missing session.
		if (!session.has("id")) {
			ActivityLauncher.goBack(this);
		}
	}

	@Override
	public void onClick(View view) {
		// Routes taps: accept answers at once, decline opens a decline screen, the star toggles
		// the agenda, and the rating and review rows open openRating with their tag record.
		switch (view.getId()) {
			case R.id.accept:
				respondToInvitation(view.getId());
				break;

			case R.id.decline:
				Intent intent = new Intent();
				intent.putExtra("id", session.get("id"));
				ActivityLauncher.launchForResult(getActivity(), intent, ActivityLauncher.REQUEST_DECLINE, session.get("name"), 0);
				break;

			case R.id.iv_agenda:
				handleScheduleToggle();
				break;

			case R.id.view_rating:
			case R.id.view_review:
			case R.id.view_review_agenda:
				openRating((ApiRecord) view.getTag());
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onBackPressed() {
        // A plain back press reports no refresh; after an action the result was already set.
        if (!actionPerformed) {
            setAgendaResultAndFinish(false);
        }
		return super.onBackPressed();
	}

	/**
	 * Shares the session name through ShareUtils with the share title, and tracks the share.
	 */
	public void shareSession() {
		String name = session.get("name");

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Analytics.getInstance().getEventName(getActivity()));
		sendIntent.putExtra(Intent.EXTRA_TEXT, name);

		ShareUtils.share(getActivity(), name, null, ResourceStrings.getString("session_action_share") );

		TrackingService.instance.trackAction("share", "session", session.get("id", ""));
	}

	/**
	 * Deletes the myagenda row. For the shown session it restores the registration required state
	 * or the empty star and clears agendaChanged. A newSession is then marked ismyagenda "1" and
	 * saved, completing a conflict swap.
	 */
	public void removeFromAgenda(ApiRecord oldSession, ApiRecord newSession) {

		String sid = oldSession.get("id");

		ContentValues data = new ContentValues();
		data.put("sessionid", oldSession.get("id"));
		data.put("eventid", Analytics.getInstance().getEventId());

		try {
			Database.delete("myagenda", "sessionid",  sid);
		} catch (Exception e) {
			AppLog.logger.error("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
		}

		if (inMyAgenda && sid.equalsIgnoreCase(sessionId)) {
			if (agendaLocked) {
				showFullState(registerButton, subtitleView, tagContainer);
			} else {
				agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
				agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
			}

			agendaChanged = false;
		}

		if (newSession != null) {
			newSession.values.put("ismyagenda", "1");
			saveAgendaLocally(newSession, true);
		}

		hideProgress();
	}

	/**
	 * Handles results by loader id: 100020 and 100021 from addToAgenda and refreshAgendaStatus,
	 * 100032 from refreshAgenda, and 100034 from loadAgenda. Each result is cast to ApiRecord.
	 */
	@Override
	public void onLoadFinished(Loader<Object> loader, Object instance) {
		switch (loader.getId()) {

			case 100020:
			case 100021:

				ApiRecord data = (ApiRecord) instance;

				hideProgress();

				// An error answer carries both message and errormessage. A message containing
				// "maximum capacity" marks the session full locally and hides both buttons before
				// the toast.
				if (data.get("message") != null && data.get("errormessage") != null) {

					if (data.get("message").contains("maximum capacity")) {

						ContentValues values = new ContentValues();
						values.put("isfull", "1");

						Database.update("sessions", values, "id = '" + sessionId + "' AND eventid = '" + Analytics.getInstance().getEventId() + "'");

						session = Database.querySingle("sessions", "id", sessionId);

						tagContainer.removeAllViews();
						tagContainer.addView(new StatusLabel(getActivity(), ResourceStrings.getString("session_label_full"), accentColor, accentColor, true));

						registerButton.setVisibility(View.GONE);
						subtitleView.setVisibility(View.GONE);

					}

					Toast.makeText(getActivity(), data.get("message"), Toast.LENGTH_SHORT).show();

				} else if (data.get("id") != null) {

					// A success answer carries the session id and its new ismyagenda value; the
					// star changes only when that id is this screen's session.
					String isMyAgenda = data.get("ismyagenda");

					if (isMyAgenda.equalsIgnoreCase("1")) {
						if (inMyAgenda && agendaLocked && data.get("id").equalsIgnoreCase(sessionId)) {
							hideFullState(registerButton, subtitleView, tagContainer, false);
						}

						if (data.get("id").equalsIgnoreCase(sessionId)) {
							agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
							agendaChanged = true;
							agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
						}

					} else if (isMyAgenda.equalsIgnoreCase("0")) {

						// When a locked session is removed, the register state comes back and a
						// local isfull of "1" is reset to "0".
						if (inMyAgenda && agendaLocked && data.get("id").equalsIgnoreCase(sessionId)) {
							showFullState(registerButton, subtitleView, tagContainer);

							if (session.get("isfull").equalsIgnoreCase("1")) {
								ContentValues values = new ContentValues();
								values.put("isfull", "0");
								Database.update("sessions", values, "id = '" + sessionId + "' AND eventid = '" + Analytics.getInstance().getEventId() + "'");

								session = Database.querySingle("sessions", "id", sessionId);
							}
						}

						if (data.get("id").equalsIgnoreCase(sessionId)) {
							agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
							agendaChanged = false;
							agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
						}

						// A replacement session is added once the old one is removed
						if (data.get("sessionIdToAdd") != null && loader.getId() == 100021) {

							ApiRecord newSession = new ApiRecord();
							newSession.values.put("id", data.get("sessionIdToAdd"));

							addToAgenda(newSession);
						}
					}

					refreshAgenda();

				} else {
					hideProgress();
					if(data.has("errormessage")) {
						Snackbar.make(rootView, data.get("errormessage"), Snackbar.LENGTH_LONG).show();
					}
				}

				break;

			case 100032:

				// Rereads isfull, then swaps a lone registered label for the full and registered
				// pair.
				session = Database.querySingle("sessions", "id", sessionId);

				String isfull = session.get("isfull");

				if (isfull.equalsIgnoreCase("1")) {
					TextView item = ((TextView) tagContainer.getChildAt(0));
					if (item != null) {
						if (item.getText() != null && item.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_label_registered"))) {
							hideFullState(registerButton, subtitleView, tagContainer, true);
						}
					}
				}

				break;

			case 100034:
				if (progressBar != null) {
					hideProgress();
				}

				// Rereads ismyagenda through agendaId, sets the star, and rebinds the header and
				// registration block with a new image list.
				if (!StringUtils.isEmpty(agendaId)) {
					List<ApiRecord> records = Database.rawQuery(agendaId);

					if (records.size() > 0) {
						session = records.get(0);

						if (session.get("ismyagenda") != null) {

							if (session.get("ismyagenda").equalsIgnoreCase("0")) {
								agendaChanged = false;

							} else if (session.get("ismyagenda").equalsIgnoreCase("1")) {
								agendaChanged = true;
							}
						}
					}
				}

				if (inMyAgenda) {
					analyticsKey = DeviceUtils.moduleTitle("107", Analytics.getInstance().getEventId());

					if (agendaChanged) {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
					} else {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					}
				}

				bindSession(new ArrayList<>());

				break;

			default:

				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	/**
	 * Ignores null and negative values; the view model then notifies the observer set in
	 * updateBadge.
	 */
	public void selectPosition(Integer pos) {
		if (pos != null && pos > -1) {
			sessionViewModel.getPositionData().setValue(pos);
		}
	}

    /**
     * Fetches rating state (type "1") or review state (type "2") in the background and hands it,
     * with its type, to applySessionState on the main thread. The fragment is held weakly, and a
     * result that arrives after the fragment is collected is dropped.
     */
    private static final class SessionFetchTask extends AsyncTask<String, Void, ApiRecord> {

        /**
         * onPostExecute gets the fragment from this reference and returns when it is null;
         * doInBackground also skips the request then.
         */
        private WeakReference<SessionDetailFragment> fragmentReference;
        private String type;
        private Context context;

        public SessionFetchTask(SessionDetailFragment sessionDetailFragment,
                String type) {
            fragmentReference = new WeakReference<>(sessionDetailFragment);
            this.type = type;
            context = sessionDetailFragment.getContext().getApplicationContext();
        }

        @Override
        protected ApiRecord doInBackground(String... params) {
            if (fragmentReference.get() == null || StringUtils.isEmpty(params[0])) {
                return null;
            }
            // "1" fetches the ratings and "2" the reviews; any other type makes no request and
            // yields null.
            // The same type string is passed on to applySessionState so the result is read
            // against the action that produced it.
            switch (type) {
                case "1":
                    // The application context, taken when the task is made, is passed rather than
                    // the fragment's own, so the request does not hold the fragment or its
                    // activity while it runs in the background.
                    return new SessionApi().getRatings(context, "2", params[0]);

                case "2":
                    return new SessionApi().getReviews(context, "2",
                            params[0]);

            }

            return null;
        }

        @Override
        protected void onPostExecute(ApiRecord record) {
            super.onPostExecute(record);

            if (fragmentReference.get() == null) {
                return;
            }
            fragmentReference.get().applySessionState(type, record);
        }
    }

    class SessionRowHolder {
        private TextView sessionName, location;
        private TextView premiumExtraLine;
        private TextView speakers, dateAndTime;
        private ImageView starMyAgenda, trackColor1, trackColor2,
                trackColor3, trackColor4, trackColor5, meetingImage, speakerImage, locationImage;
        private LinearLayout agendaSessionLayout, tagContainer, circleLayout;
        private RelativeLayout locationLayout, speakerLayout;
        private GradientDrawable track1Circle, track2Circle, track3Circle, track4Circle,
                track5Circle;
        private View itemView, sideLine;
        /** The date, location and speaker block, hidden for meetings. */
        private View standardLayout;
        String fullLabel = ResourceStrings.getString("session_label_full");
        /**
         * -1 is the int for 0xFFFFFFFF, so the label text is opaque white.
         */
        int fullTextColor = -1;
        int fullColor = Color.rgb(231, 76, 60);
        String closedLabel = ResourceStrings.getString("session_label_closed");
        int closedTextColor = -1;
        int closedColor = Color.rgb(231, 76, 60);

        String registrationRequiredLabel = ResourceStrings.getString("session_label_registrationrequired");
        int registrationRequiredTextColor = -1;
        int registrationRequiredColor = Color.rgb(243, 156, 18);
        String registeredLabel = ResourceStrings.getString("session_label_registered");
        int registeredTextColor = -1;
        int registeredColor = Color.rgb(46, 204, 113);

        public SessionRowHolder(View view) {
            itemView = view;
            /* Setting the references of all the views */
            sessionName = (TextView) view.findViewById(R.id.tv_session_name);
            premiumExtraLine = (TextView) view.findViewById(R.id.tv_session_premium_extra_line);
            dateAndTime = (TextView) view.findViewById(R.id.tv_session_date_and_time);
            location = (TextView) view.findViewById(R.id.tv_session_location);
            speakers = (TextView) view.findViewById(R.id.tv_session_speakers);
            starMyAgenda = (ImageView) view.findViewById(R.id.image_view_star_my_agenda);
            trackColor1 = (ImageView) view.findViewById(R.id.track_color1);
            trackColor2 = (ImageView) view.findViewById(R.id.track_color2);
            trackColor3 = (ImageView) view.findViewById(R.id.track_color3);
            trackColor4 = (ImageView) view.findViewById(R.id.track_color4);
            trackColor5 = (ImageView) view.findViewById(R.id.track_color5);
            agendaSessionLayout = (LinearLayout) view.findViewById(R.id.linear_agenda_session);
            locationLayout = (RelativeLayout) view.findViewById(R.id.rel_session_location);
            speakerLayout = (RelativeLayout) view.findViewById(R.id.rel_session_speaker);
            tagContainer = (LinearLayout) view.findViewById(R.id.tag_container);
            circleLayout = (LinearLayout) view.findViewById(R.id.linear_circle);
            sideLine = view.findViewById(R.id.side_line);
            meetingImage = (ImageView) view.findViewById(R.id.meeting_image);
            speakerImage = (ImageView) view.findViewById(R.id.iv_session_speaker);
            locationImage = (ImageView) view.findViewById(R.id.iv_session_location);
            standardLayout = view.findViewById(R.id.standard_layout);

            ViewUtils.applyFont(sessionName);
            ViewUtils.setTextColorById(R.id.tv_session_name, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(premiumExtraLine);
            ViewUtils.setTextColorById(R.id.tv_session_premium_extra_line, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(dateAndTime);
            ViewUtils.setTextColorById(R.id.tv_session_date_and_time, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(location);
            ViewUtils.setTextColorById(R.id.tv_session_location, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(speakers);
            ViewUtils.setTextColorById(R.id.tv_session_speakers, ResourceStrings.getColor("textcolor"), view);

            // Each track dot is a layer list whose track_circle layer bindSessionRow recolors per
            // row.
            LayerDrawable trackColor1Drawable = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable trackColor2Drawable = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable trackColor3Drawable = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable trackColor4Drawable = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable trackColor5Drawable = (LayerDrawable) trackColor5.getDrawable();

            track1Circle = (GradientDrawable) trackColor1Drawable.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) trackColor2Drawable.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) trackColor3Drawable.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) trackColor4Drawable.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) trackColor5Drawable.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Hides the whole location block, icon included, not only the text.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        public void showLocation(String loc) {
            locationLayout.setVisibility(View.VISIBLE);
            location.setText(loc);
        }
    }
}
