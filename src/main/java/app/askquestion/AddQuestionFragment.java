/*
 * Shows a form where a user types a question, optionally picks a speaker, and posts it,
 * anonymously if the arguments allow. onCreateView reads the arguments, binds the views and starts
 * loading speakers, either from one database row for a given speaker id or through loader 10002
 * running an SQL query. The loader result fills the speaker list and selects the first entry,
 * which is an added all-speakers entry when there are several speakers. The send menu item
 * validates the inputs, and submitQuestion packs them as name-value pairs into loader 10001; a
 * successful response posts message 2 to the handler, which leaves the screen. The flags
 * isLoggedIn, isAnonymous and anonymousAllowed decide, through updateFormVisibility, which input
 * blocks show and whether the typed name and company are checked and sent.
 */
package app.askquestion;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aventri.test18381.R;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;
import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.TrackingService;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.DateTimeFormatter;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.NameFormatter;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ResourceKeys;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.RoundedImageView;
import database.Database;
import loaders.AsyncOperationLoader;
import resources.ResourceStrings;
import account.UserSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Displays add question view.
 */
public class AddQuestionFragment extends BaseFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Object> {
    /**
     * Every view field below is nulled in onDestroyView, where the loaders are destroyed too, so no
     * loader callback arrives after the view is gone.
     */
    private View rootView;
    private RelativeLayout anonymousContainer, speakersLayout, detailLayout, dataInputLayout;
    private ImageView anonymousCheckbox, arrowDownIcon;
    private EditText questionInput, nameInput, companyInput;
    private TextView companyLabel, nameLabel, speakerNameView, questionerNameView;
    private Dialog speakerDialog;
    /**
     * The speaker the question is addressed to: the preselected row, the first loaded entry, or
     * the row tapped in the picker. When it is the added all-speakers record, submitQuestion sends
     * no speakerid.
     */
    private ApiRecord selectedSpeaker;
    /**
     * Starts empty, so the size check in onClick works before loader 10002 returns. It is then
     * replaced by the loader's list, which may get an all-speakers record inserted at index 0.
     */
    private List<ApiRecord> speakers;

    /**
     * Read once in onCreateView; it decides whether the profile block or the name and company
     * inputs are shown.
     */
    private boolean isLoggedIn;
    /**
     * Comes from the "anonymous" argument; when false, the checkbox row is hidden and the
     * anonymous validation block is skipped.
     */
    private boolean anonymousAllowed;
    /**
     * Toggled by the checkbox and sent as "1" or "0". For guests it also switches the labels and
     * showNameFields.
     */
    private boolean isAnonymous;
    /**
     * Set only in updateFormVisibility, and only for guests: true when they are not anonymous.
     * Then both name and company must be filled and are sent as askbyname and askbycompany.
     */
    private boolean showNameFields;
    /**
     * Blocks a second send while one is pending. It is raised before submitQuestion and cleared
     * only on a failed or unparseable response; on success the screen closes instead.
     */
    private boolean submitting;
    /**
     * Reset on each send tap, so each submission tracks at most one action: the session if there
     * is one, otherwise the chosen speaker.
     */
    private boolean analyticsSent;
    private ApiRecord preselectedSpeaker = null;
    /**
     * A non-null speakerId skips the speaker query. sessionId picks the session-scoped query and
     * is sent with the question.
     */
    private String speakerId;
    private String eventId;
    private String sessionId;

