package app.sessions;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import account.UserSession;
import agenda.PollListener;
import agenda.SessionAgendaView;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaRequestObject;
import com.tapcrowd.app.modules.agenda.AgendaService;
import com.tapcrowd.app.modules.agenda.MyAgendaSettings;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AgendaHelper;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.AppConfig;
import com.tapcrowd.app.utils.BroadcastUtils;
import com.tapcrowd.app.utils.CalendarUtils;
import com.tapcrowd.app.utils.DateTimeFormatter;
import com.tapcrowd.app.utils.EventFeatures;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TimeFormatter;
import com.tapcrowd.app.utils.Tracker;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.StatusLabel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import loaders.AsyncOperationLoader;
import resources.ResourceStrings;
import storage.Database;

/**
 * Session detail screen
 */
public class SessionDetailFragment extends BaseFragment implements
		View.OnClickListener,
		LoaderManager.LoaderCallbacks<Object>,
		SessionAgendaView {

	View rootView;
    private volatile String sessionId;

    Cell calendarButton;
    private ImageView agendaIcon;
    private TextView registerButton;
    private TextView subtitleView;
    private RecyclerView pollRecyclerView;
    private PollListener pollAdapter;
    private LinearLayout tagContainer;
    private boolean agendaChanged;
    private AgendaHelper agendaHelper;
    private int mode;

    ApiRecord session;

    private boolean inMyAgenda;
    private boolean agendaLocked;
    private boolean hasAgendaChanged;

    LinearLayout cellContainer;

    private Cell agendaCell;
    private ProgressDialog loadingDialog;
    private SessionFetchTask loadTask;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancel the pending fetch first so it cannot deliver a result to a destroyed fragment;
        // the reference is cleared so it is never cancelled twice.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // Polling is stopped before the adapter is released, so no poll runs against released
        // resources; the field is nulled even when it was already null.
        if (pollAdapter != null) {
            pollAdapter.stop();
            pollAdapter.release();
        }
        pollAdapter = null;

        // The refresh receiver is unregistered here rather than in onDestroyView, so broadcasts
        // keep arriving while only the view is torn down.
        BroadcastUtils.unregister(getContext(), refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment can outlive its view, so every view reference is dropped here to avoid
        // holding a detached hierarchy; code that runs after this must expect these fields to be
        // null.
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
     * @param o0 the session record
     */
    public void saveAgendaLocally(Object o0, boolean add) {
        // The device's ANDROID_ID is stored as the registrant, so a local agenda row is tied to
        // this device rather than to a logged-in user.
        final String androidId = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        ApiRecord sessions = (ApiRecord) o0;

        // This local deliberately shadows the field; the field is still reached as this.sessionId
        // below.
        String sessionId = sessions.getString("id");
        ContentValues cv = new ContentValues();
        cv.put("sessionid", sessions.getString("id"));
        cv.put("eventid", Analytics.getInstance().getEventId());
        cv.put("registrantid", androidId);
        try {
            // Update when a row for this session already exists, otherwise insert, so each session
            // has at most one myagenda row.
            ApiRecord cursor = Database.query("myagenda", "sessionid", sessionId);
            boolean hasId = cursor.hasKey("id");
            if (hasId) {
                Database.update("myagenda", cv, "sessionid=?", new String[]{sessionId});
            } else {
                Database.insert("myagenda", cv);
            }

            // The screen is only touched when the saved session is the one being shown, compared
            // case-insensitively; saves for other sessions change only the database.
            if (inMyAgenda && sessionId.equalsIgnoreCase(this.sessionId)) {
                // A locked agenda shows the full state instead of switching the star icon.
                if (agendaLocked) {
                    hideFullState(registerButton, subtitleView, tagContainer, false);
                } else {
                    agendaIcon.setImageDrawable(ViewUtils.tintDrawable(H(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                    agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
                }
                agendaChanged = true;
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets no signal that the save did not happen.
            AppConfig.Logger.error("ADD AGENDA LOCALLY", "Error while updating dttb MY AGENDA ADD LOCALLY " + e.getMessage());
        } finally {
            // The progress indicator is hidden whether the save succeeded or threw.
            hideProgress();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Menu ids are literal values and must match the ids used when the menu items were
            // added.
            case 498:
                shareSession();
                break;
            case 5344:
                // Notes need a logged-in user; otherwise the login prompt is shown instead.
                if (UserSession.isLoggedIn()) {
                    Intent notesIntent = new Intent();
                    notesIntent.putExtra("type", "sessions");
                    notesIntent.putExtra("typeid", sessionId);
                    notesIntent.putExtra("eventid", session.getString("eventid"));
                    notesIntent.putExtra("displayTitle", session.getString("name"));
                    ActivityLauncher.launch(H(), notesIntent, ActivityLauncher.REQUEST_SHARE, session.getString("name", ""));
                    Tracker.INSTANCE.track("notes", "session", sessionId);
                } else {
                    showLoginRequired();
                }
                break;
        }

        // The superclass is always called, even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(final int loaderID, final Bundle args) {
        AsyncInputOperations asyncInputOperations = null;
        // With no arguments the loader is built with null operations.
        if (args != null) {
            asyncInputOperations = args.getParcelable("agendaRequestObject");
        }

        AsyncOperationLoader<Object> loader = new AsyncOperationLoader<Object>(H(), new AgendaService(H()), asyncInputOperations);

        return loader;
    }

    public View createSessionCell(final ApiRecord sessionData) {
        View view = LayoutInflater.from(H()).inflate(R.layout.cell_session, null);
        int color = ResourceStrings.getColor("textcolor");


        view.findViewById(R.id.sep).setBackgroundColor(Color.parseColor("#22222222"));
        view.findViewById(R.id.sep).setVisibility(View.VISIBLE);

        TextView text = (TextView) view.findViewById(R.id.text);
        TextView sub1 = (TextView) view.findViewById(R.id.sub1);
        TextView sub2 = (TextView) view.findViewById(R.id.sub2);

        text.setTextColor(color);
        sub1.setTextColor(color);
        sub2.setTextColor(color);

        // sqlEscapeString quotes the id for the raw query. String.valueOf turns a missing id into
        // the text "null", which then matches no session.
        List<ApiRecord> speakers = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == "
                + DatabaseUtils.sqlEscapeString(String.valueOf(sessionData.getString("id"))) + " ORDER BY name;");
        String speakerlist = "";
        // Separators go between names only, e.g. three speakers give "A B, C D, E F" with no
        // trailing comma.
        if (speakers.size() > 0) {
            int cutehere = speakers.size();
            for (int i = 0; i < cutehere; i++) {
                speakerlist += StringUtils.join(speakers.get(i).getString("firstname"), speakers.get(i).getString("name"));

                if (i != cutehere - 1)
                    speakerlist += ", ";
            }
        }

        if (speakerlist.equals("")) {
            speakerlist = "";
        }

        // Times may use "h" as the separator, so "09h30" becomes "09:30" before formatting. The
        // result is start, dash, end and the event's time zone.
        String time = StringUtils.join(
                DateTimeFormatter.format(H(), sessionData.getString("starttime", "").replace("h", ":"), "HH:mm"),
                "-",
                DateTimeFormatter.format(H(), sessionData.getString("endtime", "").replace("h", ":"), "HH:mm"),
                TimeFormatter.formatZone(Analytics.getInstance().getEventId())
        );
        text.setText(sessionData.getString("name"));
        sub1.setText(time);
        sub2.setText(speakerlist);
        // The speaker line is removed from the layout entirely when there are no speakers.
        sub2.setVisibility(speakerlist.length() == 0 ? View.GONE : View.VISIBLE);

        // Status tags are only built when this feature is enabled for the current event.
        if(EventFeatures.hasFeature(Analytics.getInstance().getEventId(), "43")) {
            boolean show = sessionData.getString("registrationrequired", "").equals("1") && MyAgendaSettings.getInstance().isMyAgendaEnabled();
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

            // Tags appear only for sessions that require registration while My Agenda is enabled.
            if (show) {
                tagContainer.setVisibility(View.VISIBLE);
                isRegistered = Database.count("persprog", "sessionid", sessionData.getString("id", "")) > 0;
                isClosed = sessionData.getString("isclosed").equals("1");
                isFull = sessionData.getString("isfull").equals("1");


                // Labels are added in a fixed order: full, closed, then either registered or
                // registration required.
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
                    // "Registration required" is only shown when the user is not registered and
                    // the session is neither full nor closed.
                    if (!isFull && !isClosed) {
                        StatusLabel label = new StatusLabel(context, registrationRequiredLabel, Color.WHITE, registrationRequiredColor);
                        tagContainer.addView(label);
                    }
                }
            } else {
                // The column argument carries an extra condition, so this counts child sessions of
                // this one that require registration.
                boolean childeReg = Database.count("sessions", "registrationrequired = 1 AND parentid", sessionData.getString("id", "")) > 0;
                // A parent session gets the tag only when its agenda is editable.
                if (childeReg && MyAgendaSettings.getInstance().isMyAgendaEnabled() && !MyAgendaSettings.getInstance().isReadOnly()) {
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
                ActivityLauncher.launch(H(), detailIntent, ActivityLauncher.REQUEST_DETAIL, ResourceStrings.getString("session_title_detail"));
            }
        });

        // This runs after the cell background is set, so premium sessions always end up with the
        // plain premium color.
        if (sessionData.getString("premium") != null) {
            view.setBackgroundColor(ResourceStrings.getColor("premiumCellBgColor"));
        }

        return view;
    }

    public void refreshAgendaStatus(Object o0, Object o1) {
        ApiRecord sesisonAgendaId = (ApiRecord) o0;
        ApiRecord speakerAgendaIds = (ApiRecord) o1;

        List<ParcelableNameValuePair> updatedInfos = new ArrayList<>();
        updatedInfos.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
        updatedInfos.add(new ParcelableNameValuePair("sessionid", sesisonAgendaId.getString("id")));
        AgendaRequestObject updatedInfosRequest = new AgendaRequestObject(updatedInfos, false);

        // The speaker id is optional; without a speaker record only the event and session are
        // sent.
        if (speakerAgendaIds != null) {
            updatedInfosRequest.setSpeakerId(speakerAgendaIds.getString("id"));
        }

        AsyncInputOperations updateInfosOperation = new AsyncInputOperations(100021, updatedInfosRequest);
        Bundle updateInfosBundle = new Bundle();
        updateInfosBundle.putParcelable("agendaRequestObject", updateInfosOperation);

        // Id 100021 is used for the lookup and for both branches. Either branch passes the same
        // bundle and this fragment as the callbacks, so the result reaches onCreateLoader and this
        // fragment's loader callbacks.
        Loader updateStatusLoader = (Loader) H().urwoiwwqwpeowwx().wergergesddfbwq(100021);
        if (updateStatusLoader != null) {
            H().urwoiwwqwpeowwx()
                    .kvnkasjvnaksdsj(
                            100021,
                            updateInfosBundle,
                            this
                    ).skjfnskeroirteq();
        } else {
            H().urwoiwwqwpeowwx()
                    .wergeegkjgrgern(
                            100021,
                            updateInfosBundle,
                            this
                    ).skjfnskeroirteq();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The calendar work runs only when the first requested permission was granted; a
            // cancelled request gives empty arrays and does nothing.
            case 82:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String speakerNames = "";
                    // Speaker names are only collected for meetings, one "firstname name" per
                    // line.
                    if (session.getString("meeting", "0").equals("1")) {
                        speakerNames = "";

                        List<ApiRecord> sesspeaker = loadSessionsBy(sessionId);
                        for (ApiRecord record : sesspeaker) {
                            speakerNames += record.getString("firstname") + " " + record.getString("name") + "\n";
                        }
                    }

                    // Meetings keep their location under "location" and other sessions under
                    // "locationname". The fallback applies only when the session is not in My
                    // Agenda.
                    String keyLocation = session.getString("meeting", "0").equals("1") ? "location" : "locationname";
                    String location = session.getString(keyLocation);
                    if (location == null && !inMyAgenda) {
                        location = session.getString("location");
                    }

                    // Locale.ENGLISH keeps the date pattern independent of the device locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                    Tracker.INSTANCE.track("addtocalendar", "session", session.getString("id", ""));

                    // The button title acts as the toggle state, so the same strings must be used
                    // when the title is set elsewhere.
                    if (calendarButton.titleView.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_add_to_calendar"))) {
                        long eventID = CalendarUtils.addEvent(
                                H(),
                                session.getString("startdate"),
                                session.getString("enddate"),
                                session.getString("name", ""),
                                speakerNames,
                                location,
                                false);

                        // The tag stores the returned id even when it is not positive. The title
                        // only switches to "remove" for a positive id, so a failed add leaves the
                        // button on "add".
                        calendarButton.setTag(String.valueOf(eventID));

                        if (eventID > 0) {
                            calendarButton.titleView.setText(ResourceStrings.getString("session_action_remove_from_calendar"));
                        }
                    } else if (calendarButton.titleView.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_remove_from_calendar"))) {
                        Uri deleteUri = null;
                        // Removal uses the id from getExportedCalendarId, not the tag set above.
                        // That value must be a numeric string for parseLong.
                        deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, Long.parseLong(getExportedCalendarId().toString()));
                        H().getContentResolver().delete(deleteUri, null, null);
                        // The title goes back to "add" after the delete call, whatever number of
                        // rows it removed.
                        calendarButton.titleView.setText(ResourceStrings.getString("session_action_add_to_calendar"));
                    }
                }
                break;

            default:
                break;
        }
    }

    public void refreshAgenda() {

        // Nothing is requested when offline, when the agenda is read-only, when there is no remote
        // agenda or when My Agenda is disabled.
        if (!NetworkUtils.isOnline(H()) || MyAgendaSettings.getInstance().isReadOnly()
                || !AgendaService.hasRemoteAgenda() || !MyAgendaSettings.getInstance().isMyAgendaEnabled()) {
            return;
        }


        List<ParcelableNameValuePair> filterInfos = new ArrayList<>();
        // The request is scoped to the current event and this app's id.
        filterInfos.add(new ParcelableNameValuePair("eventid", Analytics.getInstance().getEventId()));
        filterInfos.add(new ParcelableNameValuePair("appid", AppConfig.APP_ID));
        AgendaRequestObject filterInfosRequest = new AgendaRequestObject(filterInfos, false);
        // Id 100032 marks this request and is also the loader id below, so results for it can be
        // told apart from the other agenda requests.
        AsyncInputOperations getUserInfosOperation = new AsyncInputOperations(100032, filterInfosRequest);
        Bundle getUserInfosBundle = new Bundle();
        getUserInfosBundle.putParcelable("agendaRequestObject", getUserInfosOperation);

        Loader getUserLoader = (Loader) H().urwoiwwqwpeowwx().wergergesddfbwq(100032);
        if (getUserLoader != null) {
            H().urwoiwwqwpeowwx()
                    .kvnkasjvnaksdsj(
                            100032,
                            getUserInfosBundle,
                            this
                    ).skjfnskeroirteq();
        } else {
            H().urwoiwwqwpeowwx()
                    .wergeegkjgrgern(
                            100032,
                            getUserInfosBundle,
                            this
                    ).skjfnskeroirteq();
        }
    }

    /**
     * The session id comes from the record passed in, while the event id comes from the session
     * shown on this screen.
     */
    public void addToAgenda(Object object) {
        Bundle args = new Bundle();
        ApiRecord local = (ApiRecord) object;

        List<ParcelableNameValuePair> requestParams = new ArrayList<>();
        requestParams.add(new ParcelableNameValuePair("eventid", session.getString("eventid")));
        requestParams.add(new ParcelableNameValuePair("sessionid", local.getString("id")));
        AgendaRequestObject agendaRequestObject = new AgendaRequestObject(requestParams, false);
        AsyncInputOperations asyncInputOperations = new AsyncInputOperations(100020, agendaRequestObject);
        args.putParcelable("agendaRequestObject", asyncInputOperations);
        // Id 100020 is used for the lookup and for both branches, with this fragment as the
        // callbacks.
        Loader agendaLoader = (Loader) H().urwoiwwqwpeowwx().wergergesddfbwq(100020);
        if (agendaLoader != null) {
            H().urwoiwwqwpeowwx()
                    .kvnkasjvnaksdsj(
                            100020,
                            args,
                            this
                    ).skjfnskeroirteq();
        } else {
            H().urwoiwwqwpeowwx()
                    .wergeegkjgrgern(
                            100020,
                            args,
                            this
                    ).skjfnskeroirteq();
        }
    }
}
