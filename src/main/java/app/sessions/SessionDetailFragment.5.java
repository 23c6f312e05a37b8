package app.sessions;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.TimeFormatter;
import com.tapcrowd.app.utils.DeviceUtils;
import com.tapcrowd.app.utils.DateTimeFormatter;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.utils.SessionRegistrationHelper;
import com.tapcrowd.app.utils.ImagePagerAdapter;
import com.tapcrowd.app.views.StatusLabel;
import compat.ColorCompat;
import f9.ResourceStrings;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import p8.SessionCallbacks;

public class SessionDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Object>, SessionCallbacks, View.OnClickListener {

    private volatile String sessionId;

    ApiRecord session;

    View rootView;

    private int questionCount, titleBackgroundColor, accentColor = Color.rgb(231, 76, 60);
    private int colorRegistrationRequired = Color.rgb(243, 156, 18);
    private int colorRegistered = Color.rgb(46, 204, 113);

    private boolean dataLoaded;

    private boolean agendaChanged;

    private LinearLayout tagContainer, agendaIconContainer;

    private TextView subtitleView, registerButton;

    private ProgressBar progressBar;

    private ImageView agendaIcon;

    private boolean inMyAgenda;
    
    private boolean agendaLocked;

    private boolean isChatEnabled() {
        return DeviceUtils.isFeatureEnabled("101") && x8.Database.count("messagingsettings", "enablechat = '1' AND eventid", session.getString("eventid")) > 0;
    }

    /**
     * Marks the session as needing registration: shows the first button and hides the second.
     * Because removeAllViews runs first, child 0 is always null here, so only the first branch
     * adds a label; the later checks never match.
     */
    private void showFullState(TextView view, TextView view2, LinearLayout tagContainer) {
        view.setVisibility(View.VISIBLE);
        view2.setVisibility(View.GONE);
        tagContainer.removeAllViews();
        TextView sessionTag = (TextView) tagContainer.getChildAt(0);
        if (sessionTag == null) {
            tagContainer.addView(new StatusLabel(getHostActivity(), ResourceStrings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));
            return;
        }
        if (ResourceStrings.getString("session_label_registered").equalsIgnoreCase(sessionTag.getText().toString())) {
            sessionTag.setText(ResourceStrings.getString("session_label_registrationrequired"));
            return;
        }
        if (ResourceStrings.getString("session_label_registrationrequired").equalsIgnoreCase(sessionTag.getText().toString())) {
            return;
        }
        tagContainer.addView(new StatusLabel(getHostActivity(), ResourceStrings.getString("session_label_registrationrequired"), colorRegistrationRequired, colorRegistrationRequired, true));
    }

    /**
     * Marks the session as registered: hides the first button, shows the second, and rebuilds the
     * tag row with an optional "full" label first. When that label is added, child 0 is the full
     * label and matches neither string, so a separate "registered" label is appended after it.
     */
    private void hideFullState(TextView view, TextView view2, LinearLayout tagContainer, boolean isFull) {
        view.setVisibility(View.GONE);
        view2.setVisibility(View.VISIBLE);
        tagContainer.removeAllViews();
        if (isFull) {
            tagContainer.addView(new StatusLabel(getHostActivity(), ResourceStrings.getString("session_label_full"), accentColor, accentColor, true));
        }
        // Child 0 is null only when isFull is false; otherwise it is the "full" label just added.
        TextView sessionTag = (TextView) tagContainer.getChildAt(0);
        if (sessionTag == null) {
            tagContainer.addView(new StatusLabel(getHostActivity(), ResourceStrings.getString("session_label_registered"), colorRegistered, colorRegistered, true));
            return;
        }
        if (sessionTag.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_label_registrationrequired"))) {
            sessionTag.setText(ResourceStrings.getString("session_label_registered"));
            return;
        }
        if (sessionTag.getText().toString().equalsIgnoreCase(ResourceStrings.getString("session_label_registered"))) {
            return;
        }
        tagContainer.addView(new StatusLabel(getHostActivity(), ResourceStrings.getString("session_label_registered"), colorRegistered, colorRegistered, true));
    }

