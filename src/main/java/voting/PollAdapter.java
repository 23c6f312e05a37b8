/*
 * Shows each poll's title as a card in a RecyclerView. With refreshing on, it schedules
 * callbacks.updatePolls on the main looper every REFRESH_MILLIS, and the screen is expected to
 * pass the new list back through setPolls. The refresh runnable reposts itself only while
 * callbacks is set, so release ends the loop at its next run, while stop cancels the pending run
 * at once. onListScrolled restarts the wait by removing the pending run and posting a fresh one.
 */
package voting;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tapcrowd.app.modules.voting.PollObject;
import com.tapcrowd.app.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import resources.ResourceStrings;

/**
 * The strip of a session's polls, one card each. With refreshing on, it asks the screen to read the
 * polls again every half minute; scrolling puts the next refresh off.
 */
public class PollAdapter extends RecyclerView.Adapter<PollAdapter.PollHolder> {

    private static final long REFRESH_MILLIS = 30000;

    private List<PollObject> polls;
    private PollCallbacks callbacks;
    private Activity activity;
    /** The module that shows the polls, e.g. "10" for sessions. */
    private final String moduleType;
    private final boolean refreshing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (callbacks != null) {
                callbacks.updatePolls();
                // Reposted after each update, so every interval counts from the previous refresh:
                // a refresh at 30 s is followed by one at 60 s.
                handler.postDelayed(this, REFRESH_MILLIS);
            }
        }
    };

    public PollAdapter(List<PollObject> polls, PollCallbacks callbacks, Activity activity, String moduleType, boolean refreshing) {
        this.polls = polls;
        this.callbacks = callbacks;
        this.activity = activity;
        this.moduleType = moduleType;
        this.refreshing = refreshing;
        if (refreshing) {
            // The first refresh comes one interval after construction, not at once.
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }

    static class PollHolder extends RecyclerView.ViewHolder {
        final TextView title;

        PollHolder(TextView title) {
            super(title);
            this.title = title;
        }
    }

    @Override
    public PollHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each card is a plain TextView, which is also the holder's itemView. A missing theme
        // colour key gives 0, which is transparent.
        TextView card = new TextView(activity);
        int padding = ViewUtils.dpToPx(12);
        card.setPadding(padding, padding, padding, padding);
        card.setTextColor(ResourceStrings.getColor("textcolor"));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ViewUtils.dpToPx(6));
        background.setStroke(ViewUtils.dpToPx(1), ResourceStrings.getColor("cellSeparator"));
        card.setBackground(background);
        // Fixed 220 dp width with half the padding on each side, so neighbouring cards sit one
        // full padding apart.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewUtils.dpToPx(220), ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding / 2, 0, padding / 2, 0);
        card.setLayoutParams(params);
        return new PollHolder(card);
    }

    @Override
    public void onBindViewHolder(PollHolder holder, int position) {
        holder.title.setText(polls.get(position).title);
    }

    @Override
    public int getItemCount() {
        return polls.size();
    }

    public void setPolls(List<PollObject> polls) {
        this.polls = polls;
        notifyDataSetChanged();
    }

    /** The user scrolled: the next refresh waits a full interval again. */
    public void onListScrolled() {
        // removeCallbacks comes first so that only one run is ever pending. After release,
        // callbacks is null and nothing is posted.
        if (refreshing && callbacks != null) {
            handler.removeCallbacks(refresh);
            handler.postDelayed(refresh, REFRESH_MILLIS);
        }
    }

    public void stop() {
        // Cancels only the pending run. callbacks and the list stay, so a later onListScrolled
        // starts the loop again.
        handler.removeCallbacks(refresh);
    }

    public void release() {
        // An empty list rather than null keeps getItemCount and binding working after release.
        polls = new ArrayList<>();
        callbacks = null;
        activity = null;
    }
}
