/*
 * Sends the signed-in attendee's register or unregister request for one session to the server on a
 * background thread, then brings local data in line with the answer. Callers check canRegister,
 * since send reads the current user and attendee id from UserSession without a check. Any "isfull"
 * value in the answer is stored whether or not the request failed. On success the persprog row for
 * this session and attendee is replaced or removed. The outcome reaches the caller as a Handler
 * message.
 */
package com.tapcrowd.app.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.aventri.test18381.R;
import com.tapcrowd.app.modules.agenda.AgendaService;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import account.UserSession;
import database.Database;
import registration.RegistrationApi;

/**
 * Registers the signed-in attendee for a session on the server, or unregisters; on success the
 * local persprog row follows, and the session's full state follows the server's answer.
 */
public class SessionRegistrationHelper {

    /**
     * The constant's name becomes a segment of the request path, so "session" gives
     * "api/session/register".
     */
    public enum Type {
        session
    }

    /**
     * Needed for UserSession and the server call.
     */
    private final Activity activity;
    /**
     * Screen root that holds the registration containers.
     */
    private final View root;
    /**
     * Chooses the server path segment.
     */
    private final Type type;
    /**
     * Identifies the session in the request, in the local persprog row and in AgendaService.
     */
    private final String sessionId;
    private final String eventId;

    public SessionRegistrationHelper(Activity activity, View root, Type type, String sessionId, String eventId) {
        this.activity = activity;
        this.root = root;
        this.type = type;
        this.sessionId = sessionId;
        this.eventId = eventId;
    }

    /** True when a user is signed in to register. */
    public boolean canRegister() {
        return UserSession.isLoggedIn(activity);
    }

    public void register(TextView button, Handler onSuccess, Handler onError, ProgressDialog progressDialog) {
        send(true, button, onSuccess, onError, progressDialog);
    }

    public void unregister(TextView button, Handler onSuccess, Handler onError, ProgressDialog progressDialog) {
        send(false, button, onSuccess, onError, progressDialog);
    }

    /**
     * Hides both registration containers, so neither shows once registration is not offered.
     */
    public void hideRegistration() {
        root.findViewById(R.id.session_registration_container).setVisibility(View.GONE);
        root.findViewById(R.id.session_registration_container_prev).setVisibility(View.GONE);
    }

    /**
     * Sends off the main thread; success is an empty message to onSuccess, an error a message to
     * onError whose data holds the text under "registrationErrorMessage", after progressDialog closes.
     */
    private void send(boolean register, TextView button, Handler onSuccess, Handler onError, ProgressDialog progressDialog) {
        // Disabled before the request starts so a second tap cannot send another request while
        // this one runs.
        button.setEnabled(false);
        String attendeeId = UserSession.getAttendeeId(activity);
        List<ParcelableNameValuePair> parameters = new ArrayList<>();
        parameters.add(new ParcelableNameValuePair("eventid", eventId));
        parameters.add(new ParcelableNameValuePair("sessionid", sessionId));
        // The registrant is the current user's "id", which is sent separately from the attendee id
        // read above.
        parameters.add(new ParcelableNameValuePair("registrantid", UserSession.getCurrentUser(activity).get("id")));
        parameters.add(new ParcelableNameValuePair("attendeeid", attendeeId));
        new Thread(() -> {
            // Example: register on Type.session posts to "api/session/register", and unregister
            // posts to "api/session/unregister".
            JSONObject answer = RegistrationApi.post(activity, "api/" + type + (register ? "/register" : "/unregister"), parameters);
            // This runs before the error check, so a refusal still updates the session's full
            // state.
            if (answer.has("isfull")) {
                AgendaService.setFull(sessionId, answer.optString("isfull"));
            }
            // With a null fallback, a missing "error" key yields null, and that is the success
            // case.
            String error = answer.optString("error", null);
            if (error == null) {
                // The row is deleted first so that registering again leaves one row, not a
                // duplicate; unregistering only deletes.
                Database.getReadableDb().delete("persprog", "sessionid = ? AND attendeeid = ?", new String[]{sessionId, attendeeId});
                if (register) {
                    ContentValues row = new ContentValues();
                    row.put("sessionid", sessionId);
                    row.put("attendeeid", attendeeId);
                    row.put("meetingstatus", "confirmed");
                    Database.insert("persprog", row);
                }
                // The success message carries no data, and what code 0 means is left to the
                // handler.
                onSuccess.sendEmptyMessage(0);
            } else {
                Message message = onError.obtainMessage();
                Bundle data = new Bundle();
                data.putString("registrationErrorMessage", error);
                message.setData(data);
                // The dismiss and the message go to the same handler's queue, and the dismiss is
                // queued first, so the dialog closes before the error is handled.
                onError.post(progressDialog::dismiss);
                message.sendToTarget();
            }
        }).start();
    }
}
