package com.tapcrowd.app.utils;

import android.net.Uri;

/**
 * File name helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** The last part of a URL's path, decoded, e.g. "programme.pdf"; the URL itself when it has none. */
    public static String fileName(String url) {
        // Example: "/files/programme.pdf" gives "programme.pdf"; a null URL gives null, and "/"
        // gives the URL back.
        String name = url == null ? null : Uri.parse(url).getLastPathSegment();
        return StringUtils.isEmpty(name) ? url : name;
    }
}