    // handles close screen UI events
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 2) {
                closeScreen();
            }
        }
    };

    /**
     * Anonymity starts off and the speaker list starts empty; the real values come from the
     * arguments and the loader.
     */
    public AddQuestionFragment() {
        anonymousAllowed = false;
        speakers = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the send item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 9000 is the send action matched in onOptionsItemSelected; it is requested to
        // always show in the action bar.
        menu.add(Menu.NONE, 9000, Menu.NONE,
                ResourceStrings.getString(ResourceKeys.menuSend))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with no parent, so nothing is attached here and the fragment machinery adds the
        // returned view itself.
        rootView = inflater.inflate(R.layout.fragment_add_question, null, false);

        // Arguments must be set; a missing "anonymous" key reads as false, and missing ids read as
        // null.
        Bundle args = getArguments();
        speakerId = args.getString("speakerid");
        eventId = args.getString("eventid");
        sessionId = args.getString("sessionid");
        anonymousAllowed = args.getBoolean("anonymous");
        isLoggedIn = UserSession.isLoggedIn(getActivity());

        // bindViews must run before loadSpeakers, because loadSpeakers calls updateFormVisibility
        // and writes to the views bound there.
        bindViews(rootView);
        loadSpeakers();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        questionInput = null;
        companyInput = null;
        nameInput = null;
        anonymousCheckbox = null;
        arrowDownIcon = null;
        detailLayout = null;
        speakersLayout = null;
        anonymousContainer = null;
        dataInputLayout = null;
        companyLabel = null;
        nameLabel = null;
        speakerNameView = null;
        questionerNameView = null;
        speakerDialog = null;
        rootView = null;
        // The loaders are registered with the activity's LoaderManager rather than the fragment's,
        // so they are destroyed explicitly. Their ids are shared within that manager.
        getActivity().getSupportLoaderManager().destroyLoader(10001);
        getActivity().getSupportLoaderManager().destroyLoader(10002);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checks run in order: network, then the guest name fields, then the anonymous-allowed
        // block, then the question text. The first failure shows a snackbar and nothing is sent.
        if (item.getItemId() == 9000) {
            if(!submitting){
                analyticsSent = false;
                if (NetworkUtils.isOnline(getActivity())) {

                    // Trimmed, so a question made only of spaces counts as empty and is rejected
                    // below.
                    String enteredQuestion =  questionInput.getText().toString().trim();
                    // For guests who are not anonymous, both fields are required. When both are
                    // empty, one combined message shows instead of the name message alone.
                    if (showNameFields) {
                        if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyNameAndCompany), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (nameInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyName), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyCompany), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    }

                    // Applies when anonymity is offered but not chosen and the guest input block
                    // is visible. Here an empty name and company use the anonymous-specific
                    // message.
                    if (!isAnonymous && anonymousAllowed && dataInputLayout.getVisibility()==View.VISIBLE) {
                        if (nameInput.getText().toString().trim().length() == 0 && companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyNameAndCompanyAnonymous), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (nameInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyName), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        } else if (companyInput.getText().toString().trim().length() == 0) {
                            Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyCompany), Snackbar.LENGTH_LONG).show();
                            return super.onOptionsItemSelected(item);
                        }
                    }

                    // submitting is raised before the request, so further taps are ignored by the
                    // check above until a response arrives.
                    if (enteredQuestion.length() > 0) {
                        submitting = true;
                        submitQuestion(enteredQuestion);
                    } else {
                        Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.emptyQuestion), Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, ResourceStrings.getString(ResourceKeys.loginRequired), Snackbar.LENGTH_LONG).show();
                }
            }

        }
        // Every path, including validation failures, ends by returning the base class result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // Both loader ids build the same loader type. The parcelled AsyncInputOperations carries
        // the id and the request (an SQL query for 10002, form pairs for 10001). With no args, the
        // loader gets null operations.
        AsyncInputOperations operations = null;
        if (args != null) {
            operations = args.getParcelable("addQuestionRequestObject");
        }
        return new AsyncOperationLoader<>(getActivity(), new QuestionApiClient(getActivity()), operations);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // SDK_INT > M means API 24 or later, where the flags overload of Html.fromHtml exists;
        // older versions use the single-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getFragmentTitle(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            ((TCActivity) getActivity()).getSupportActionBar().setTitle(Html.fromHtml(getFragmentTitle()));
        }

    }

    @Override
    public void onClick(View view) {
        // Only the checkbox and the arrow get this listener in bindViews, so these are the only
        // two ids handled.
        switch (view.getId()) {
            case R.id.image_button_checked_anonymous:
                // Each tap flips isAnonymous, swaps the drawable and recomputes the labels and
                // showNameFields. That changes both the validation and which fields submitQuestion
                // sends.
                if (!isAnonymous) {
                    isAnonymous = true;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_checked);
                    updateFormVisibility();
                } else {
                    isAnonymous = false;
                    anonymousCheckbox.setImageResource(R.drawable.checkbox_unchecked);
                    updateFormVisibility();
                }
                break;
            case R.id.iv_arrow_down:
                // With one speaker or none there is nothing to choose. With more, the list also
                // holds the all-speakers entry.
                if (speakers.size() > 1) {
                    showSpeakerPicker();
                }
                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        switch (loader.getId()) {
            case 10001:
                if (data != null) {
                    // Success needs status "200" and an empty error, compared case-insensitively.
                    // For example, {"status":"200","error":""} closes the screen; anything else
                    // clears submitting and shows the error text.
                    final JSONObject jsonObject = (JSONObject) data;
                    String status = "";
                    String error = "";
                    try {
                        status = jsonObject.getString("status");
                        error = jsonObject.getString("error");
                    } catch (JSONException e) {
                        submitting = false;
                        AppLog.logger.error("TC : ADD_QUESTION", "Error while parsing response of send question ");
                    }
                    if (status.equalsIgnoreCase("200") && error.equalsIgnoreCase("")) {
                        // Posted rather than calling closeScreen directly; the handler runs it
                        // after this callback returns.
                        handler.sendEmptyMessage(2);
                    } else {
                        submitting = false;
                        Snackbar.make(rootView, error, Snackbar.LENGTH_LONG).show();
                    }
                }
                break;
            case 10002:
                if (data != null) {
                    // Zero speakers hide the whole speaker row, and one hides only the picker
                    // arrow. With two, for example A and B, the list becomes [All speakers, A, B]
                    // and All speakers is preselected, so by default no speakerid is sent.
                    speakers = (ArrayList<ApiRecord>) data;
                    if (speakers.size() == 0) {
                        speakersLayout.setVisibility(View.GONE);
                    } else if (speakers.size() == 1) {
                        arrowDownIcon.setVisibility(View.GONE);
                    }
                    if (speakers.size() > 0) {
                        // The first loaded speaker is shown first; when there are several, the
                        // all-speakers entry below replaces it straight away.
                        selectedSpeaker = speakers.get(0);
                        String speakerName = StringUtils.getFullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameView.setText(speakerName);
                        if (speakers.size() > 1) {
                            ApiRecord allApiRecord = new ApiRecord();
                            String allSpeakers = ResourceStrings.getString(ResourceKeys.allSpeakers);
                            // This added record holds only a "name" value, with no id or
                            // firstname. submitQuestion recognises it by comparing its full name
                            // with the all-speakers string.
                            allApiRecord.values.put("name", allSpeakers);
                            speakers.add(0, allApiRecord);
                            selectedSpeaker = speakers.get(0);
                            speakerNameView.setText(allSpeakers);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    /**
     * Looks up every view, applies the font and text colour, sets the localised labels and wires
     * the click listeners. For a logged-in user it also fills the profile block with a picture or
     * initials, the name and the company.
     */
    private void bindViews(View rootView) {
        RoundedImageView imageView = (RoundedImageView) rootView.findViewById(R.id.rounded_image_attendee);
        imageView.setContentDescription("general_label_image");
        TextView nameView = (TextView) rootView.findViewById(R.id.tv_name_attendee);
        TextView companyView = (TextView) rootView.findViewById(R.id.tv_company_name_attendee);
        nameInput = (EditText) rootView.findViewById(R.id.et_name_attendee);
        companyInput = (EditText) rootView.findViewById(R.id.et_company_attendee);
        anonymousCheckbox = (ImageView) rootView.findViewById(R.id.image_button_checked_anonymous);
        arrowDownIcon = (ImageView) rootView.findViewById(R.id.iv_arrow_down);
        speakerNameView = (TextView) rootView.findViewById(R.id.tv_speaker_name);
        dataInputLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_data_input);
        detailLayout = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_detail);
        final TextView tvProfileInitial = (TextView) rootView.findViewById(R.id.tv_profile_initial);
        anonymousContainer = (RelativeLayout) rootView.findViewById(R.id.rel_attendee_anonynmous);
        nameLabel = (TextView) rootView.findViewById(R.id.tv_label_name);
        companyLabel = (TextView) rootView.findViewById(R.id.tv_label_company);
        TextView speakerLabel = (TextView) rootView.findViewById(R.id.tv_speaker);
        TextView postQuestionAnonLabel = (TextView) rootView.findViewById(R.id.tv_post_question_anonymously);
        questionInput = (EditText) rootView.findViewById(R.id.tv_question);
        speakersLayout = (RelativeLayout) rootView.findViewById(R.id.rel_show_speakers);
        questionerNameView = (TextView) rootView.findViewById(R.id.tv_questioner_name_center);

        ViewUtils.applyFont(nameView);
        ViewUtils.applyFont(companyView);
        ViewUtils.applyFont(nameInput);
        ViewUtils.applyFont(companyInput);
        ViewUtils.applyFont(speakerNameView);
        ViewUtils.applyFont(nameLabel);
        ViewUtils.applyFont(companyLabel);
        ViewUtils.applyFont(speakerLabel);
        ViewUtils.applyFont(postQuestionAnonLabel);
        ViewUtils.applyFont(questionInput);
        ViewUtils.applyFont(questionerNameView);

        ViewUtils.setTextColorById(R.id.tv_name_attendee, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_company_name_attendee, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.et_name_attendee, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.et_company_attendee, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_speaker_name, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_label_name, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_label_company, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_post_question_anonymously, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_question, ResourceStrings.getColor("textcolor"), rootView);
        ViewUtils.setTextColorById(R.id.tv_questioner_name_center, ResourceStrings.getColor("textcolor"), rootView);

        nameLabel.setText(ResourceStrings.getString(ResourceKeys.firstNameLabel));
        companyLabel.setText(ResourceStrings.getString(ResourceKeys.companyLabel));
        speakerLabel.setText(ResourceStrings.getString(ResourceKeys.speakerLabel));
        postQuestionAnonLabel.setText(ResourceStrings.getString(ResourceKeys.postAnonymouslyLabel));
        questionInput.setHint(ResourceStrings.getString(ResourceKeys.questionHint));

        rootView.setBackgroundColor(Color.TRANSPARENT);
        anonymousCheckbox.setOnClickListener(this);
        arrowDownIcon.setOnClickListener(this);
        arrowDownIcon.setContentDescription("general_action_filter");

        // Only logged-in users get the profile block filled; guests see the input block instead,
        // as set by updateFormVisibility.
        if (isLoggedIn) {
            final ApiRecord speaker = UserSession.getCurrentUser(getActivity());
            if (speaker.has("imageurl")) {
                // If the image fails to load, the picture is replaced by the initials of the first
                // and last name, the same fallback used when there is no image url.
                ImageLoader.LoadCallback loadCallback = new ImageLoader.LoadCallback() {
                    @Override
                    public void onLoadSuccess() {
                    }

                    @Override
                    public void onLoadFailed() {
                        imageView.setVisibility(View.GONE);
                        tvProfileInitial.setVisibility(View.VISIBLE);
                        tvProfileInitial.setText(NameFormatter
                                .initial(speaker.get("firstname"))
                                + NameFormatter.initial(speaker.get("name")));
                    }
                };
                ImageLoader.load(
                        speaker.get("imageurl"),
                        imageView, loadCallback);
            } else {
                imageView.setVisibility(View.GONE);
                tvProfileInitial.setVisibility(View.VISIBLE);
                tvProfileInitial.setText(NameFormatter.initial(speaker
                        .get("firstname"))
                        + NameFormatter.initial(speaker.get("name")));
            }

            // Missing names become empty strings, so fullName is never null and is " " when both
            // are absent. The trim check below then skips the whole block.
            nameView.setText(speaker.optString("firstname", "") + " "
                    + speaker.optString("name", ""));

            String fullName = speaker.optString("firstname", "") + " "
                    + speaker.optString("name", "");

            if (fullName != null && fullName.trim().length() > 0) {
                nameView.setVisibility(View.VISIBLE);
                companyView.setVisibility(View.VISIBLE);
                nameView.setText(fullName);
                questionerNameView.setVisibility(View.GONE);
                // With a company, the name and company show in the detail rows. Without one, both
                // rows hide and the name shows alone in the centred view.
                if (speaker.has("company")) {
                    companyView.setText(speaker.get("company"));
                } else {
                    nameView.setVisibility(View.GONE);
                    companyView.setVisibility(View.GONE);
                    questionerNameView.setVisibility(View.VISIBLE);
                    questionerNameView.setText(fullName);
                }
            }
        }
    }


    /**
     * Takes one of two paths. A given speakerId reads that row directly and locks the choice by
     * hiding the arrow. Otherwise loader 10002 runs an SQL query for speakers with allowQandA = 1,
     * either those of the session (sorted by last name, then first name, ignoring case) or those
     * of the whole event.
     */
    private void loadSpeakers() {
        // Called first so the visible blocks match isLoggedIn and anonymousAllowed before any
        // speaker data arrives.
        updateFormVisibility();
        if (speakerId != null) {
            // Expects the row to exist. Its name is shown at once, and it is what submitQuestion
            // sends as speakerid.
            preselectedSpeaker = Database.querySingle("speakers", "id", speakerId);
            selectedSpeaker = preselectedSpeaker;
            speakerNameView.setText(StringUtils.getFullName(preselectedSpeaker.get("firstname"), preselectedSpeaker.get("name")));
            arrowDownIcon.setVisibility(View.GONE);
        } else {
            String query;
            if (sessionId != null) {
                query = " SELECT speakers.firstname, speakers.name , speakers.id FROM speakers JOIN speaker_session ON speakers.id = speaker_session.speakerid\n" +
                        " WHERE speakers.allowQandA = 1 AND " +
                        "speaker_session.sessionid = " + sessionId + " ORDER BY speakers.name COLLATE NOCASE, speakers.firstname COLLATE NOCASE";
            } else {
                query = "Select firstname,name,id FROM speakers where speakers.allowQandA = 1 AND eventid= "+eventId;
            }
            QuestionRequestObject addQuestionRequestObject = new QuestionRequestObject(query);
            AsyncInputOperations operations = new AsyncInputOperations(10002, addQuestionRequestObject);
            Bundle data = new Bundle();
            data.putParcelable("addQuestionRequestObject", operations);
            // restartLoader discards any earlier 10002 loader so the query in this bundle is used,
            // and forceLoad starts the work.
            getActivity().getSupportLoaderManager().restartLoader(10002, data, this)
                    .forceLoad();
        }
    }

    /**
     * Leaves through the activity's back handling, the same as the user pressing back.
     */
    private void closeScreen() {
        getActivity().onBackPressed();
    }

    /**
     * Builds the form pairs: eventid always; sessionid when present; speakerid unless the
     * all-speakers entry is chosen; the escaped description; anonymous as "1" or "0"; then the
     * questioner details.
     */
    private void submitQuestion(String question) {
        DateTimeFormatter.hideKeyboard();
        List<ParcelableNameValuePair> data = new ArrayList<>();
        data.add(new ParcelableNameValuePair("eventid", eventId));
        if (sessionId != null) {
            data.add(new ParcelableNameValuePair("sessionid", sessionId));
            // Tracking prefers the session. With a session id the speaker branch below does not
            // track, and analyticsSent keeps it to one action per tap.
            if (!analyticsSent) {
                TrackingService.instance.trackAction("addquestion", "session", sessionId);
                analyticsSent = true;
            }
        }
        // A case-insensitive match against the all-speakers label decides whether a specific
        // speaker is addressed.
        if (selectedSpeaker != null && !StringUtils.getFullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name")).equalsIgnoreCase(ResourceStrings.getString(ResourceKeys.allSpeakers))) {
            data.add(new ParcelableNameValuePair("speakerid", selectedSpeaker.get("id")));
            if (sessionId == null && !analyticsSent) {
                TrackingService.instance.trackAction("addquestion", "speaker", selectedSpeaker.get("id"));
                analyticsSent = true;
            }
        }
        data.add(new ParcelableNameValuePair("description", StringUtils.escape(question)));
        String anonymousString = isAnonymous ? "1" : "0";
        data.add(new ParcelableNameValuePair("anonymous", anonymousString));
        UserSession.load(getContext());
        ApiRecord speaker = UserSession.getCurrentUser(getActivity());
        // Not anonymous: a known user is sent only as registrant. Anonymous: a known user also
        // sends their stored name and company as askbyname and askbycompany. Without a user id, no
        // registrant is sent at all.
        if (!isAnonymous) {
            if (speaker == null || StringUtils.isEmpty(speaker.get("id"))) {
            } else {
                data.add(new ParcelableNameValuePair("registrant", speaker.get("id")));
            }
        } else {
            if (speaker == null || StringUtils.isEmpty(speaker.get("id"))) {
            } else {
                data.add(new ParcelableNameValuePair("registrant", speaker.get("id")));
                data.add(new ParcelableNameValuePair("askbyname", speaker.get("name")));
                data.add(new ParcelableNameValuePair("askbycompany", speaker.get("company")));
            }
        }
        // Only guests who are not anonymous reach this with the flag set. Validation already
        // required both fields, so both trimmed values are added.
        if (showNameFields) {
            if (nameInput.getText() != null && !StringUtils.isEmpty(nameInput.getText().toString())) {
                data.add(new ParcelableNameValuePair("askbyname", nameInput.getText().toString().trim()));
            }
            if (companyInput.getText() != null && !StringUtils.isEmpty(companyInput.getText().toString())) {
                data.add(new ParcelableNameValuePair("askbycompany", companyInput.getText().toString().trim()));
            }
        }

        QuestionRequestObject requestObject = new QuestionRequestObject(data, false);
        AsyncInputOperations operations = new AsyncInputOperations(10001, requestObject);
        Bundle bundle = new Bundle();
        bundle.putParcelable("addQuestionRequestObject", operations);

        // initLoader would reuse an existing 10001 loader with its old bundle, so restartLoader is
        // used when one exists, to carry the new form data. forceLoad starts the request in both
        // cases.
        Loader loader = getActivity().getSupportLoaderManager().getLoader(10001);

        if (loader != null) {
            getActivity().getSupportLoaderManager().restartLoader(10001, bundle, this).forceLoad();
        } else {
            getActivity().getSupportLoaderManager().initLoader(10001, bundle, this).forceLoad();
        }
    }

    /**
     * Guests see the input block and logged-in users see the profile block. For guests, anonymity
     * switches the labels to their anonymous variants and turns showNameFields off. For example, a
     * guest who is not anonymous gets the first-name and company labels with showNameFields true.
     * For logged-in users the flag is left unchanged, so it keeps its default of false.
     */
    private void updateFormVisibility() {
        if (!isLoggedIn) {
            detailLayout.setVisibility(View.GONE);
            dataInputLayout.setVisibility(View.VISIBLE);
            if (!isAnonymous) {
                nameLabel.setText(ResourceStrings.getString(ResourceKeys.firstNameLabel));
                companyLabel.setText(ResourceStrings.getString(ResourceKeys.companyLabel));
                showNameFields = true;
            } else {
                nameLabel.setText(ResourceStrings.getString(ResourceKeys.anonymousNameLabel));
                companyLabel.setText(ResourceStrings.getString(ResourceKeys.anonymousCompanyLabel));
                showNameFields = false;
            }
        } else {
            detailLayout.setVisibility(View.VISIBLE);
            dataInputLayout.setVisibility(View.GONE);
        }

        // The checkbox row shows only when the arguments allow anonymous posting.
        if (!anonymousAllowed) {
            anonymousContainer.setVisibility(View.GONE);
        } else {
            anonymousContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a new Dialog on each call, with a RecyclerView over the fragment's speakers list. The
     * divider is a 2 by 2 pixel rectangle in the cellSeparator colour.
     */
    private void showSpeakerPicker() {
        speakerDialog = new Dialog(getActivity());
        speakerDialog.setTitle(ResourceStrings.getString(ResourceKeys.speakersDialogTitle));
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.dialog_speaker_list, null, false);
        speakerDialog.setContentView(view);
        speakerDialog.setCancelable(true);
        RecyclerView recyclerView = speakerDialog.findViewById(R.id.recycle_view_speakers);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(2, 2);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(ResourceStrings.getColor("cellSeparator"));
        dividerItemDecoration.setDrawable(drawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
        // The adapter gets the same list that the row click handler indexes, so adapter positions
        // map directly, including the all-speakers entry at 0.
        SpeakerAdapter speakerAdapter = new SpeakerAdapter(speakers);
        recyclerView.setAdapter(speakerAdapter);
        speakerDialog.show();
    }

    /**
     * Lists the speaker names. A row tap sets the fragment's selectedSpeaker, updates the speaker
     * label and dismisses the dialog.
     */
    private class SpeakerAdapter extends RecyclerView.Adapter<SpeakerAdapter.SpeakerViewHolder> {
        private List<ApiRecord> speakers;

        SpeakerAdapter(List<ApiRecord> speakers) {
            this.speakers = speakers;
        }

        @Override
        public void onBindViewHolder(SpeakerViewHolder holder, int position) {
            ApiRecord record = this.speakers.get(position);
            String speakerName = StringUtils.getFullName(record.get("firstname"), record.get("name"));
            // Each name is parsed as HTML into plain text and passed through NameFormatter.clean
            // before display.
            holder.speakerNameText.setText(NameFormatter.clean(Html.fromHtml(speakerName).toString()));
        }

        @Override
        public SpeakerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dialog_speaker_list_item, parent, false);
            return new SpeakerViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return speakers.size();
        }

        class SpeakerViewHolder extends RecyclerView.ViewHolder {

            private TextView speakerNameText;

            SpeakerViewHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Indexes the fragment's list rather than the adapter's field; both point
                        // to the list passed in showSpeakerPicker.
                        selectedSpeaker = AddQuestionFragment.this.speakers.get(getAdapterPosition());
                        String speakerName = StringUtils.getFullName(selectedSpeaker.get("firstname"), selectedSpeaker.get("name"));
                        speakerNameView.setText(speakerName);
                        // The next picker open builds a new dialog.
                        speakerDialog.dismiss();
                    }
                });
                speakerNameText = (TextView) itemView.findViewById(R.id.text_view_speaker_name);
                ViewUtils.applyFont(speakerNameText);
                ViewUtils.setTextColorById(R.id.text_view_speaker_name, ResourceStrings.getColor("textcolor"), itemView);
                itemView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
