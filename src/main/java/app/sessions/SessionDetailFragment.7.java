package app.sessions;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import account.UserSession;
import banners.BannerHelper;
import chat.ChatClient;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.Gallery;
import com.tapcrowd.app.modules.agenda.AgendaQueries;
import com.tapcrowd.app.modules.agenda.AgendaSettings;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.AgendaHelper;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.utils.Constants;
import com.tapcrowd.app.utils.DeviceUtils;
import com.tapcrowd.app.utils.FileUtils;
import com.tapcrowd.app.utils.FormsHelper;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.LogUtils;
import com.tapcrowd.app.utils.ModuleUtils;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ScreenTracker;
import com.tapcrowd.app.utils.SessionRegistrationHelper;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TrackingService;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.Cell;
import com.tapcrowd.app.views.ExpandableHtmlDescriptionView;
import compat.PermissionCompat;
import database.Database;
import listeners.DataListener;
import theme.ResourceStrings;
import viewmodels.SessionViewModel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
		LoaderManager.LoaderCallbacks<Object>, DataListener {

	ApiRecord session;

	private volatile String sessionId;
	private volatile String analyticsKey;
	private boolean agendaChanged;
	private boolean hasAgendaChanged;
	private boolean inMyAgenda;
	private AgendaHelper agendaHelper;
	Cell calendarButton;
	private ApiRecord sessionData;
	private String chatConversationId;
	private boolean isEmbedded;
	private boolean hasAttendance;
	private String pubnubChannelId;
	LinearLayout cellContainer;
	SessionViewModel sessionViewModel;
	private LinearLayout agendaIconContainer;
	private ImageView agendaIcon;
	private int selectedPosition;
	View rootView;

	private ProgressBar progressBar;
	private String registrantRoles = Constants.DEFAULT_ROLE;
	private String ratingMode;
	private String allowRatings="";
	private String allowReviews ="";
	private String agendaId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is cached in rootView, so the whole build below runs only on the first
		// call; later calls reuse the same tree.
		View view = this.rootView;
		if(view==null){
			// The id argument is read on every first build, and it also feeds the saved-state
			// fallback further down.
			sessionId = M().getString("id");
			if(session ==null){
				session = Database.selectFirst("sessions", "id", sessionId);

				// A session row with meeting "1" is a calendar meeting, and meetings always use
				// the plain session layout instead of the agenda layout.
				Boolean fromCalendar = session.getOrDefault("meeting", "0").equals("1");
				if(fromCalendar){
					inMyAgenda = false;
				}
			}
				sessionViewModel = ViewModelProviders.of(this).get(SessionViewModel.class);


				// The agenda layout is the only one that has the star icon, its container and the
				// progress bar, so those fields stay null when the plain layout is used.
				if(inMyAgenda){
					rootView = inflater.inflate(R.layout.layout_agenda_detail, null, false);
					agendaIcon =  rootView.findViewById(R.id.iv_agenda);
					agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					agendaIconContainer=rootView.findViewById(R.id.ll_add_to_agenda);
					progressBar = rootView.findViewById(R.id.pb_loading);
					if(NetworkUtils.isOnline() && !hasAttendance) {
						loadAgenda(true, 100034);
					}

				}else {
					rootView= inflater.inflate(R.layout.sessiondetailrealty, null, false);
				}

				// Narrow the agenda query down to this session
				agendaId = AgendaQueries.getAgendaQuery();
				// If the agenda query lacks this exact clause, it is run unchanged, and its first
				// row is taken as the session.
				if (agendaId.contains("(sessions.parentid = 0 OR sessions.parentid IS NULL)")) {
					agendaId = agendaId.replace("(sessions.parentid = 0 OR sessions.parentid IS NULL)",
							"sessions.id=" + sqlLiteral(sessionId));
				}

				if(inMyAgenda) {
					if (!StringUtils.isEmpty(sessionId) && !StringUtils.isEmpty(agendaId)) {
						List<ApiRecord> agendaSession = Database.rawQuery(agendaId);
						if (agendaSession.size() > 0) {
							session = agendaSession.get(0);
							// ismyagenda "1" marks the session as already in the user's agenda and
							// "0" marks it as absent. Any other value, or a missing one, leaves
							// agendaChanged as it was.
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

					// A locked agenda hides the star, so the user cannot add or remove the session
					// here.
					if(AgendaSettings.getInstance().isAgendaLocked()){
						agendaIcon.setVisibility(View.GONE);
						agendaIconContainer.setVisibility(View.GONE);
					}
				}else{
					session = Database.selectFirst("sessions", "id", sessionId);
				}


				if (inMyAgenda) {
					analyticsKey = DeviceUtils.moduleTitle("107", Analytics.getInstance().getEventId());
					// agendaChanged selects both the star drawable and its accessibility label, so
					// the two always agree.
					if (agendaChanged) {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(H(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
					} else {
						agendaIcon.setImageDrawable(ViewUtils.tintedDrawable(H(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
						agendaIcon.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
					}
				}else{
					analyticsKey = DeviceUtils.launcherTitle(DeviceUtils.SESSIONS_MODULE, session.get("eventid"));
				}
				ScreenTracker.track(SessionDetailFragment.this, ScreenTracker.screen("10", "detail", sessionId));

			// The id is restored from saved state only when the arguments did not supply it. The
			// session is then reloaded the same way as above.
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
					session = Database.selectFirst("sessions", "id", sessionId);
				}
			}

			// If no session row has this id, a bare empty View is returned and nothing else is
			// built.
			if(!session.has("id")) {
				LogUtils.Logger.error("Session","Session not found : "+sessionId);
				return new View(getContext());
			}

			// Only the first listed role is kept. For example, "speaker,attendee" becomes
			// "speaker". A null role list falls back to the default role.
			String roles = Database.selectFirst("registrant", "id", UserSession.getUser(H()).get("id")).get("reg_roles");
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

			SessionRegistrationHelper regHelper = new SessionRegistrationHelper(H(), rootView,
					SessionRegistrationHelper.Type.session, sessionId, session.get("eventid"));

			final List<String> imageUrls = new ArrayList<>();
			bindSession(imageUrls);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			if(session.has("description")){
				((LinearLayout) rootView.findViewById(R.id.container)).addView(new ExpandableHtmlDescriptionView(getContext(), session.getRaw("description")));
			}
			boolean ratingsAndReviewsModuleExists = ModuleUtils.isModuleEnabled(Analytics.getInstance().getEventId(), "106");
			// Ratings and reviews apply only to sessions that are not meetings. A rating cell
			// takes precedence over a review cell, and ratingMode records which one was added: "1"
			// for rating, "2" for review.
			if(ratingsAndReviewsModuleExists && session.getOrDefault("meeting", "0").equals("0")){
				ApiRecord settings = Database.selectFirst("ratingsnreviewssettings", "eventid", Analytics.getInstance().getEventId());
				allowRatings = settings.getOrDefault("allowsessionratings", "0");
				String allowAnonymousRatings = settings.getOrDefault("anonymous", "0");
				allowReviews = settings.getOrDefault("allowsessionreviews", "0");
				boolean ratingsEnabled = session.has("allowSessionRating") && session.get("allowSessionRating").equals("1");
				boolean reviewsEnabled = session.has("allowsessionreview") && session.get("allowsessionreview").equals("1");

				// Both the event setting and the per-session flag must be "1". The user must also
				// be logged in, unless anonymous ratings are allowed.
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

			// Speakers are sorted case-insensitively by last name, then by first name.
			List<ApiRecord> qry = Database.rawQuery("SELECT * FROM speakers INNER JOIN speaker_session ON speakers.id == speaker_session.speakerid WHERE speaker_session.sessionid == " + sqlLiteral(sessionId) + " ORDER BY name COLLATE NOCASE, firstname COLLATE NOCASE");

			if (qry.size() > 0) {
				final List<ApiRecord> speakers = qry;

				String text = "";
				int size = speakers.size();
				// Names are joined with ", " and get no trailing separator. For example, speakers
				// A and B give "A, B".
				for (int i = 0; i < size; i++) {
					text += StringUtils.fullName(speakers.get(i).get("firstname"), speakers.get(i).get("name"));
					if (i != size - 1)
						text += ", ";
				}

				View.OnClickListener speakerClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// With one speaker, the tap opens that speaker's detail page. With
						// several, it opens the speaker list filtered to this session.
						if (speakers.size() == 1) {
							Intent intent = new Intent();
							intent.putExtra("id", speakers.get(0).get("speakerid"));
							if (inMyAgenda)
								intent.putExtra("isFromAgenda", true);
							ActivityLauncher.launch(H(), intent, ActivityLauncher.SPEAKER_DETAIL,
									ResourceStrings.getString("speaker_title_detail"));
						} else {
							final ApiRecord launcher = Database.selectFirstWithArgs("launchers", "moduletypeid =? AND eventid =?", new String[]{"40", Analytics.getInstance().getEventId()});

							Intent intent = new Intent();
							intent.putExtra("sessionid", sessionId);
							intent.putExtra("eventid", session.get("eventid"));
							if (inMyAgenda)
								intent.putExtra("isFromAgenda", true);

							ActivityLauncher.launch(H(), intent, ActivityLauncher.SPEAKER_LIST, launcher.get("title"));
						}
						TrackingService.instance.trackAction("speakersfromsession", "session", sessionId);
					}
				};

				LinearLayout cell;
				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, text, speakerClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_speaker_agenda_detail, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, text, speakerClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_contact, ResourceStrings.getColor("actionImageOverlayColor")));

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
						ActivityLauncher.launch(H(), intent, ActivityLauncher.WEB_PAGE, session.get("name"));
						TrackingService.instance.trackActionWithUrl("website", "session", sessionId, session.get("url"));
					}
				};

				LinearLayout cell;
				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_website"), linkClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_website, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, ResourceStrings.getString("session_action_website"), linkClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_website, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				cell.setBackgroundDrawable(ViewUtils.cellBackground());
				cell.setLayoutParams(lp);
			}

			// Meetings keep their place in "location", while ordinary sessions keep it in
			// "locationname". Outside the agenda, "location" is the fallback when "locationname"
			// is missing.
			String qry2 = session.get(session.getOrDefault("meeting", "0").equals("1") ? "location" : "locationname");
			if (qry2 == null && !inMyAgenda) {
				qry2 = session.get("location");
			}

			final String location = qry2;

			if (qry2 != null) {
				LinearLayout cell;
				View.OnClickListener floorplanClickListener = null;
				if(session.has("xpos")){
					// The location cell is tappable only when xpos is present and nonzero. A value
					// that is not numeric makes parseFloat throw.
					if (Float.parseFloat(session.get("xpos")) != 0) {
						floorplanClickListener = new View.OnClickListener() {

							@Override
							public void onClick(View arg0) {
								Intent intent = new Intent();
								intent.putExtra("eventid", session.get("eventid"));
								intent.putExtra("mapid", session.get("mapid"));
								intent.putExtra("sessionid", session.get("id"));
								ActivityLauncher.launch(H(), intent, ActivityLauncher.FLOORPLAN, location);
								TrackingService.instance.trackAction("showonfloorplan", "session", sessionId);
							}
						};
					}
				}

				if(inMyAgenda){
					cell = ViewUtils.addAgendaCell(rootView, qry2, floorplanClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_floorplan, ResourceStrings.getColor("actionImageOverlayColor")));

				}else{
					cell = ViewUtils.addCell(rootView, qry2, floorplanClickListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_floorplan, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				String description = ResourceStrings.getString("meetingrequest_label_location");
				cell.setBackgroundDrawable(ViewUtils.cellBackground());
				cell.setContentDescription(description + " " + location);
			}

			ViewUtils.hideView(R.id.confbag, rootView);
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(UserSession.hasAccount()) {
						Intent intent = new Intent();
						intent.putExtra("type", "sessions");
						intent.putExtra("typeid", sessionId);
						intent.putExtra("eventid", session.get("eventid"));
						intent.putExtra("displayTitle", session.get("name"));
						String sessionName = session.getOrDefault("name", "");
						ActivityLauncher.launch(H(), intent, ActivityLauncher.NOTES, sessionName);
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
							listener, ViewUtils.tintedDrawable(H(), R.drawable.icon_notes_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					note.setBackgroundDrawable(ViewUtils.cellBackground());
				}
			} else {
				if (DeviceUtils.isModuleActive("10")) {
					LinearLayout note = ViewUtils.addCell(rootView, DeviceUtils.moduleName("35",
							session.get("eventid")), listener, ViewUtils.tintedDrawable(H(), R.drawable.icon_notes_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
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

			// A maximum capacity of 0 means registration is hidden, but only outside the agenda. A
			// value that is not an integer makes parseInt throw.
			int maxerino = Integer.parseInt(session.getOrDefault("maximumcapacity", "0"));
			if (maxerino == 0 && !inMyAgenda) {
				regHelper.hideRegistration();
			}

			// Session chat needs chat enabled, the session's chat flag set to "1", and a session
			// that is not a meeting.
			if(isChatEnabled() && session.getOrDefault("enablesessionchat", "0").equals("1") && session.getOrDefault("meeting", "0").equals("0")){

				String nameChat="Session Chat";
				Cell chat =	 ViewUtils.addBadgeCell(rootView,
							nameChat,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									// Tapping the chat cell does nothing until a conversation id
									// is known.
									if (!TextUtils.isEmpty(chatConversationId)){
										intent.putExtra("id", chatConversationId);
										intent.putExtra("FROM", SessionDetailFragment.class.getSimpleName());
										selectPosition(0);
										ActivityLauncher.launch(H(), intent, ActivityLauncher.CHAT, session.get("name"));
									}
								}

							}, ViewUtils.tintedDrawable(H(), R.drawable.icon_chat_contact_detail, ResourceStrings.getColor("actionImageOverlayColor")),null);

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
						// The unread count from the conversation record drives the badge on the
						// chat cell.
						selectPosition(Integer.parseInt(sessionData.getOrDefault("unreadcount", "0")));
						updateBadge(chat);
					}
				}
				if(!TextUtils.isEmpty(pubnubChannelId)){
					ChatClient.subscribe(H(), pubnubChannelId);
				}
				chat.setBackgroundDrawable(ViewUtils.cellBackground());
			}

			if (session.getOrDefault("meeting", "0").equals("0")) {
				// The where text ends in "moduletypeid", and the helper compares that column with
				// the value that follows. Here that value is module type "61", and a matching
				// launcher must exist for this event before the cell is added.
				if (Database.count("launchers", "eventid == "
						+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61") > 0) {
					if(session.has("allowQandA")){
						if(session.get("allowQandA").equals("1")){
							final ApiRecord launcher = Database.selectFirst("launchers", "eventid == "
									+ sqlLiteral(session.get("eventid")) + " AND moduletypeid", "61");

							View.OnClickListener qandaListener = new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// A "native" launcher opens in-app with a speaker query. Any
									// other display type opens the launcher's mobile URL with the
									// session passed as a query parameter.
									if (launcher.getOrDefault("displaytype", "")
											.equals("native")) {
										Intent intent = new Intent();

										String query = String
												.format("SELECT speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id WHERE speaker_session.sessionid == %1$s",
														sqlLiteral(sessionId));

										intent.putExtra("launcherid", launcher.get("id"));
										intent.putExtra("query", query);
										ActivityLauncher.launch(H(), intent, ActivityLauncher.LAUNCHER_MODULE,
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
										""), qandaListener, ViewUtils.tintedDrawable(H(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
							} else {
								qanda = ViewUtils.addCell(rootView, launcher.getOrDefault("title",
										""), qandaListener, ViewUtils.tintedDrawable(H(), R.drawable.icon_question, ResourceStrings.getColor("actionImageOverlayColor")));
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
						// The rating launcher, module type "60", needs the session's
						// allowSessionRating flag set to "1".
						if (session.get("allowSessionRating").equals("1")) {
							final ApiRecord launcher = Database.selectFirst("launchers", "eventid == "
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
										ActivityLauncher.launch(H(), intent, ActivityLauncher.LAUNCHER_MODULE,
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
										""), ratingListener, ViewUtils.tintedDrawable(H(), R.drawable.icon_rating, ResourceStrings.getColor("actionImageOverlayColor")));

							}else{
								cell = ViewUtils.addCell(rootView, launcher.getOrDefault("title",
										""), ratingListener, ViewUtils.tintedDrawable(H(), R.drawable.icon_rating, ResourceStrings.getColor("actionImageOverlayColor")));
							}
							cell.setBackgroundDrawable(ViewUtils.cellBackground());
						}
					}
				}
			}

			if (getResources().getBoolean(R.bool.allow_add_to_calendar)) {

				final LinearLayout calendarView;
				final String finalLocation = location;
				View.OnClickListener calendarListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						calendarButton = (Cell) v;
						String attendees = "";

						// Only meetings list their attendees in the calendar entry, one "firstname
						// name" per line.
						if (session.getOrDefault("meeting", "0").equals("1")) {
							List<ApiRecord> attendeeData = SessionDetailFragment.getMeetingAttendees(SessionDetailFragment.this, sessionId);
							for (ApiRecord attendee : attendeeData) {
								attendees += attendee.get("firstname") + " "
										+ attendee.get("name") + "\n";
							}
						}
						// The date pattern expects values like "2020-01-31 09:00:00".
						// Locale.ENGLISH keeps digit parsing independent of the device locale.
						SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
						TrackingService.instance.trackAction("addtocalendar", "session", session.getOrDefault("id", ""));

						int permissionCheck = PermissionCompat.checkSelfPermission(H(), Manifest.permission.WRITE_CALENDAR);


							// Without calendar write permission, the tap only requests it, with
							// request code 82, and the user has to tap again once it is granted.
							if (permissionCheck == PackageManager.PERMISSION_GRANTED) {

								// The button's current label is the only record of state here. The
								// add text means export, and the remove text means delete. A label
								// matching neither does nothing.
								if (calendarButton.label.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_add_to_calendar"))) {

									long id = AppUtils.addCalendarEvent(H(), session.get("startdate"), session.get("enddate"),
											session.getOrDefault("name", ""), attendees, finalLocation, false);

									// A new id is saved only when it is positive, so a failed
									// insert leaves both the stored id and the label unchanged.
									if (id > 0) {
										ContentValues values = new ContentValues();
										values.put("exported_calendar_id", String.valueOf(id));
										Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
										calendarButton.label.setText(ResourceStrings.getString("session_action_remove_from_calendar"));
									}
								} else if (calendarButton.label.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_action_remove_from_calendar"))) {

									// The stored exported_calendar_id selects the event to delete.
									// A value that is not numeric makes parseLong throw.
									int numberOfRowDeleted = H().getContentResolver().delete(ContentUris.withAppendedId(
											CalendarContract.Events.CONTENT_URI, Long.parseLong(SessionDetailFragment.accessExportedCalendarId(SessionDetailFragment.this).toString())), null, null);
									if (numberOfRowDeleted > 0) {
										calendarButton.label.setText(ResourceStrings.getString("session_action_add_to_calendar"));
										try {

											ContentValues values = new ContentValues();
											// "0" marks the session as not exported. The label
											// flips back before this write, so a failed database
											// update only logs the error.
											values.put("exported_calendar_id", "0");
											Database.update("sessions", values, "id = " + sqlLiteral(sessionId));
										} catch (Exception e) {
											LogUtils.Logger.error("REMOVE CALENDAR EVENT ID LOCALLY", "Error while updating db For calendar event " + e.getMessage());
										}
									}
								}

							}
							 else
							{
								ActivityCompat.requestPermissions(H(), new String[]{Manifest.permission.WRITE_CALENDAR}, 82);
							}
					}
				};


				// Only the agenda layout checks for an existing exported event. The plain layout
				// always starts with the add label.
				if(inMyAgenda){
					if(!hasCalendarEvent(getExportedCalendarId())) {
						calendarView = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_add_to_calendar"), calendarListener,
								ViewUtils.tintedDrawable(H(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					}else{
						calendarView = ViewUtils.addAgendaCell(rootView, ResourceStrings.getString("session_action_remove_from_calendar"), calendarListener,
								ViewUtils.tintedDrawable(H(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
					}
				}else{
					calendarView = ViewUtils.addCell(rootView, ResourceStrings.getString("session_action_add_to_calendar"), calendarListener,
							ViewUtils.tintedDrawable(H(), R.drawable.icon_agenda, ResourceStrings.getColor("actionImageOverlayColor")));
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
						// Documents open only when both storage permissions are granted. Otherwise
						// the link is queued under request code 80 before the permissions are
						// requested.
						if (PermissionCompat.checkSelfPermission(H(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
								&& PermissionCompat.checkSelfPermission(H(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

							AppUtils.openDocument(H(), item.get("documentlink"));
						} else {
							pendingPermissionRequests.add(new BaseFragment.PermissionRequest(80, item.get("documentlink")));
							ActivityCompat.requestPermissions(H(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
									Manifest.permission.WRITE_EXTERNAL_STORAGE}, 80);
						}
					}
				};

				LinearLayout attachment;
				if (inMyAgenda) {
					attachment = ViewUtils.addAgendaCell(rootView, attachmentTitle, documentListener,
								ViewUtils.tintedDrawable(H(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));

				} else {
					attachment = ViewUtils.addCell(rootView, attachmentTitle, documentListener,
								ViewUtils.tintedDrawable(H(), R.drawable.icon_attachment, ResourceStrings.getColor("actionImageOverlayColor")));

				}
				attachment.setBackgroundDrawable(ViewUtils.cellBackground());
				attachment.setContentDescription(ResourceStrings.getString("general_label_document") + " " + attachmentTitle);
			}


			// Banners
			if(!isEmbedded){
				ViewGroup contentContainer = rootView.findViewById(R.id.container);
				String _eventId = session.get("eventid");
				String _sessionId = sessionId;
				FragmentActivity activity = H();
				BannerHelper.addBanners(contentContainer, _eventId, _sessionId, activity, inMyAgenda, false, inMyAgenda);
			}


			ViewUtils.addRelatedContent(this, "session", sessionId, rootView,inMyAgenda);
			FormsHelper.addLinkedContent(this, rootView, "session", session.get("id"));


			// This query finds active, undeleted forms linked to the session, to its session
			// group, or to any of its tracks. The group by clause keeps one row per form.
			StringBuilder queryForms = new StringBuilder();
			queryForms.append("select linkedobject.*,forms.title from linkedobject");
			queryForms.append(" join forms ON (linkedobject.destinationitemid = forms.id AND forms.isactive = '1' AND forms.isdeleted = '0')");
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

					// Gallery URLs are joined with a trailing comma. For example, one image gives
					// "url,".
					imageUrls.add(session.get("imageurl"));
					String imgUrls = "";
					for (String s : imageUrls) {
						imgUrls += s + ",";
					}

					final String moooooar = imgUrls;

					View.OnClickListener photoListener = new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TrackingService.instance.trackAction("photos", "session", session.get(
									"id"));

							Intent intent = new Intent(H(), Gallery.class);
							intent.putExtra("local", false);
							intent.putExtra("urls", moooooar);
							intent.putExtra("index", 0);
							H().startActivity(intent);

						}
					};


					ViewUtils.addAgendaCell(rootView,
							ResourceStrings.getString("info_action_images"), photoListener,
							ViewUtils.tintedDrawable(H(), R.drawable.ic_camera, ResourceStrings.getColor("actionImageOverlayColor")));
				}else{
					ViewGroup.MarginLayoutParams clp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					clp.setMargins(AgendaQueries.dpToPx(20), AgendaQueries.dpToPx(40), AgendaQueries.dpToPx(20), AgendaQueries.dpToPx(20));

					LinearLayout cardView = rootView.findViewById(R.id.ll_detail);
					cardView.setLayoutParams(clp);

					CoordinatorLayout.LayoutParams clp2 = (CoordinatorLayout.LayoutParams) agendaIconContainer.getLayoutParams();
					clp2.setMargins(AgendaQueries.dpToPx(50),AgendaQueries.dpToPx(0),AgendaQueries.dpToPx(50),AgendaQueries.dpToPx(50));

					View dummyPhoto = rootView.findViewById(R.id.empty_view);
					dummyPhoto.setVisibility(View.VISIBLE);
					dummyPhoto.setBackgroundColor(ResourceStrings.getColor("navbarColor"));
				}
			}

			// Sub-sessions are the non-meeting rows whose parentid is this session, ordered by
			// start time and then by name. Their container is added only when at least one exists.
			String select = "meeting == '0' AND parentid";
			String value = sessionId;
			List<ApiRecord> subSessions = Database.selectAllOrdered("sessions", select, value, "starttime, name COLLATE NOCASE");
			if(subSessions.size()>0){
				ViewUtils.addHeader(ResourceStrings.getString("session_header_subsessions"), rootView);
				cellContainer = ViewUtils.addContainer(rootView);
			}

			final ApiRecord persprog = Database.selectFirst("persprog",
					"meetingstatus == 'awaiting response' AND sessionid == " + sqlLiteral(sessionId) + " AND attendeeid",
					UserSession.getAttendeeId(H()));

			// The accept and decline buttons appear only when this attendee has a
			// personal-programme entry for the session that is still awaiting a response.
			if (persprog.has("sessionid")) {
				rootView.findViewById(R.id.confirmationbuttons).setVisibility(View.VISIBLE);

				rootView.findViewById(R.id.accept).setOnClickListener(this);
				rootView.findViewById(R.id.decline).setOnClickListener(this);

			}
		}else{
			((ViewGroup)view.getParent()).removeView(rootView);
		}

		ScrollView scv=new ScrollView(H());
		scv.addView(rootView);

			// In the agenda layout the content fills the viewport, and this session is recorded as
			// the last one opened.
			if(inMyAgenda) {
				scv.setFillViewport(true);
				AgendaQueries.setLastOpenedSession(session.get("id"));
			}

		TrackingService.instance.trackView("session", sessionId);
		return scv;
	}

	/**
	 * This turns the value into a quoted SQL literal with inner quotes doubled. For example,
	 * O'Brien becomes 'O''Brien'. A null value becomes the text 'null', not SQL NULL.
	 */
	private static String sqlLiteral(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

}
