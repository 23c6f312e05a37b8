/*
 * Sends GET and POST form requests, and downloads raw bytes, from either an absolute URL or a path
 * resolved against the configured server URL. Each method opens a connection with 10-second
 * connect and read timeouts. It reads the body as UTF-8 and disconnects in a finally block.
 * Parameters are form-encoded by encode, which drops any pair whose value is null.
 */
package com.tapcrowd.app.utils.network;

import android.content.Context;

import com.tapcrowd.app.utils.AppConfig;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Calls the event platform's server at {@link AppConfig#getServerUrl(Context)}; the answer's body
 * is returned whatever its status, as the server puts its error messages there.
 */
public final class HttpClient {

    private HttpClient() {
    }

    /** GETs path with the parameters in its query. */
    public static String get(Context context, String path, List<ParcelableNameValuePair> parameters) throws IOException {
        String query = encode(parameters);
        // With no parameters, or with only null values, no "?" is appended.
        HttpURLConnection connection = open(context, query.isEmpty() ? path : path + "?" + query);
        return read(connection);
    }

    /** POSTs the parameters to path as a form. */
    public static String post(Context context, String path, List<ParcelableNameValuePair> parameters) throws IOException {
        HttpURLConnection connection = open(context, path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            // The body has the same encoded form that get puts in the query.
            out.write(encode(parameters).getBytes(StandardCharsets.UTF_8));
        }
        return read(connection);
    }

    /** The bytes at a URL, absolute or relative to the server. */
    public static byte[] download(Context context, String url) throws IOException {
        HttpURLConnection connection = open(context, url);
        try (InputStream in = connection.getInputStream()) {
            // Unlike read, this uses getInputStream for every status, and HttpURLConnection throws
            // IOException for an error status.
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(Context context, String path) throws IOException {
        URL url = path.startsWith("http://") || path.startsWith("https://")
                ? new URL(path) : new URL(new URL(AppConfig.getServerUrl(context)), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try {
            // A status of 400 or more reads the error stream, which can be null when the server
            // sends no body; that case returns "".
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                return "";
            }
            try (InputStream body = in) {
                return new String(body.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(List<ParcelableNameValuePair> parameters) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (ParcelableNameValuePair pair : parameters) {
            // A null value drops the pair entirely, so the server never sees "name=".
            if (pair.getValue() == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('&');
            }
            // Example: the name "a b" with the value "x&y" encodes as "a+b=x%26y", and later pairs
            // are joined with "&".
            builder.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return builder.toString();
    }
}
