package registration;

import android.app.Activity;
import android.content.Context;

import com.tapcrowd.app.utils.network.HttpClient;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import account.UserSession;
import resources.ResourceStrings;

/**
 * The server's registration calls: the signed-in attendee's answer to a meeting invitation, and the
 * form call that the session registration and the rating dialog share.
 */
public final class RegistrationApi {

    public interface OnRegistrationListener {
        void onSuccess();

        void onError(String message);
    }

    /**
     * Static calls only; no instances.
     */
    private RegistrationApi() {
    }

    /** Accepts or declines the invitation to the meeting; the listener is called on the main thread. */
    public static void respondToMeeting(Activity activity, OnRegistrationListener listener, String sessionId, boolean accept) {
        Context context = activity.getApplicationContext();
        // Built on the calling thread, so the attendee id is read when the method is called, not
        // when the thread runs.
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("sessionid", sessionId));
        parameters.add(new ParcelableNameValuePair("attendeeid", UserSession.getAttendeeId(context)));
        parameters.add(new ParcelableNameValuePair("accept", accept ? "1" : "0"));
        new Thread(() -> {
            // post() never returns null and turns failures into "error". The listener therefore
            // always gets exactly one of its two calls.
            String error = post(context, "api/meetings/answer", parameters).optString("error", null);
            activity.runOnUiThread(() -> {
                if (error == null) {
                    listener.onSuccess();
                } else {
                    listener.onError(error);
                }
            });
        }).start();
    }

    /**
     * POSTs the form to the server (off the main thread): its JSON answer, whose "error" holds the
     * server's message when it refused; when the server can't be reached, "error" says so.
     */
    public static JSONObject post(Context context, String path, List<ParcelableNameValuePair> parameters) {
        try {
            // Any JSON answer is returned as it is, and the caller checks "error". A body that is
            // not JSON counts as a failure.
            return new JSONObject(HttpClient.post(context, path, parameters));
        } catch (IOException | JSONException e) {
            // The same shape as a server refusal, so callers handle both in one way.
            return new JSONObject(Collections.singletonMap("error", ResourceStrings.getString("general_alert_message_server_error")));
        }
    }
}
