/*
 * Shows a leaderboard: the first three records fill a header of profile pictures, names and
 * points, and every later record becomes a row in a RecyclerView whose adapter reads the same
 * entries list shifted by three. Pages are fetched off the main thread by LeaderboardLoadTask, and
 * the result comes back through deliverResults into showResults, which replaces entries with the
 * new page. A swipe refresh or a drag that scrolls to the end calls requestData, which goes
 * through computeOffset to loadFromOffset. computeOffset derives the next offset from the
 * "Position" field of the entries already shown. Only one load task is kept at a time, and
 * starting a new one cancels the old one.
 */
package app.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.aventri.test18381.R;
import com.tapcrowd.app.BaseFragment;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.FragmentRegistry;
import com.tapcrowd.app.utils.ImageLoader;
import com.tapcrowd.app.utils.NetworkUtils;
import com.tapcrowd.app.utils.StringUtils;
import com.tapcrowd.app.utils.TrackingService;
import com.tapcrowd.app.utils.ViewUtils;
import com.tapcrowd.app.views.RoundedImageView;

import java.lang.ref.WeakReference;
import java.util.List;

import account.UserSession;
import resources.ResourceStrings;

/**
 * Acts as the click listener for the header pictures, the header initials and each list row, and
 * as the swipe refresh listener.
 */
