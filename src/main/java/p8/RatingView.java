package p8;

import android.content.Context;
import android.os.Bundle;

import com.tapcrowd.app.utils.ApiRecord;

/**
 * A screen with a session's rating or review row, which a {@link RatingPresenter} fills.
 */
public interface RatingView {

    Context getContext();

    /** The screen's arguments; "id" is the session. */
    Bundle getArguments();

    /** "1" when the screen shows the rating row, "2" for the review row, null for neither. */
    String getRatingMode();

    /** Shows the rating ("1") or review ("2") state the server gave, null when the call failed. */
    void showRatingState(String type, ApiRecord state);
}
