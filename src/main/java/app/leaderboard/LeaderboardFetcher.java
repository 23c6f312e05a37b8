package app.leaderboard;

import android.content.Context;

import com.tapcrowd.app.utils.Analytics;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.network.HttpClient;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches one page of the event's leaderboard from the server.
 */
public class LeaderboardFetcher {

    /**
     * The ranked entries from the offset on (a negative offset asks for the first page), each with
     * the server's fields (Position, Points, FirstName, Name, ImageUrl, RegistrantId); null when the
     * call fails.
     */
    public List<ApiRecord> fetch(Context context, int offset) {
        try {
            String body = HttpClient.get(context, "api/leaderboard", Arrays.asList(
                    new ParcelableNameValuePair("eventid", Analytics.getInstance().getEventId()),
                    new ParcelableNameValuePair("offset", String.valueOf(Math.max(offset, 0)))));
            // The body must be a JSON array; an object or bad JSON ends in the catch and gives
            // null.
            JSONArray entries = new JSONArray(body);
            List<ApiRecord> result = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                // One unreadable entry fails the whole page; it is not skipped.
                result.add(ApiRecord.fromJson(entries.getJSONObject(i)));
            }
            return result;
        } catch (IOException | JSONException e) {
            AppLog.logger.error("LeaderboardFetcher", "Could not load the leaderboard: " + e);
            // Null rather than an empty list, so callers can tell a failure from an empty
            // leaderboard.
            return null;
        }
    }
}