    /**
     * The touch block is tied to the progress bar: with a bar present the window ignores touches
     * while it shows, and with none the flag is cleared so input is never left blocked.
     */
    private void resetViews() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Fills the session detail view from the loaded record; imageList collects pager images and is
     * added to in place. Registration controls appear only when the session requires registration
     * and AgendaManager reports registration open, and either the helper allows registering or the
     * session is in the user's agenda.
     */
    private void bindSession(List<String> imageList) {
        final SessionRegistrationHelper helper = new SessionRegistrationHelper(getHostActivity(), rootView, SessionRegistrationHelper.Kind.session, sessionId, session.getString("eventid"));
        boolean registrationRequired = session.getString("registrationrequired", "").equals("1");
        // Only the value "1" counts as required; a missing field counts as empty, so registration
        // is off.
        agendaLocked = registrationRequired && AgendaManager.getInstance().isRegistrationOpen();
        
        if ((helper.canRegister() && agendaLocked) || (inMyAgenda && agendaLocked)) {
            Context context = getContext();
            RelativeLayout extraButtonContainer;
            // Agenda mode uses the first container and the non-agenda flow uses the "_prev" one;
            // the unused container is hidden so only one set of buttons is ever visible.
            if (inMyAgenda) {
                extraButtonContainer = (RelativeLayout) rootView.findViewById(R.id.session_registration_container);
                rootView.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
            } else {
                extraButtonContainer = (RelativeLayout) rootView.findViewById(R.id.session_registration_container_prev);
                // Adds the session image first, then every image row stored for this session, so
                // the session's own image always leads the pager; the loop runs only when the
                // record has "imageurl".
                rootView.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
            }
            extraButtonContainer.setVisibility(View.VISIBLE);
            tagContainer = (LinearLayout) rootView.findViewById(R.id.tag_container);
            final Button registerButton = (Button) (inMyAgenda ? rootView.findViewById(R.id.session_register_button) : rootView.findViewById(R.id.session_register_button_prev));
            final Button unregisterButton = (Button) (inMyAgenda ? rootView.findViewById(R.id.session_unregister_button) : rootView.findViewById(R.id.session_unregister_button_prev));
            this.registerButton = registerButton;
            // The unregister button is kept as subtitleView, so both fields point at the same
            // Button objects used below.
            this.subtitleView = unregisterButton;

            if (inMyAgenda) {
                extraButtonContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                tagContainer.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            // questionCount holds the title font colour here, not a count; the non-agenda branch
            // uses it as the button background and label colour.
            questionCount = ResourceStrings.getColor("titleFontColor");
            titleBackgroundColor = ResourceStrings.getColor("titleBackgroundColor");

            if (inMyAgenda) {
                // The cast needs a GradientDrawable background on the agenda-mode buttons; any
                // other drawable type throws ClassCastException.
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

            // Counts as registered when any persprog row has this session id.
            final boolean isRegistered = x8.Database.count("persprog", "sessionid", sessionId) > 0;
            final boolean isFinalState = session.getString("isclosed", "").equals("1");
            final boolean isFull = session.getString("isfull", "").equals("1");

            registerButton.setText(ResourceStrings.getString("session_action_register"));
            unregisterButton.setText(ResourceStrings.getString("session_action_unregister"));
            
            // In agenda mode a click only toggles the agenda entry; otherwise registering needs a
            // network and shows progressDialog before the helper call, and when offline it only
            // shows a toast.
            registerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inMyAgenda) {
                        callToggleAgenda(SessionDetailFragment.this);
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
                        callToggleAgenda(SessionDetailFragment.this);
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
                // row, but in the plain agenda path with !isFull it stays, and it is not reset on
                // a full session.
                if (isFull) {
                    tagContainer.addView(new StatusLabel(context, ResourceStrings.getString("session_label_full"), accentColor, accentColor, true));
                }
                if (agendaChanged == true) {
                    hideFullState(registerButton, unregisterButton, tagContainer, isFull);
                } else {
                    // Both buttons are hidden only when the session is full and closed; the branch
                    // below may hide them again.
                    if ((isFull) && (isFinalState)) {
                        unregisterButton.setVisibility(View.GONE);
                        registerButton.setVisibility(View.GONE);
                    }
                    if ((!isFull) && (!isFinalState)) {
                        showFullState(registerButton, unregisterButton, tagContainer); //set to registration required
                    } else {
                        if (isFull) {
                            // agendaChanged is always false inside this else branch, so a full
                            // session always hides the unregister button here.
                            if (agendaChanged == true) {
                                unregisterButton.setVisibility(View.VISIBLE);
                            } else {
                                unregisterButton.setVisibility(View.GONE);
                            }
                        }
                        registerButton.setVisibility(View.GONE);
                    }
                }
                
                // A locked agenda overrides every state above and hides the buttons and the whole
                // tag row.
                if (AgendaManager.getInstance().isAgendaLocked()) {
                	unregisterButton.setVisibility(View.GONE);
                	registerButton.setVisibility(View.GONE);
                	tagContainer.setVisibility(View.GONE);
                }

            } else {
                // Outside agenda mode the "full" and "closed" labels can stack ahead of the
                // registration label, which depends on the persprog lookup and not the flags.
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

        if (session.has("imageurl") && !inMyAgenda) {
            imageList.add(session.getString("imageurl"));
            // Quotes in the id are doubled so it stays inside the SQL literal
            for (ApiRecord image : x8.Database.query(("SELECT value FROM metavalues WHERE type == 'image' AND  parentType == 'session' AND parentId == '" + String.valueOf(sessionId).replace("'", "''") + "'"))) {
                imageList.add(image.getString("value"));
            }
            if (!inMyAgenda) {
                pager.setAdapter(new ImagePagerAdapter(getHostActivity(), imageList, (LinearLayout) rootView.findViewById(R.id.pager), ImageView.ScaleType.FIT_CENTER));
            }
        }

        // Hides the pager when no images were collected, which includes any record without
        // "imageurl", and always in agenda mode, even when the caller passed images in.
        if (imageList.size() == 0 || inMyAgenda) pager.setVisibility(View.GONE);

        // A missing date or the "00/00/0000" placeholder skips formatting. A date that fails to
        // parse falls back to the current time, so today's date is shown and not an error.
        if (session.has("date") && !session.getString("date", "00/00/0000").equals("00/00/0000")) {
            Date date = null;
            try {
                date = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(session.getString("date"));
            } catch (ParseException e) {
                date = new Date();
                e.printStackTrace();
            }
            ViewUtils.setText(R.id.date, DateTimeFormatter.formatDate(getHostActivity(), date), rootView);
        }

        // These placeholder values mean "no time set"; any of them hides both the time and date,
        // even when the date was set just above.
        if (session.getString("startdate", "").equals("1970-01-01 01:00:00") || session.getString("enddate", "").equals("1970-01-01 01:00:00") || session.getString("date", "00/00/0000").equals("00/00/0000")) {
            ViewUtils.hide(R.id.time, rootView);
            ViewUtils.hide(R.id.date, rootView);
        } else {
            // Times may use 'h' as hour separator
            ViewUtils.setText(R.id.time,
                    DateTimeFormatter.formatTime(getHostActivity(), session.getString("starttime", "").replace("h", ":"), "HH:mm") + " - " +
                            DateTimeFormatter.formatTime(getHostActivity(), session.getString("endtime", "").replace("h", ":"), "HH:mm") + " " +
                            TimeFormatter.format(Analytics.getInstance().getTimezoneId())
                    , rootView);
        }

        LinearLayout header = (LinearLayout) rootView.findViewById(R.id.header);
        if (inMyAgenda) {

            TextView sessionName = (TextView) rootView.findViewById(R.id.name);
            sessionName.setTextColor(ResourceStrings.getColor("textcolor"));

            TextView dateView = (TextView) rootView.findViewById(R.id.date);
            dateView.setTextColor(ResourceStrings.getColor("textcolor"));

            TextView timeView = (TextView) rootView.findViewById(R.id.time);
            timeView.setTextColor(ResourceStrings.getColor("textcolor"));

            header.setBackgroundColor(ColorCompat.getColor(getHostActivity(), R.color.white));

            sessionName.setTextSize(18f);
            sessionName.setGravity(Gravity.CENTER);

            dateView.setPadding(0, 0, 16, 0);
            timeView.setPadding(16, 0, 0, 0);

            dateView.setGravity(Gravity.END);
            timeView.setGravity(Gravity.START);

            dateView.setTextSize(13f);
            timeView.setTextSize(13f);

            // agendaChanged selects the star: filled and tinted with the overlay colour offers
            // removal, while empty and grey offers adding. The content description follows for
            // accessibility.
            if (agendaChanged == true) {
                agendaIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                agendaIcon.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else {
                agendaIcon.setImageDrawable(ViewUtils.getTintedDrawable(getHostActivity(), R.drawable.ic_star_empty, Color.parseColor("#d1d1d1")));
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

}
