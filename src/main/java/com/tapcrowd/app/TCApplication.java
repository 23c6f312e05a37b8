package com.tapcrowd.app;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the static helpers (Database, ResourceStrings, ...).
 */
public class TCApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set once at start-up; getContext returns null until Application.onCreate has run.
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
