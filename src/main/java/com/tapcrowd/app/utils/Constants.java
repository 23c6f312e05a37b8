package com.tapcrowd.app.utils;

/**
 * Fixed values of the session screens: registrant roles and the keys of their labels.
 */
public final class Constants {

    /** The role of a registrant without a listed role. */
    public static final String DEFAULT_ROLE = "attendee";
    public static final String SPEAKER_ROLE = "speaker";

    /** Label keys (string resources). */
    public static final String QUESTIONS_TITLE_KEY = "questions_title_speaker";
    /**
     * Resources are looked up by these names, so renaming a resource means changing its key here
     * too.
     */
    public static final String SPEAKERS_LABEL_KEY = "speakers_label_session";

    private Constants() {
    }
}
