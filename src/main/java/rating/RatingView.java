package rating;

/**
 * A screen with a session's rating or review row, which a {@link RatingPresenter} reloads.
 */
public interface RatingView {

    /** Fetches the row's state from the server again and shows it. */
    void reloadRatingState();
}
