package app.sessions;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.loader.app.LoaderManager;

import account.UserSession;
import com.google.android.material.snackbar.Snackbar;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.modules.agenda.AgendaManager;
import com.tapcrowd.app.modules.agenda.AgendaTimes;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.DateTimeFormatter;
import com.tapcrowd.app.utils.NetworkMessages;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TimeFormatter;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.StatusLabel;
import compat.ResourceColors;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import listeners.AgendaListener;
import resources.ResourceStrings;

/**
 * Shows session rows and handles adding sessions to the agenda and removing them through
 * AgendaManager. It acts as its own click, loader and agenda listener.
 */
public class SessionDetailFragment extends BaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Object>, AgendaListener {
    private boolean stateFlag;
    private ImageView agendaIcon;
    private int stateValue;
    private boolean actionPerformed = false;

    /**
     * Fills one agenda row from a session record. It sets styling, time, location, speakers, the
     * star, the registration label, click handlers, track dots and the computed heights. Every
     * visibility is set in both branches because the holder may still show a previous session.
     */
    private void bindSessionRow(AgendaViewHolder holder, ApiRecord session) {
        //******************* Set Session Title*************************
        holder.sessionName.setText(session.get("name"));
        // Rows are reused, so the alpha is reset to fully opaque in case an earlier bind dimmed
        // this layout.
        holder.agendaSessionLayout.setAlpha(1.0f);

        //****************** Premium Cell Styling**********************
        if (session.get("premium") != null) {
            holder.agendaSessionLayout.setBackgroundColor(ResourceStrings.getColor("premiumCellBgColor"));
            if (session.get("extraline") != null) {
                holder.premiumExtraLine.setVisibility(View.VISIBLE);
                holder.premiumExtraLine.setText(session.get("extraline"));
                holder.sessionName.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.dateAndTime.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.location.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.speakers.setTextColor(ResourceStrings.getColor("premiumCellTextColor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker1, ResourceStrings.getColor("premiumCellTextColor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda1, ResourceStrings.getColor("premiumCellTextColor")));

            } else {
                holder.premiumExtraLine.setVisibility(View.GONE);
                holder.sessionName.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.dateAndTime.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.location.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.speakers.setTextColor(ResourceStrings.getColor("textcolor"));
                holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker, ResourceStrings.getColor("textcolor")));
                holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda, ResourceStrings.getColor("textcolor")));
            }

        } else {
            holder.premiumExtraLine.setVisibility(View.GONE);
            holder.agendaSessionLayout.setBackgroundColor(ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.white));
            holder.sessionName.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.premiumExtraLine.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.dateAndTime.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.location.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.speakers.setTextColor(ResourceStrings.getColor("textcolor"));
            holder.speakerImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_inline_speaker2, ResourceStrings.getColor("textcolor")));
            holder.locationImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_location_agenda2, ResourceStrings.getColor("textcolor")));
        }

        //******************* Set Session Time************************
        String starttime = session.getOrDefault("starttime", "").replace("h", ":");
        String endtime = session.getOrDefault("endtime", "").replace("h", ":");
        String startTime = DateTimeFormatter.format(getContext(), starttime, "HH:mm");
        String endTime = DateTimeFormatter.format(getContext(), endtime, "HH:mm");
        // The start and end times are joined around "-" using the time pattern for the configured
        // 12- or 24-hour format.
        String sessionTime = StringUtils.join(startTime, "-", endTime, TimeFormatter.getPattern(Analytics.getInstance().getTimeFormat()));
        holder.dateAndTime.setText(sessionTime);

        //******************* Set Session Location**********************
        if (session.getOrDefault("meeting","0").equals("0")) {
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
            if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda_filled1, ResourceStrings.getColor("premiumCellTextColor")));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") != null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("1")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda_filled, ResourceStrings.getColor("actionImageOverlayColor")));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_remove_agenda"));
            } else if (session.get("premium") == null && session.get("ismyagenda").equalsIgnoreCase("0")) {
                holder.starMyAgenda.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            } else {
                holder.starMyAgenda.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_star_agenda, ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.dark_grey)));
                holder.starMyAgenda.setContentDescription(ResourceStrings.getString("general_label_add_agenda"));
            }
        } else {
            holder.starMyAgenda.setVisibility(View.GONE);
        }
        //******************** Set "full,closed,registration open,registered or registration required**********************
        if (session.getOrDefault("meeting", "0").equals("0")) {
            // In read-only mode the star is hidden for regular sessions. Line 166 may hide it
            // again after this line shows it.
            if (AgendaManager.getInstance().isReadOnly()) {
                holder.starMyAgenda.setVisibility(View.GONE);
            } else {
                holder.starMyAgenda.setVisibility(View.VISIBLE);
            }
            // Status labels appear only when the session needs registration, registration is open,
            // and the agenda is not read-only. Every other case hides the tag container.
            if (session.get("registrationrequired").equalsIgnoreCase("1") && AgendaManager.getInstance().isRegistrationOpen()) {
                if (!AgendaManager.getInstance().isReadOnly()) {
                    holder.tagContainer.setVisibility(View.VISIBLE);
                    boolean isFullSession = session.get("isfull").equalsIgnoreCase("1");
                    boolean isClosedSession = session.get("isclosed").equalsIgnoreCase("1");
                    boolean isMySession = session.get("ismyagenda").equalsIgnoreCase("1");


                    // reset
                    holder.tagContainer.removeAllViews();

                    // Only one label is shown, in this priority: full, then closed, then
                    // registered, then registration required.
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
                    // When a registration label is shown, the star is hidden, so the label
                    // replaces the add and remove control.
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
                // Meetings open the detail screen with the meeting flag. Regular sessions pass the
                // agenda flags and the current "ismyagenda" value, so the detail screen starts in
                // the matching state.
                if (session.getOrDefault("meeting", "0").equals("1")) {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgendaMeeting", true);
                    ActivityLauncher.launch(getContext(), intent, ActivityLauncher.transition,
                            ResourceStrings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("id", session.get("id"));
                    intent.putExtra("isFromAgenda", true);
                    intent.putExtra("isChildAgenda", true);
                    intent.putExtra("myagenda", session.get("ismyagenda"));
                    ActivityLauncher.launch(getContext(), intent, ActivityLauncher.transition,
                            ResourceStrings.getString("session_title_detail"), ActivityLauncher.LaunchTarget.Activity, false);
                }
            }
        });
        // click listener on favorite icon
        if (session.getOrDefault("meeting", "0").equals("0")) {
            // This flag is read once, at bind time. The click handler uses this snapshot, so after
            // a toggle the row must be rebound (callBindSessionRow) for the next click to see the
            // new state.
            final boolean isMyAgenda = session.get("ismyagenda").equalsIgnoreCase("1");
            holder.starMyAgenda.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Views are reset before any branch runs, so every outcome starts from a clean
                    // state.
                    callResetViews(SessionDetailFragment.this);
                    String date = session.get("date");
                    String start = session.get("starttime");
                    String end = session.get("endtime");
                    // Both separators are normalised to "h" so the split below always sees one
                    // form. Index 1 is the minutes part, so "09:30" becomes "09h30" and yields
                    // "30". A value with neither ":" nor "h" has no index 1, and the split throws.
                    start = start.replace(":", "h");
                    end = end.replace(":", "h");
                    String startTime = start.split("h")[1];
                    String endTime = end.split("h")[1];

                    start = AgendaTimes.formatTime(start, startTime);
                    end = AgendaTimes.formatTime(end, endTime);
                    boolean isFullSession = session.get("isfull").equalsIgnoreCase("1");
                    // check user is logged in or not
                    if (AgendaManager.getInstance().isLoggedIn()) {
                        if (AgendaManager.getInstance().isReadOnly()) {
                            Snackbar.make(view, ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                        } else if (!isMyAgenda) {
                            // A conflict check runs only when overlapping sessions are not
                            // allowed. The conflicting sessions go to callUpdateSessionList along
                            // with this session. The early return skips the actionPerformed and
                            // callSetFavorite steps at the end of the handler.
                            if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, start, end)) {
                                List<ApiRecord> conflictingSessions = AgendaManager.getInstance().getConflictingSessions(date, start, end);
                                callUpdateSessionList(SessionDetailFragment.this, conflictingSessions, true, ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                return;
                            } else {
                                //  checking condition for isoverlap and is full
                                if (isFullSession) {
                                    Snackbar.make(view, ResourceStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                    return;
                                } else {
                                    // The local record is flipped to "1" before saving and
                                    // rebinding, so the redrawn row shows the filled star and the
                                    // registered label. A logged-in user is saved only through
                                    // saveAgendaLocally here.
                                    session.values.put("ismyagenda", "1");
                                    saveAgendaLocally(session, false);
                                    callBindSessionRow(SessionDetailFragment.this, holder, session);
                                }
                            }
                        } else {
                            // Removal is not done directly. This session is passed as a one-item
                            // list together with a removal message, and the holder is passed so
                            // the row can be redrawn afterwards.
                            List<ApiRecord> agendaSessions = new ArrayList<>();
                            agendaSessions.add(session);
                            callBindAttendees(SessionDetailFragment.this, agendaSessions, true, ResourceStrings.getString("agenda_remove_alert_message"), true, holder);
                        }
                    } else {
                        // Check user online
                        if (NetworkUtils.isOnline(getContext())) {
                            if (AgendaManager.getInstance().isReadOnly()) {
                                Snackbar.make(view, ResourceStrings.getString("agenda_info_msg_not_allow_to_perform_this_action"), Snackbar.LENGTH_LONG).show();
                                callHideProgress(SessionDetailFragment.this);
                            } else {
                                // A current user with an id is required before adding through
                                // addToAgenda. Without one, the views are reset and the progress
                                // indicator is hidden.
                                if (UserSession.getCurrentUser(getContext()) != null && UserSession.getCurrentUser(getContext()).get("id") != null) {
                                    if (!isMyAgenda) {
                                        if (!AgendaManager.getInstance().isOverlapAllowed() && AgendaManager.getInstance().hasScheduleConflict(date, start, end)) {
                                            List<ApiRecord> agendaSessions = AgendaManager.getInstance().getConflictingSessions(date, start, end);
                                            callUpdateSessionList(SessionDetailFragment.this, agendaSessions, false, ResourceStrings.getString("persprog_alert_message_already_scheduled_session_delete_prev"), session);
                                            callHideProgress(SessionDetailFragment.this);
                                            return;
                                        } else {
                                            //  checking condition for isoverlap and is full
                                            if (isFullSession) {
                                                Snackbar.make(view, ResourceStrings.getString("session_label_full"), Snackbar.LENGTH_LONG).show();
                                                callHideProgress(SessionDetailFragment.this);
                                                return;
                                            } else {
                                                session.values.put("ismyagenda", "1");
                                                addToAgenda(session);
                                                callBindSessionRow(SessionDetailFragment.this, holder, session);
                                            }
                                        }
                                    } else {
                                        List<ApiRecord> agendaSessions = new ArrayList<>();
                                        agendaSessions.add(session);
                                        callBindAttendees(SessionDetailFragment.this, agendaSessions, false, ResourceStrings.getString("agenda_remove_alert_message"), true, holder);
                                    }
                                } else {
                                    SessionDetailFragment.this.resetViews();
                                    callHideProgress(SessionDetailFragment.this);
                                }
                            }
                        } else {
                            Snackbar.make(view, ResourceStrings.getString(NetworkMessages.NO_NETWORK_MESSAGE), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    // This is reached only on paths that did not return early: an add, a removal
                    // prompt, a read-only or offline notice, or the missing-user reset.
                    SessionDetailFragment.this.actionPerformed = true;
                    callSetFavorite(SessionDetailFragment.this, true);
                }
            });
        }

        //********** adapt session name height ******************
        holder.agendaSessionLayout.measure(0, 0);
        final int sessionheight = holder.agendaSessionLayout.getMeasuredHeight();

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
            int black = ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.black);
            // At most five track dots exist. Any colours after the fifth are ignored.
            if (colors.size() >= 5) {
                // Blank entries fall back to black. Entries are trimmed because a list like
                // "#FF0000, #00FF00" leaves a leading space after the comma split.
                // Color.parseColor throws IllegalArgumentException for any other text it cannot
                // parse.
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
                holder.track1Circle.setColor(ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.grey));
                holder.trackColor1.setVisibility(View.VISIBLE);
                holder.trackColor2.setVisibility(View.GONE);
                holder.trackColor3.setVisibility(View.GONE);
                holder.trackColor4.setVisibility(View.GONE);
            }
        } else {
            // With no track colours, one grey dot is still shown, so the row keeps its marker.
            holder.track1Circle.setColor(ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.grey));
            holder.trackColor1.setVisibility(View.VISIBLE);
            holder.trackColor2.setVisibility(View.GONE);
            holder.trackColor3.setVisibility(View.GONE);
            holder.trackColor4.setVisibility(View.GONE);
            holder.trackColor5.setVisibility(View.GONE);
        }
        // Only the first track dot's border layer is recoloured white. The cast assumes that dot's
        // drawable is a LayerDrawable with a track_border_circle layer that is a GradientDrawable.
        LayerDrawable trackBorder1Ld = (LayerDrawable) holder.trackColor1.getDrawable();
        GradientDrawable trackBorderCircle1 = (GradientDrawable) trackBorder1Ld.findDrawableByLayerId(com.aventri.test18381.R.id.track_border_circle);
        trackBorderCircle1.setColor(ResourceColors.getColor(getContext(), com.aventri.test18381.R.color.white));

        holder.standardLayout.measure(0, 0);
        final int standardheight = holder.standardLayout.getMeasuredHeight();
        int height = 0;
        // The row takes the taller of the title block and the standard block as its content
        // height.
        if (sessionheight > standardheight) {
            height = sessionheight;
        } else {
            height = standardheight;
        }
        ViewGroup.LayoutParams layoutpParams = holder.agendaSessionLayout.getLayoutParams();
        // Fixed pixel extras are added. A content height of 120 gives a row of 165 and a side line
        // of 150.
        layoutpParams.height = height + 45;
        ViewGroup.LayoutParams layoutParams = holder.sideLine.getLayoutParams();
        layoutParams.height = height + 30;
        // This ARGB value is light grey with alpha 0x66, which is 102 of 255, so the side line is
        // partly transparent.
        holder.sideLine.setBackground(ViewUtils.createBackground(0x66CCCCCC));
        // requestLayout is needed because the height was changed on the existing params object,
        // and layout is not rerun on its own.
        holder.sideLine.requestLayout();

        // set meeting imageview
        if (session.getOrDefault("meeting", "0").equals("1")) {
            holder.meetingImage.setVisibility(View.VISIBLE);
            holder.meetingImage.setImageDrawable(ViewUtils.getTintedDrawable(getContext(), com.aventri.test18381.R.drawable.icon_timeline_meeting, ResourceStrings.getColor("actionImageOverlayColor")));
            holder.standardLayout.setVisibility(View.GONE);
            holder.meetingImage.measure(0, 0);
            final int meetingHeight = holder.meetingImage.getMeasuredHeight();
            // For meetings, the side line is resized again from the taller of the title block and
            // the meeting icon. The standard block is hidden and no longer counts. The row height
            // set above is left as it was.
            if (sessionheight > meetingHeight) {
                height = sessionheight;
            } else {
                height = meetingHeight;
            }
            // For example, a title height of 80 and an icon height of 60 give a side line of 110.
            ViewGroup.LayoutParams sideLinelayoutpParams = holder.sideLine.getLayoutParams();
            sideLinelayoutpParams.height = height + 30;
            holder.sideLine.requestLayout();
        } else {
            holder.meetingImage.setVisibility(View.GONE);
            holder.standardLayout.setVisibility(View.VISIBLE);
        }
    }
}
