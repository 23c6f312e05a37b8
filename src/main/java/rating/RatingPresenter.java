package rating;

/**
 * Reloads the rating or review state of a screen's session.
 */
public class RatingPresenter {

    private final RatingView view;

    public RatingPresenter(RatingView view) {
        this.view = view;
    }

    /**
     * Delegates straight to the view; the presenter holds no state of its own.
     */
    public void load() {
        view.reloadRatingState();
    }
}
