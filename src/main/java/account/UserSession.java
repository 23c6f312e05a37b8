package account;

import android.content.Context;
import android.content.SharedPreferences;

import com.tapcrowd.app.utils.ApiRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import database.Database;

/**
 * The signed-in user. Sign-in itself is outside this code: it leaves the user's registrant record
 * in the "usersession" preferences, where {@link #signIn(Context, ApiRecord)} (the sign-in
 * stand-in, used by the start and the tests) puts it too.
 */
public final class UserSession {

    /**
     * The record is stored as JSON text under KEY_USER in these preferences.
     */
    private static final String PREFERENCES = "usersession";
    private static final String KEY_USER = "user";

    private static ApiRecord currentUser;
    private static Context loadedFor;

    private UserSession() {
    }

    /** Reads the stored user record again. */
    public static synchronized void load(Context context) {
        // Remembers which application context the record was read for, so getCurrentUser reloads
        // when asked with another.
        loadedFor = context.getApplicationContext();
        // Starts empty, so a missing or unreadable record means nobody is signed in rather than
        // keeping the previous user.
        currentUser = new ApiRecord();
        String json = preferences(context).getString(KEY_USER, null);
        if (json != null) {
            try {
                currentUser = ApiRecord.fromJson(new JSONObject(json));
            } catch (JSONException e) {
                // A stored value that is not valid JSON counts as signed out; the stored text
                // itself is left in place.
                currentUser = new ApiRecord();
            }
        }
    }

    /** The signed-in user's record (its "id" is the registrant id); empty when nobody is signed in. */
    public static synchronized ApiRecord getCurrentUser(Context context) {
        // A null record means signIn has just changed the stored value, so the next read goes back
        // to the preferences.
        if (currentUser == null || loadedFor != context.getApplicationContext()) {
            load(context);
        }
        return currentUser;
    }

    public static boolean isLoggedIn(Context context) {
        // Only the "id" field decides sign-in; an empty record answers false.
        return getCurrentUser(context).has("id");
    }

    /** The attendee id of the signed-in user, or null. */
    public static String getAttendeeId(Context context) {
        return getCurrentUser(context).get("attendeeid");
    }

    /** The app's login mode, e.g. "loginenabled" when screens may require a signed-in user. */
    public static String getLoginMode(Context context) {
        List<ApiRecord> apps = Database.rawQuery("SELECT loginmode FROM app LIMIT 1");
        // No app row gives "", the same as having no login mode.
        return apps.isEmpty() ? "" : apps.get(0).getOrDefault("loginmode", "");
    }

    /** Keeps the user's record as sign-in does; null signs out. */
    public static synchronized void signIn(Context context, ApiRecord user) {
        SharedPreferences.Editor editor = preferences(context).edit();
        if (user == null) {
            editor.remove(KEY_USER);
        } else {
            editor.putString(KEY_USER, new JSONObject(user.values).toString());
        }
        // commit writes synchronously, so the reload that follows sees the new value.
        editor.commit();
        // Dropping the cached record makes the next getCurrentUser read the value just written.
        currentUser = null;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
