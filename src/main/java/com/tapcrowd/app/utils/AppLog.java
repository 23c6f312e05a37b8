/*
 * Sends debug and error messages, with the caller's tag, to Android's Log through one shared
 * Logger.
 */
package com.tapcrowd.app.utils;

import android.util.Log;

/**
 * The app's log.
 */
public final class AppLog {

    public static final Logger logger = new Logger();

    private AppLog() {
    }

    public static final class Logger {

        private Logger() {
        }

        public void debug(String tag, String message) {
            Log.d(tag, message);
        }

        public void error(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
