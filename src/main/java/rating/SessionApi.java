package rating;

import android.content.Context;
import android.provider.Settings;

import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.network.HttpClient;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's rating and review state of an object, as this device sees it. Called off the main
 * thread; null when the call fails.
 */
public class SessionApi {

    /**
     * The ratings: averagerating and numberofrates; deviceid, ownrating and ratingstatus once this
     * device rated.
     */
    public ApiRecord getRatings(Context context, String objectType, String objectId) {
        return state(context, "api/ratings", objectType, objectId);
    }

    /** The reviews: numberofreviews, reviews (a JSON list of name and review); reviewid once this device reviewed. */
    public ApiRecord getReviews(Context context, String objectType, String objectId) {
        return state(context, "api/reviews", objectType, objectId);
    }

    /**
     * An "error" answer, an unreachable server and a non-JSON body all give null, so callers can't
     * tell them apart.
     */
    private static ApiRecord state(Context context, String path, String objectType, String objectId) {
        try {
            JSONObject answer = new JSONObject(HttpClient.get(context, path, objectParameters(context, objectType, objectId)));
            if (answer.has("error")) {
                return null;
            }
            return ApiRecord.fromJson(answer);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** The object and this device (its ANDROID_ID), as each rating call names them. */
    public static List<ParcelableNameValuePair> objectParameters(Context context, String objectType, String objectId) {
        // A new list on every call, so callers may add their own pairs to it.
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("objecttype", objectType));
        parameters.add(new ParcelableNameValuePair("objectid", objectId));
        // The device is named by ANDROID_ID. No user id goes with these calls.
        parameters.add(new ParcelableNameValuePair("deviceid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        return parameters;
    }
}
