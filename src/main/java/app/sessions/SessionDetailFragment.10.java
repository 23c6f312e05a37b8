package app.sessions;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.ViewUtils;
import f9.ResourceStrings;
import h8.SessionApi;
import p8.SessionActionListener;

import java.lang.ref.WeakReference;

public class SessionDetailFragment extends BaseFragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Object>, SessionActionListener {

    /**
     * Static nested class, so it holds no implicit reference to the enclosing fragment.
     */
    private static final class SessionFetchTask extends AsyncTask<String, Void, ApiRecord> {

        /**
         * Held weakly so a running task does not keep a closed fragment alive. Every use checks
         * get() for null first, because the fragment can vanish between checks.
         */
        private WeakReference<SessionDetailFragment> fragmentReference;
        private String type;

        public SessionFetchTask(SessionDetailFragment sessionDetailFragment,
                String type) {
            fragmentReference = new WeakReference<>(sessionDetailFragment);
            this.type = type;
        }

        @Override
        protected ApiRecord doInBackground(String... params) {
            // params[0] is the session id. A collected fragment or an empty id skips the request
            // and hands null to onPostExecute, the same result as an unknown type.
            if (fragmentReference.get() == null || StringUtils.isEmpty(params[0])) {
                return null;
            }
            // "1" registers and "2" unregisters; any other type makes no request and yields null.
            // The same type string is passed on to callApplySessionState so the result is read
            // against the action that produced it.
            switch (type) {
                case "1":
                    SessionApi api;
                    api = new SessionApi();
                    // The application context is passed rather than the fragment's own, so the
                    // request does not hold the fragment or its activity while it runs in the
                    // background.
                    return api.register(fragmentReference.get().getContext()
                            .getApplicationContext(), "2", params[0]);

                case "2":
                    SessionApi sessionApi = new SessionApi();
                    return sessionApi.unregister(
                            fragmentReference.get().getContext().getApplicationContext(), "2",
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
            // Runs on the main thread after the request; the fragment is read again here because
            // it may have been collected while the request ran, and nothing is applied to a
            // fragment that is gone.
            callApplySessionState(fragmentReference.get(), type, record);
        }
    }

    /**
     * Caches the views of one session row and the label text and colours for each session status.
     * The labels are read from ResourceStrings once for each holder, when it is built.
     */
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
        String fullLabel = ResourceStrings.getString("session_label_full");
        /**
         * -1 is 0xFFFFFFFF as an ARGB int, which is opaque white, the text drawn on the red status
         * colour below. The other *TextColor fields use the same value.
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

            ViewUtils.applyFont(sessionName);
            ViewUtils.setTextColor(R.id.tv_session_name, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(premiumExtraLine);
            ViewUtils.setTextColor(R.id.tv_session_premium_extra_line, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(dateAndTime);
            ViewUtils.setTextColor(R.id.tv_session_date_and_time, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(location);
            ViewUtils.setTextColor(R.id.tv_session_location, ResourceStrings.getColor("textcolor"), view);

            ViewUtils.applyFont(speakers);
            ViewUtils.setTextColor(R.id.tv_session_speakers, ResourceStrings.getColor("textcolor"), view);

            // Each track image must hold a LayerDrawable with a layer whose id is track_circle, or
            // these casts throw when the holder is built.
            LayerDrawable trackColor1Drawable = (LayerDrawable) trackColor1.getDrawable();
            LayerDrawable trackColor2Drawable = (LayerDrawable) trackColor2.getDrawable();
            LayerDrawable trackColor3Drawable = (LayerDrawable) trackColor3.getDrawable();
            LayerDrawable trackColor4Drawable = (LayerDrawable) trackColor4.getDrawable();
            LayerDrawable trackColor5Drawable = (LayerDrawable) trackColor5.getDrawable();

            // Keeps the inner circle shape so its colour can be changed per row without reloading
            // the drawable.
            track1Circle = (GradientDrawable) trackColor1Drawable.findDrawableByLayerId(R.id.track_circle);
            track2Circle = (GradientDrawable) trackColor2Drawable.findDrawableByLayerId(R.id.track_circle);
            track3Circle = (GradientDrawable) trackColor3Drawable.findDrawableByLayerId(R.id.track_circle);
            track4Circle = (GradientDrawable) trackColor4Drawable.findDrawableByLayerId(R.id.track_circle);
            track5Circle = (GradientDrawable) trackColor5Drawable.findDrawableByLayerId(R.id.track_circle);
        }

        /**
         * Hides the whole location block, icon included, not just the text, so no empty row is
         * left.
         */
        public void hideLocation() {
            locationLayout.setVisibility(View.GONE);
        }

        /**
         * Makes the block visible again before setting text, because a recycled row may have been
         * hidden earlier.
         */
        public void showLocation(String loc) {
            locationLayout.setVisibility(View.VISIBLE);
            location.setText(loc);
        }
    }

}
