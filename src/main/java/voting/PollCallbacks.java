package voting;

/**
 * The screen that shows a {@link PollAdapter}: it reads the polls again when asked.
 */
public interface PollCallbacks {

    /** Reads the shown polls again and hands them to the adapter. */
    void updatePolls();
}
