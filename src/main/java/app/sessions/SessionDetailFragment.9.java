package app.sessions;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.lifecycle.Observer;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.aventri.test18381.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.SessionQueryBuilder;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AgendaHelper;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.DeviceUtils;
import com.tapcrowd.app.utils.EventTracker;
import com.tapcrowd.app.utils.LabelUtils;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ShareUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.StatusLabel;
import f9.ResourceStrings;
import i9.Attendee;
import j9.SessionViewModel;
import p8.RatingPresenter;
import p8.RatingView;
import x8.Database;
import java.util.ArrayList;
import java.util.List;

// Detail screen of a single session: its child sessions, the agenda toggle, the badge,
// sharing and the loader callbacks.
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, RatingView {
    private int accentColor = Color.rgb(231, 76, 60);
    private boolean actionPerformed = false;
    private ImageView agendaIcon;
    private boolean agendaChanged;
    private volatile String analyticsKey;
    private boolean hasAgendaChanged;
    private boolean hasAttendance;
    private boolean inMyAgenda;
    private boolean agendaLocked;
    private volatile String sessionId;
    private ApiRecord sessionData;
    private LinearLayout tagContainer;
    private TextView registerButton;
    private TextView subtitleView;
    private ProgressBar progressBar;
    private AgendaHelper agendaHelper;
    private String agendaId;
    View rootView;
    SessionViewModel sessionViewModel;
    LinearLayout cellContainer;
    ApiRecord session;


	@Override
	public void onResume() {
		super.onResume();

		reloadSessions();

		// A persprog row still awaiting a response for this session and the current attendee means
		// an open invitation, so the accept and decline buttons are shown.
		boolean isInvited = Database.querySingle("persprog","meetingstatus == 'awaiting response' AND sessionid == '" +  sessionId + "' AND attendeeid", Attendee.getAttendeeId(getActivity())).has("sessionid");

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

		query = SessionQueryBuilder.getAgendaQuery();
		// Rows are sorted by date, then time, then name ignoring case, so children on different
		// days keep their day order.
		query = query + "  ORDER BY sessions.startdate ASC,  sessions.starttime, sessions.name COLLATE NOCASE";

		// Show the children of this session instead of the top-level sessions
		if (query.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
			// The agenda query normally keeps only top-level sessions; replacing that exact clause
			// makes it return the children of this session. If the builder's wording changes, the
			// replace does nothing and top-level sessions are listed instead.
			query = query.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)", " sessions.parentid='" + sessionId + "'");
		}

		if (inMyAgenda) {
			sessions = Database.queryList(query);
		} else {
			// Outside My Agenda the list is built directly: non-meeting children of this session,
			// with the premium table left-joined so rows without a premium entry still appear and
			// carry a null premium column.
			sessions = Database.queryList("Select sessions.*,premium.tableId AS premium from sessions LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'  where meeting == '0'  AND sessions.parentid='" + sessionId + "' ORDER BY  starttime, name COLLATE NOCASE");
		}


		if (cellContainer != null) {
			// The container is cleared first because onResume runs on every return to the screen;
			// without this the child rows would be added again each time.
			cellContainer.removeAllViews();

			for (ApiRecord x : sessions) {

				if (!inMyAgenda) {
					cellContainer.addView(createSessionCell(x));
				} else {

					// Inside My Agenda each child uses the agenda row layout with its side line
					// hidden, so it reads as a nested row and not as a timeline entry.
					View view = getLayoutInflater().inflate(R.layout.agenda_recycle_view, null);
					view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					view.findViewById(R.id.side_line).setVisibility(View.GONE);
					cellContainer.addView(view);
					bindSessionRow(new SessionRowHolder(view), x);

				}
			}
		}

		if (agendaHelper != null) {
			agendaHelper.refresh();
		}

		// Ratings are only reloaded once the agenda has changed and the device is online.
		if (hasAgendaChanged && NetworkUtils.isOnline(getActivity())) {
			RatingPresenter presenter = new RatingPresenter(this);
			presenter.load();
		}
	}


	public void updateBadge(Cell cell) {

		// Counts of 1 to 9 are shown as they are, anything above as "9+", and zero or less hides
		// the badge. Nothing changes while sessionData is null. Each call adds another observer
		// bound to the view lifecycle.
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
		// The session id is saved under "id" so the screen can be rebuilt with the same session
		// after recreation.
		outState.putString("id", sessionId);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A session record without an id cannot be shown, so the screen is left at once.
		if (!session.has("id")) {
			ActivityLauncher.goBack(this);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.accept:
				respondToInvitation(view.getId());
				break;

			case R.id.decline:
				Intent intent = new Intent();
				intent.putExtra("id", session.get("id"));
				ActivityLauncher.startActivityForResult(getActivity(), intent, ActivityLauncher.REQUEST_DECLINE, session.get("name"));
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
        // Unless an action already set a result, leaving reports that the agenda did not change.
        if (!actionPerformed) {
            setAgendaResultAndFinish(false);
        }
		return super.onBackPressed();
	}

	public void shareSession() {
		String name = session.get("name");

		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, Analytics.getInstance().getEventName(getActivity()));
		sendIntent.putExtra(Intent.EXTRA_TEXT, name);

		ShareUtils.share(getActivity(), name, null, ResourceStrings.getString("session_action_share") );

		EventTracker.INSTANCE.track("share", "session", session.get("id", ""));
	}

	public void removeFromAgenda(Object instance, Object item) {

		ApiRecord oldSession = (ApiRecord)instance;
		ApiRecord newSession = (ApiRecord)item;

		String sid = oldSession.get("id");


		ContentValues data = new ContentValues();
		data.put("sessionid", oldSession.get("id"));
		data.put("eventid", Analytics.getInstance().getEventId());

		try {
			Database.delete("myagenda", "sessionid",  sid);
		} catch (Exception e) {
			AppLog.Logger.error("REMOVE AGENDA LOCALLY", "Error while updating db MY AGENDA REMOVE LOCALLY " + e.getMessage());
		}

		// The star or the full state is only reset when the removed session is the one on this
		// screen; removals of other sessions only touch the local table.
		if (inMyAgenda && sid.equalsIgnoreCase(sessionId)) {
			if (agendaLocked) {
				showFullState(registerButton, subtitleView, tagContainer);
			} else {
				agendaIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
				agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
			}

			agendaChanged = false;
		}

		// When a replacement is given, it is marked as in the agenda and saved locally right after
		// the old one is deleted.
		if (newSession != null) {
			newSession.values.put("ismyagenda", "1");
			saveAgendaLocally(newSession, true);
		}

		hideProgress();
	}

	@Override
	public void onLoadFinished(Loader<Object> loader, Object instance) {
		switch (loader.getId()) {

			case 100020:
			case 100021:

				ApiRecord data = (ApiRecord) instance;

				hideProgress();

				// A response with both a message and an error message is a failure. A capacity
				// message also marks the session as full locally and re-reads it, so the full
				// label stays after a reload.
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

					String isMyAgenda = data.get("ismyagenda");

					// ismyagenda "1" means the session was added and "0" means it was removed. Any
					// other value changes nothing except the agenda refresh below.
					if (isMyAgenda.equalsIgnoreCase("1")) {
						if (inMyAgenda && agendaLocked && data.get("id").equalsIgnoreCase(sessionId)) {
							hideFullState(registerButton, subtitleView, tagContainer, false);
						}

						if (data.get("id").equalsIgnoreCase(sessionId)) {
							agendaIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
							agendaChanged = true;
							agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
						}

					} else if (isMyAgenda.equalsIgnoreCase("0")) {

						// Removing a locked session shows the full state again and clears a stored
						// full flag, since a place has just been freed.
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
							agendaIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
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

				session = Database.querySingle("sessions", "id", sessionId);

				String isfull = session.get("isfull");

				// When the session is stored as full but the first tag still reads registered, the
				// full state is hidden so the registered state stays visible.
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

				// agendaId is used as the query itself; the first row found decides whether the
				// star starts filled. A missing or other ismyagenda value leaves agendaChanged as
				// it was.
				if (!StringUtils.isEmpty(agendaId)) {
					List<ApiRecord> records = Database.queryList(agendaId);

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
					analyticsKey = DeviceUtils.buildAnalyticsKey("107", Analytics.getInstance().getEventId());

					if (agendaChanged) {
						agendaIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
					} else {
						agendaIcon.setImageDrawable(ViewUtils.tintDrawable(getActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					}
				}

				// The session is bound with an empty list after the star state is set.
				bindSession(new ArrayList<>());

				break;

			default:

				break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Object> loader) {

	}

	public void selectPosition(Integer pos) {
		// Null and negative positions are ignored, so the badge keeps its last value.
		if (pos != null && pos > -1) {
			sessionViewModel.getPositionData().setValue(pos);
		}
	}
}
