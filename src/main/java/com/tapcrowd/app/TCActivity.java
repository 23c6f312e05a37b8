package com.tapcrowd.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tapcrowd.app.utils.ActivityLauncher;

/**
 * The host activity: shows the fragment of the screen named in its intent, with the intent's
 * extras as the fragment's arguments, and hands it results, permission results and back presses.
 */
public class TCActivity extends AppCompatActivity {

    private static final int CONTAINER_ID = android.R.id.content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start: after recreation the fragment manager restores the fragment with
        // its arguments, and adding one here would stack a second copy.
        if (savedInstanceState == null) {
            Fragment fragment = ActivityLauncher.createFragment(getIntent());
            if (fragment != null) {
                // A copy of the extras, including "screen" and "title", so the fragment's
                // arguments don't share the intent's Bundle.
                Bundle arguments = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
                fragment.setArguments(arguments);
                // commitNow puts the fragment in place before onCreate returns, so currentFragment
                // finds it from the start.
                getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, fragment).commitNow();
            }
        }
    }

    private Fragment currentFragment() {
        return getSupportFragmentManager().findFragmentById(CONTAINER_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        if (fragment != null) {
            // Results of launchForResult, which starts from the activity, reach the fragment only
            // through this call.
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = currentFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Runs after the fragment's own handler, as BaseFragment's pending requests expect.
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onPendingPermissionResult(requestCode, grantResults);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        // A BaseFragment that returns true consumes the back press; otherwise the activity handles
        // it as usual.
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