public class LeaderboardFragment extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private View profileFrame1, profileFrame2, profileFrame3;
    private RoundedImageView picture1, picture2, picture3;
    private TextView nameText1, nameText2, nameText3;
    private TextView pointsText1, pointsText2, pointsText3;
    private TextView profileInitial1, profileInitial2, profileInitial3;
    private RecyclerView recyclerView;
    private ProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Holds the whole page last delivered by a load. Indexes 0 to 2 feed the header and the rest
     * feed the adapter, so it is replaced, not appended to, on each non-empty result.
     */
    private List<ApiRecord> entries;
    /**
     * Starts at -1, so the first load from onCreate passes a negative offset, and showResults
     * treats that as the initial load that looks for the current user.
     */
    private int offset = -1;
    private LeaderboardLoadTask loadTask;
    private int totalItemCount;
    private int visibleCount;
    private int firstVisiblePosition;
    private LeaderboardAdapter adapter;
    /**
     * Set when the user starts dragging the list and cleared when a load-more fires, so layout or
     * programmatic scrolls alone do not page.
     */
    private boolean loadMorePending;
    private String currentUserId;
    /**
     * Only ever set to true, in requestData, so the offline toast appears at most once per
     * fragment instance.
     */
    private boolean errorShown = false;
    /**
     * This is the current user's 1-based index among the list rows below the header. It is only
     * written during an initial load and otherwise keeps its last value.
     */
    private int currentUserRank;
    private int textColor;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentRegistry.register(this, FragmentRegistry.createEntry("104", "list", null));
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes, so entries, adapter and loadTask
        // survive while the views are rebuilt in onCreateView.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The first load starts here, before any view exists. The task runs asynchronously, and
        // its result is delivered to the view fields later.
        loadFromOffset(offset, false);
        currentUserId = UserSession.getCurrentUser(getContext().getApplicationContext()).get("id");

        if (null != getArguments()) {
            // Tracking only happens when arguments were supplied. The launcher id is passed
            // through as given and may be null.
            TrackingService.instance.trackAction("launcher", getArguments().getString("launcherid", null), "leaderboardv2");
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Item id 77 is matched in onOptionsItemSelected to open the info screen. Both places must use the same
        // value.
        MenuItem item = menu.add(0, 77, 0, ResourceStrings.getString("aroundme_label_info"));
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // The info icon is tinted with the theme's navigation colour so it matches the action bar.
        item.setIcon(ViewUtils.tintedDrawable(getActivity(), R.drawable.ic_info, ResourceStrings.getColor("navigationColor")));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_leader_board, container, false);
        recyclerView = rootView.findViewById(R.id.rv_leader);
        textColor = ResourceStrings.getColor("textcolor");
        rootView.findViewById(R.id.rl_top_leader).setBackgroundColor(ResourceStrings.getColor("navbarColor"));

        // The first-place frame gets a 4dp white border and the second and third get 2dp. This
        // only works when the layout gives the frames a GradientDrawable background.
        int borderWidth1 = ViewUtils.dpToPx(4);
        int borderWidth2 = ViewUtils.dpToPx(2);

        profileFrame1 = rootView.findViewById(R.id.view_profile_pic1);
        Drawable drawable1 = profileFrame1.getBackground();
        if (drawable1 instanceof GradientDrawable) {
            ((GradientDrawable) drawable1).setStroke(borderWidth1, Color.WHITE);
        }
        profileFrame2 = rootView.findViewById(R.id.view_profile_pic2);
        Drawable drawable2 = profileFrame2.getBackground();
        if (drawable2 instanceof GradientDrawable) {
            ((GradientDrawable) drawable2).setStroke(borderWidth2, Color.WHITE);
        }
        profileFrame3 = rootView.findViewById(R.id.view_profile_pic3);
        Drawable drawable3 = profileFrame3.getBackground();
        if (drawable3 instanceof GradientDrawable) {
            ((GradientDrawable) drawable3).setStroke(borderWidth2, Color.WHITE);
        }
        picture1 = rootView.findViewById(R.id.iv_profile_picture1);
        picture2 = rootView.findViewById(R.id.iv_profile_picture2);
        picture3 = rootView.findViewById(R.id.iv_profile_picture3);

        // The pictures and initials are both clickable because only one of each pair is visible at
        // a time, depending on whether an image URL exists. Clicks do nothing until showResults
        // sets a record as the tag.
        picture1.setOnClickListener(this);
        picture2.setOnClickListener(this);
        picture3.setOnClickListener(this);

        nameText1 = rootView.findViewById(R.id.tv_name1);
        nameText2 = rootView.findViewById(R.id.tv_name2);
        nameText3 = rootView.findViewById(R.id.tv_name3);

        pointsText1 = rootView.findViewById(R.id.tv_point1);
        pointsText2 = rootView.findViewById(R.id.tv_point2);
        pointsText3 = rootView.findViewById(R.id.tv_point3);

        // This is a placeholder until data arrives. It puts a space before the label, while
        // bindTopEntry later does not.
        pointsText1.setText("0 " + ResourceStrings.getString("general_label_points_short", "pt"));
        pointsText2.setText("0 " + ResourceStrings.getString("general_label_points_short", "pt"));
        pointsText3.setText("0 " + ResourceStrings.getString("general_label_points_short", "pt"));

        profileInitial1 = rootView.findViewById(R.id.tv_profile_initial1);
        profileInitial2 = rootView.findViewById(R.id.tv_profile_initial2);
        profileInitial3 = rootView.findViewById(R.id.tv_profile_initial3);

        profileInitial1.setOnClickListener(this);
        profileInitial2.setOnClickListener(this);
        profileInitial3.setOnClickListener(this);

        loadingBar = rootView.findViewById(R.id.pb_loading);
        swipeRefresh = rootView.findViewById(R.id.view_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);
        // Theming runs after all views are found and configured.
        ViewUtils.applyTheme((ViewGroup) rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task still running is cancelled. A finished or pending task is left as is.
        if (null != loadTask && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 77) {
            openInfo();
        }
        // The call always falls through to the superclass, even for the info item, so the method
        // returns the superclass's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Header views and list rows carry their ApiRecord as the tag. Any view without such a tag
        // is ignored.
        if (v.getTag() instanceof ApiRecord) {
            openAttendeeDetail((ApiRecord) v.getTag());
        }
    }

    @Override
    public void onRefresh() {
        // A refresh is not a load-more, so computeOffset steps back from the first list entry and
        // the swipe spinner is the indicator used.
        requestData(false);
    }

    private void loadFromOffset(int offset, boolean loadMore) {
        // A new task always replaces the current one: the old task is cancelled first so only one
        // fetch is tracked in loadTask. The loadMore flag becomes the task's showProgress flag.
        AppLog.logger.debug("TC : Leaderboard", "Loading data from offset : " + offset);
        if (null != loadTask) {
            loadTask.cancel(true);
            loadTask = null;
        }
        loadTask = new LeaderboardLoadTask(this, loadMore, offset);
        loadTask.execute();
    }

    private void requestData(boolean loadMore) {
        // While a load is running, a new request is dropped and only its indicator is hidden, so a
        // swipe spinner does not stay spinning for the ignored request.
        if (null != loadTask && AsyncTask.Status.RUNNING == loadTask.getStatus()) {
            AppLog.logger.debug("Leaderboard", "Skip Loading already loading : " + loadMore);
            hideLoading(loadMore);
            return;
        }

        // computeOffset starts the load itself. The connectivity check below runs afterwards and
        // only shows a message; it does not stop the request.
        computeOffset(loadMore);

        if (!errorShown && !NetworkUtils.isOnline(getContext())) {
            Toast.makeText(getContext(), ResourceStrings.getString("general_alert_message_please_check_your_connection"), Toast.LENGTH_LONG).show();
            errorShown = true;
        }
    }

    private void hideLoading(boolean loadMore) {
        // A load-more shows the bottom ProgressBar while a refresh uses the swipe spinner, so each
        // kind hides its own indicator. The loadingBar null check stands in for "views exist".
        if (loadMore) {
            if (null != loadingBar) {
                loadingBar.setVisibility(View.GONE);
            }
        } else if (null != loadingBar) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void showResults(List<ApiRecord> result, boolean loadMore, int requestedOffset) {
        // A null or empty result keeps the previous entries on screen. Only when nothing was ever
        // loaded is the empty state shown.
        if (null != result && !result.isEmpty()) {
            entries = result;
            int size = entries.size();
            AppLog.logger.debug("TC : Leaderboard", "Got size of record : " + size);
            // With one to three records, only the matching header slots are filled and the list
            // has zero rows. The board view is then hidden behind the empty-state message, so
            // unfilled header slots keep their earlier content.
            if (size <= 3) {
                switch (size) {
                    case 1:
                        picture1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));

                        bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1, nameText1, pointsText1, profileInitial1);

                        // The accessibility text is built from the template with the full name,
                        // the rank as a number and the points. The same text is set on the frame,
                        // name and points so each reads the whole entry.
                        String description1 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));

                        profileFrame1.setContentDescription(description1);
                        nameText1.setContentDescription(description1);
                        pointsText1.setContentDescription(description1);

                        break;
                    case 2:
                        picture1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));

                        bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1, nameText1, pointsText1, profileInitial1);

                        String description2 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));

                        profileFrame1.setContentDescription(description2);
                        nameText1.setContentDescription(description2);
                        pointsText1.setContentDescription(description2);

                        picture2.setTag(result.get(1));
                        profileInitial2.setTag(result.get(1));

                        bindTopEntry(result.get(1).fields.get("ImageUrl"), result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2, nameText2, pointsText2, profileInitial2);

                        String description3 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));

                        profileFrame2.setContentDescription(description3);
                        nameText2.setContentDescription(description3);
                        pointsText2.setContentDescription(description3);
                        break;
                    case 3:
                        picture1.setTag(result.get(0));
                        profileInitial1.setTag(result.get(0));

                        bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1, nameText1, pointsText1, profileInitial1);

                        String description4 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));

                        profileFrame1.setContentDescription(description4);
                        nameText1.setContentDescription(description4);
                        pointsText1.setContentDescription(description4);

                        picture2.setTag(result.get(1));
                        profileInitial2.setTag(result.get(1));

                        bindTopEntry(result.get(1).fields.get("ImageUrl"), result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2, nameText2, pointsText2, profileInitial2);

                        String description5 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));

                        profileFrame2.setContentDescription(description5);
                        nameText2.setContentDescription(description5);
                        pointsText2.setContentDescription(description5);

                        picture3.setTag(result.get(2));
                        profileInitial3.setTag(result.get(2));

                        bindTopEntry(result.get(2).fields.get("ImageUrl"), result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name"), result.get(2).fields.get("Points"), picture3, nameText3, pointsText3, profileInitial3);

                        String description6 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name")), 3, result.get(2).fields.get("Points"));

                        profileFrame3.setContentDescription(description6);
                        nameText3.setContentDescription(description6);
                        pointsText3.setContentDescription(description6);
                        break;
                }
                // This notifies the adapter so any rows from a previous, longer page disappear,
                // since getItemCount now returns 0.
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
                showEmptyState();
                return;
            }

            picture1.setTag(result.get(0));
            profileInitial1.setTag(result.get(0));

            bindTopEntry(result.get(0).fields.get("ImageUrl"), result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name"), result.get(0).fields.get("Points"), picture1, nameText1, pointsText1, profileInitial1);

            String description7 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(0).fields.get("FirstName"), result.get(0).fields.get("Name")), 1, result.get(0).fields.get("Points"));

            profileFrame1.setContentDescription(description7);
            nameText1.setContentDescription(description7);
            pointsText1.setContentDescription(description7);

            picture2.setTag(result.get(1));
            profileInitial2.setTag(result.get(1));

            bindTopEntry(result.get(1).fields.get("ImageUrl"), result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name"), result.get(1).fields.get("Points"), picture2, nameText2, pointsText2, profileInitial2);

            String description8 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(1).fields.get("FirstName"), result.get(1).fields.get("Name")), 2, result.get(1).fields.get("Points"));

            profileFrame2.setContentDescription(description8);
            nameText2.setContentDescription(description8);
            pointsText2.setContentDescription(description8);

            picture3.setTag(result.get(2));
            profileInitial3.setTag(result.get(2));

            bindTopEntry(result.get(2).fields.get("ImageUrl"), result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name"), result.get(2).fields.get("Points"), picture3, nameText3, pointsText3, profileInitial3);

            String description9 = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), StringUtils.getFullName(result.get(2).fields.get("FirstName"), result.get(2).fields.get("Name")), 3, result.get(2).fields.get("Points"));

            profileFrame3.setContentDescription(description9);
            nameText3.setContentDescription(description9);
            pointsText3.setContentDescription(description9);

            // With four or more records, the board is shown and the loading and empty views are
            // hidden.
            if (null != getView()) {
                getView().findViewById(R.id.view_empty).setVisibility(View.GONE);
                getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
                getView().findViewById(R.id.view_leader_board).setVisibility(View.VISIBLE);
            }

            // Each result with more than three entries installs a new layout manager and a scroll
            // listener in place of the last one.
            final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.clearOnScrollListeners();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Only a drag arms load-more. Flings and programmatic scrolls that follow a
                    // drag still count, because the flag stays set until used.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        loadMorePending = true;
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls are checked. For example, first visible 10 with 8
                    // visible children and 18 items gives 18 >= 18, so the next page is requested.
                    if (dy > 0) {
                        firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                        totalItemCount = layoutManager.getItemCount();
                        visibleCount = layoutManager.getChildCount();

                        // Load the next page once a user-initiated scroll reaches the end of the list
                        if (loadMorePending && (firstVisiblePosition + visibleCount >= totalItemCount)) {
                            loadMorePending = false;
                            requestData(true);
                        }
                    }
                }
            });

            // The adapter and divider are created only once. Adding the decoration on every result
            // would stack dividers, so later results only notify the existing adapter.
            if (null == adapter) {
                adapter = new LeaderboardAdapter(this, textColor);
                DividerItemDecoration decoration = new DividerItemDecoration(
                        recyclerView.getContext(),
                        layoutManager.getOrientation());
                recyclerView.addItemDecoration(decoration);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }

            // Only the initial load (offset -1) searches for the current user, starting at index
            // 3, because the header entries are not list rows.
            if (requestedOffset < 0) {
                for (int i = 3; i < size; i++) {
                    ApiRecord entry = result.get(i);
                    if (!StringUtils.isEmpty(currentUserId) && entry.fields.get("RegistrantId").equals(currentUserId)) {
                        // Record index i sits at adapter position i - 3, so this gives a 1-based
                        // row number. For example, i = 10 gives rank 8.
                        currentUserRank = i - 2;
                        break;
                    }
                }
                // When the user is beyond the fourth row, the list scrolls to one row above them.
                // For example, rank 8 scrolls to position 6, while the user's row is at position
                // 7.
                if (currentUserRank > 0 && currentUserRank > 4) {
                    layoutManager.scrollToPosition(currentUserRank - 2);
                }
            }

            // A refresh that started past position 3 stacks the list from the end, so the rows
            // nearest the previously shown area stay in view.
            if (!loadMore && requestedOffset > 3) {
                layoutManager.setStackFromEnd(true);
            }
        } else if (null == entries || entries.isEmpty()) {
            showEmptyState();
        }
    }

    /**
     * Fills one header slot. It shows the picture when a URL is present, and otherwise hides it
     * and shows the initials in the paired text view.
     */
    private void bindTopEntry(String imageUrl, String firstName, String lastName, String point, RoundedImageView
            pictureImage, TextView nameTextView, TextView pointTextView, TextView initialTextView) {

        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(firstName)) {
            // When the last name is empty, the name keeps a trailing space after the first name.
            // When both are empty, the name is blank.
            builder.append(firstName).append(" ");
        }
        if (!StringUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }
        nameTextView.setText(builder);
        // Points are joined to the short label with no space, unlike the "0 " placeholder set in
        // onCreateView.
        pointTextView.setText(point + ResourceStrings.getString("general_label_points_short", "pt"));

        if (StringUtils.isEmpty(imageUrl)) {
            pictureImage.setVisibility(View.GONE);
            initialTextView.setVisibility(View.VISIBLE);
            initialTextView.setText(StringUtils.getInitials(firstName, lastName));
        } else {
            pictureImage.setVisibility(View.VISIBLE);
            initialTextView.setVisibility(View.GONE);
            ImageLoader.load(pictureImage, imageUrl);
        }
    }

    private void openAttendeeDetail(ApiRecord record) {
        // Details are blocked only when the user is not logged in and the login mode is
        // "loginenabled". In that case nothing happens apart from a debug log.
        if (!UserSession.isLoggedIn(getContext()) && UserSession.getLoginMode(getContext()).equals("loginenabled")) {
            AppLog.logger.debug("TC: Leaderboard", "No permission for details");
        } else {
            Intent intent = new Intent();
            // The attendee detail screen receives the record's RegistrantId as the "id" extra.
            intent.putExtra("id", record.fields.get("RegistrantId"));
            ActivityLauncher.launch(getActivity(), intent, ActivityLauncher.ATTENDEE_DETAIL, ResourceStrings.getString("attendee_title_detail"));
        }
    }

    /**
     * Shows the instruction text in place of the board. The getView check skips this when the view
     * has not been created or has been destroyed.
     */
    private void showEmptyState() {
        if (null != getView()) {
            getView().findViewById(R.id.view_empty).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.view_leader_board).setVisibility(View.GONE);
            getView().findViewById(R.id.view_loading).setVisibility(View.GONE);
            TextView messageText = getView().findViewById(R.id.tv_message);
            messageText.setText(ResourceStrings.getString("leaderboard_label_instruction_text"));
        }

    }

    private void openInfo() {
        // Opens the info screen as an activity. The trailing flag is passed through to
        // ActivityLauncher as given.
        ActivityLauncher.launch(getActivity(), new Intent(), ActivityLauncher.INFO, ResourceStrings.getString("aroundme_label_info"), ActivityLauncher.LaunchTarget.Activity, true);
    }

    /**
     * Without entries the offset is 0. Otherwise it is read from a record's "Position" field: the
     * last record for a load-more or a short page, and the fourth record for a refresh.
     */
    private synchronized void computeOffset(boolean loadMore) {
        int newOffset = 0;

        if (null != entries && !entries.isEmpty()) {
            int size = entries.size();
            // Loading more continues after the last entry; a refresh goes back from the first listed entry
            ApiRecord lastRecord;
            // With one record the first and last are the same. With two or three there is no list
            // part, so the last record is used whether loading more or refreshing.
            if (1 == size) {
                lastRecord = entries.get(0);
            } else if (size <= 3) {
                lastRecord = entries.get(size - 1);
            } else if (loadMore) {
                lastRecord = entries.get(size - 1);
            } else {
                lastRecord = entries.get(3);
            }

            try {
                // A missing or non-numeric Position makes valueOf throw NumberFormatException.
                // This also applies to null, because parsing null throws that exception.
                newOffset = Integer.valueOf(lastRecord.fields.get("Position"));
                if (!loadMore) {
                    // A refresh steps back 25 positions, clamped at zero. For example, a
                    // fourth-entry Position of 40 gives 15, and 10 gives 0. A load-more keeps the
                    // last Position unchanged, for example 60.
                    newOffset = newOffset - 25;
                    if (newOffset < 0) {
                        newOffset = 0;
                    }
                }
            } catch (final NumberFormatException ex) {
                // When the offset cannot be derived, no load starts. A refresh has its spinner
                // stopped here because nothing else would end it.
                if (!loadMore) {
                    swipeRefresh.setRefreshing(false);
                }
                return;
            }
        }

        AppLog.logger.debug("TC : Leaderboard", "Offsets : " + offset + " : " + newOffset);
        // A new load starts unless the same offset is already being fetched by a running task. The
        // stored offset is updated before the task is created.
        if (offset != newOffset || null == loadTask || AsyncTask.Status.RUNNING != loadTask.getStatus()) {
            offset = newOffset;
            loadFromOffset(newOffset, loadMore);
        } else {
            AppLog.logger.debug("TC : Leaderboard", "Already loading data so skip");
        }
    }

    /**
     * Fetches one leaderboard page off the main thread. The fragment is held weakly so a pending
     * task does not keep a destroyed fragment alive, and results are dropped once it has been
     * collected.
     */
    private static class LeaderboardLoadTask extends AsyncTask<Integer, Void, List<ApiRecord>> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        /**
         * This is the loadMore flag of the request. True shows the bottom ProgressBar, and false
         * relies on the swipe refresh spinner.
         */
        private boolean showProgress;
        private int offset;

        LeaderboardLoadTask(LeaderboardFragment fragment, boolean showProgress, int offset) {
            fragmentRef = new WeakReference<>(fragment);
            this.showProgress = showProgress;
            this.offset = offset;
        }

        @Override
        protected List<ApiRecord> doInBackground(Integer... nrs) {
            // The application context is taken from the fragment so the fetch does not hold the
            // activity. LeaderboardFetcher returns the records for the stored offset.
            Context context = fragmentRef.get().getContext().getApplicationContext();
            return new LeaderboardFetcher().fetch(context, offset);
        }

        @Override
        protected void onCancelled(List<ApiRecord> result) {
            super.onCancelled(result);
            if (fragmentRef.get() == null) {
                return;
            }
            LeaderboardFragment.deliverResults(fragmentRef.get(), result, showProgress, offset);
            if (fragmentRef.get().loadingBar != null) {
                if (showProgress) {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                } else {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load-more shows the bottom ProgressBar. A refresh keeps it hidden because the
            // swipe spinner is already visible.
            if (fragmentRef.get() != null && fragmentRef.get().loadingBar != null) {
                if (showProgress) {
                    fragmentRef.get().loadingBar.setVisibility(View.VISIBLE);
                } else {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onPostExecute(List<ApiRecord> result) {
            super.onPostExecute(result);
            if (fragmentRef.get() == null) {
                return;
            }
            // The result goes to showResults first. Then the indicator for this request type is
            // hidden, with the loadingBar check standing for "views exist".
            LeaderboardFragment.deliverResults(fragmentRef.get(), result, showProgress, offset);
            if (showProgress) {
                if (fragmentRef.get().loadingBar != null) {
                    fragmentRef.get().loadingBar.setVisibility(View.GONE);
                }
            } else {
                if (fragmentRef.get().loadingBar != null) {
                    fragmentRef.get().swipeRefresh.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Provides one row per entry after the first three. It reads the fragment's entries list
     * directly, so it must be notified whenever showResults replaces that list.
     */
    private static class LeaderboardAdapter extends RecyclerView.Adapter<LeaderboardViewHolder> {

        private WeakReference<LeaderboardFragment> fragmentRef;
        private int textColor;

        private LeaderboardAdapter(LeaderboardFragment fragment, int textColor) {
            fragmentRef = new WeakReference<>(fragment);
            this.textColor = textColor;
        }

        @Override
        public void onBindViewHolder(LeaderboardViewHolder holder, int position) {
            if (fragmentRef.get() == null) {
                return;
            }

            // The first three entries are shown in the header, the list starts with the fourth
            ApiRecord entry = fragmentRef.get().entries.get(position + 3);
            // Rank and points are shown exactly as the server strings, with no label appended,
            // unlike the header.
            holder.rankText.setText(entry.fields.get("Position"));
            holder.pointsText.setText(entry.fields.get("Points"));

            String firstName = entry.fields.get("FirstName");
            String lastName = entry.fields.get("Name");

            StringBuilder nameBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(firstName)) {
                nameBuilder.append(firstName).append(" ");
            }
            if (!StringUtils.isEmpty(lastName)) {
                nameBuilder.append(lastName);
            }
            holder.nameText.setText(nameBuilder.toString());

            String imageUrl = entry.fields.get("ImageUrl");
            // Unlike the header, a literal "null" string also counts as no image here, so the
            // initials are shown.
            if (imageUrl == null || imageUrl.isEmpty() || "null".equals(imageUrl)) {
                holder.pictureView.setVisibility(View.GONE);
                holder.profileInitial.setVisibility(View.VISIBLE);
                holder.profileInitial.setText(StringUtils.getInitials(firstName, lastName));
            } else {
                holder.pictureView.setVisibility(View.VISIBLE);
                holder.profileInitial.setVisibility(View.GONE);
                ImageLoader.load(
                        holder.pictureView, entry.fields.get("ImageUrl"));
            }

            // The current user's row gets the premium cell colour. Every other row is set to white
            // explicitly so recycled views do not keep the highlight.
            if (!StringUtils.isEmpty(fragmentRef.get().currentUserId) && entry.fields.get("RegistrantId").equals(fragmentRef.get().currentUserId)) {
                holder.itemView.setBackgroundColor(ResourceStrings.getColor("premiumCellBgColor"));
            } else {
                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            // The fragment handles row clicks through onClick, using the record stored as the
            // row's tag.
            holder.itemView.setOnClickListener(fragmentRef.get());
            holder.itemView.setTag(entry);

            // The accessibility text uses the same template as the header, but the rank is passed
            // as the Position string rather than a number.
            String description = String.format(ResourceStrings.getString("leaderboard_label_user_info_android"), nameBuilder.toString(), entry.fields.get("Position"), entry.fields.get("Points"));
            holder.itemView.setContentDescription(description);
        }

        @Override
        public LeaderboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_leader_board_list_item, parent, false);
            return new LeaderboardViewHolder(view, textColor);
        }

        @Override
        public int getItemCount() {
            // Returns zero when the fragment is gone or nothing has loaded. Otherwise the count is
            // the entries after the header, clamped at zero: 10 entries give 7 rows and 2 entries
            // give 0.
            if (fragmentRef.get() == null || fragmentRef.get().entries == null) {
                return 0;
            }
            return Math.max(0, fragmentRef.get().entries.size() - 3);
        }
    }

    private static class LeaderboardViewHolder extends RecyclerView.ViewHolder {

        private TextView rankText;
        private TextView pointsText;
        private TextView nameText;
        private TextView profileInitial;
        private RoundedImageView pictureView;

        private LeaderboardViewHolder(View itemView, int textColor) {
            super(itemView);

            rankText = itemView.findViewById(R.id.tv_rank);
            pointsText = itemView.findViewById(R.id.tv_points);
            nameText = itemView.findViewById(R.id.tv_name);
            profileInitial = itemView.findViewById(R.id.tv_profile_initial);
            pictureView = itemView.findViewById(R.id.iv_profile_picture);
            pictureView.setIconType(1);
            // The row is themed first, then the four text colours are set, so textColor is the
            // last colour applied to those views.
            ViewUtils.applyTheme((ViewGroup) itemView);

            rankText.setTextColor(textColor);
            pointsText.setTextColor(textColor);
            nameText.setTextColor(textColor);
            profileInitial.setTextColor(textColor);
        }
    }

    /**
     * Lets the static task hand a result to the fragment's private showResults, passing its
     * load-more flag and requested offset.
     */
    static void deliverResults(LeaderboardFragment fragment, List<ApiRecord> result, boolean showProgress, int offset) {
        fragment.showResults(result, showProgress, offset);
    }
}
