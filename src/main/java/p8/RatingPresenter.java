package p8;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tapcrowd.app.utils.ApiRecord;

import h8.SessionApi;

/**
 * Reloads the rating or review state of a screen's session from the server and hands it to the
 * screen.
 */
public class RatingPresenter {

    private final RatingView view;

    public RatingPresenter(RatingView view) {
        this.view = view;
    }

    /** Does nothing when the screen shows neither row. */
    public void load() {
        String type = view.getRatingMode();
        String sessionId = view.getArguments() != null ? view.getArguments().getString("id") : null;
        if (type == null || sessionId == null) {
            return;
        }
        Context context = view.getContext().getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            ApiRecord state = "1".equals(type) ? new SessionApi().register(context, "2", sessionId) : new SessionApi().unregister(context, "2", sessionId);
            main.post(() -> view.showRatingState(type, state));
        }).start();
    }
}
