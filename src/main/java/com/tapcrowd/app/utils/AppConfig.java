package com.tapcrowd.app.utils;

import android.content.Context;

import com.aventri.test18381.R;

/**
 * The app's configuration: its id and the event platform's server address.
 */
public final class AppConfig {

    public static final String APP_ID = "1";

    private AppConfig() {
    }

    /**
     * The server's base URL: the "server_url" setting when one is stored, else the server_url
     * string resource.
     */
    public static String getServerUrl(Context context) {
        // A "server_url" stored in the private "settings" preferences wins; removing it brings
        // back the resource value.
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("server_url", context.getString(R.string.server_url));
    }
}
