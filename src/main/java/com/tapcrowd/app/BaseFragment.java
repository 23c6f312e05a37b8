package com.tapcrowd.app;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tapcrowd.app.utils.AppUtils;
import com.tapcrowd.app.views.AppSettings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import resources.ResourceStrings;

/**
 * Base class of the app's screens. The host activity passes the launch title in the "title"
 * argument; onActivityCreated shows it in the action bar.
 */
public abstract class BaseFragment extends Fragment {

    protected View rootView;
    /** Set by a screen that keeps its inflated view across recreation. */
    protected boolean viewReused;
    protected View contentView;
    protected ProgressDialog progressDialog;
    /**
     * Screens add to this; onPendingPermissionResult removes entries once their request code is
     * answered.
     */
    protected List<PermissionRequest> pendingPermissionRequests = new ArrayList<>();

    /** A permission request whose payload is handled once the permission is answered. */
    public static class PermissionRequest {
        public final int requestCode;
        public final String payload;

        public PermissionRequest(int requestCode, String payload) {
            this.requestCode = requestCode;
            this.payload = payload;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, so it exists before the view is built and before any screen code
        // shows progress.
        progressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String title = getFragmentTitle();
        // An empty title is skipped, so the action bar keeps its current one; the host must also
        // be an AppCompatActivity with an action bar.
        if (!title.isEmpty() && getActivity() instanceof AppCompatActivity
                && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
        }
    }

    /** The title the screen was launched with, or "" when there is none. */
    public String getFragmentTitle() {
        // Gives "" rather than null, so callers can test isEmpty without a null check.
        return getArguments() != null ? getArguments().getString("title", "") : "";
    }

    /**
     * Called by the host activity on a back press.
     *
     * @return true when the screen handled it and the activity must not.
     */
    public boolean onBackPressed() {
        return false;
    }

    /** Sets the activity's result and closes it. */
    public void finishWithResult(int resultCode, android.content.Intent data) {
        if (getActivity() != null) {
            getActivity().setResult(resultCode, data);
            getActivity().finish();
        }
    }

    /**
     * Handles the requests that waited for this permission answer: a granted request opens its
     * document (the payload's link). Called by the host activity after the screen's own
     * onRequestPermissionsResult.
     */
    void onPendingPermissionResult(int requestCode, int[] grantResults) {
        // An empty result array, as Android gives for an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            // The request counts as granted only when every permission in it was granted.
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // Every pending request with this code is handled, not only the first.
        for (Iterator<PermissionRequest> requests = pendingPermissionRequests.iterator(); requests.hasNext(); ) {
            PermissionRequest request = requests.next();
            if (request.requestCode == requestCode) {
                // Removed through the iterator, so the list can shrink during the loop; a denied
                // request is dropped as well, not kept for a retry.
                requests.remove();
                if (granted) {
                    AppUtils.openDocument(getActivity(), request.payload);
                }
            }
        }
    }

    /** Tells the user that this needs a signed-in user (sign-in is outside this code). */
    public void showLoginPrompt() {
        AppSettings.showMessage(getActivity(), true, "", ResourceStrings.getString("general_alert_message_login_required"));
    }
}
