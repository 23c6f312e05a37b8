package com.tapcrowd.app.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.tapcrowd.app.TCActivity;

import app.askquestion.AddQuestionFragment;
import app.floorplan.FloorPlanFragment;
import app.leaderboard.LeaderboardFragment;
import app.sessions.SessionDetailFragment;
import database.Database;

/**
 * Opens the app's screens: each screen is a constant, started in a new {@link TCActivity} with the
 * caller's extras, the screen and its title. TCActivity asks {@link #createFragment(Intent)} which
 * fragment shows it; screens that are not part of this code start their intent and show nothing.
 */
public final class ActivityLauncher {

    public static final String EXTRA_SCREEN = "screen";
    public static final String EXTRA_TITLE = "title";

    public static final String ASK_QUESTION = "askquestion";
    public static final String SPEAKER_QUESTIONS = "speakerquestions";
    public static final String ATTENDEE_DETAIL = "attendeedetail";
    /**
     * Same value as ATTENDEE_DETAIL, so both open one screen; FLOORPLAN and MAP_SCREEN are
     * likewise one screen.
     */
    public static final String REQUEST_ATTENDEE = ATTENDEE_DETAIL;
    public static final String REQUEST_SESSION_ATTENDEES = "sessionattendees";
    public static final String REQUEST_DETAIL = "sessiondetail";
    public static final String SPEAKER_DETAIL = "speakerdetail";
    public static final String SPEAKER_LIST = "speakerlist";
    public static final String WEB_PAGE = "webpage";
    public static final String MAP_SCREEN = "floorplan";
    public static final String FLOORPLAN = MAP_SCREEN;
    public static final String NOTES = "notes";
    public static final String CHAT = "chat";
    public static final String LAUNCHER_MODULE = "launchermodule";
    public static final String REQUEST_DECLINE = "declinemeeting";
    public static final String LOCATION_PICKER = "locationpicker";
    public static final String CATEGORY_LIST = "categorylist";
    public static final String INFO = "info";
    public static final String FORM = "form";
    /** The choice of exhibitor categories that the floor plan shows (a screen not in this code). */
    public static final String SELECTION = "selection";

    /** Where a screen is shown. */
    public enum LaunchTarget {
        Activity
    }

    private ActivityLauncher() {
    }

    public static void launch(Context context, Intent intent, String screen, String title) {
        context.startActivity(prepare(context, intent, screen, title));
    }

    /**
     * @param newTask starts the screen in a new task
     */
    public static void launch(Context context, Intent intent, String screen, String title, LaunchTarget target, boolean newTask) {
        Intent launchIntent = prepare(context, intent, screen, title);
        if (newTask) {
            // Needed when the context is not an activity, such as the application context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(launchIntent);
    }

    public static void launchForResult(Activity activity, Intent intent, String screen, String title, int requestCode) {
        activity.startActivityForResult(prepare(activity, intent, screen, title), requestCode);
    }

    /**
     * Opens the category selection of the fragment's event for result 103. That screen keeps the
     * choice in the preferences "multiplechoice", key "selecteditems" (",group:1,group:2").
     */
    public static void openSelection(Activity activity, Fragment fragment) {
        Intent intent = new Intent();
        // The fragment must have arguments; its "eventid" is passed on as the extra.
        intent.putExtra("eventid", fragment.getArguments().getString("eventid"));
        // With an empty title, BaseFragment leaves the action bar's title unchanged.
        launchForResult(activity, intent, SELECTION, "", 103);
    }

    /** Closes the fragment's screen. */
    public static void goBack(Fragment fragment) {
        if (fragment.getActivity() != null) {
            fragment.getActivity().finish();
        }
    }

    private static Intent prepare(Context context, Intent intent, String screen, String title) {
        // Changes the caller's intent in place, so reusing one intent carries its earlier extras
        // into the next launch.
        intent.setClass(context, TCActivity.class);
        intent.putExtra(EXTRA_SCREEN, screen);
        // Becomes the fragment's "title" argument, which BaseFragment shows in the action bar.
        intent.putExtra(EXTRA_TITLE, title);
        return intent;
    }

    /** The fragment that shows the intent's screen, or null for a screen not in this code. */
    public static Fragment createFragment(Intent intent) {
        String screen = intent.getStringExtra(EXTRA_SCREEN);
        if (LAUNCHER_MODULE.equals(screen)
                && "104".equals(Database.querySingle("launchers", "id", intent.getStringExtra("launcherid")).get("moduletypeid"))) {
            return new LeaderboardFragment();
        }
        if (ASK_QUESTION.equals(screen)) {
            return new AddQuestionFragment();
        }
        if (REQUEST_DETAIL.equals(screen)) {
            return new SessionDetailFragment();
        }
        if (FLOORPLAN.equals(screen)) {
            return new FloorPlanFragment();
        }
        // With null, TCActivity adds no fragment and shows nothing.
        return null;
    }
}
