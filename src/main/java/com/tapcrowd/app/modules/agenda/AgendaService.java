package com.tapcrowd.app.modules.agenda;

import android.content.ContentValues;
import android.content.Context;

import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.HttpClient;
import com.tapcrowd.app.utils.network.ParcelableNameValuePair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import account.UserSession;
import database.Database;
import loaders.OperationService;
import resources.ResourceStrings;

/**
 * The signed-in user's agenda on the server: adds (100020) and removes (100021) a session, and
 * syncs (100032) or loads (100034) the server's agenda. Each writes the server's answer into the
 * local database: my agenda's rows (myagenda, unless the agenda is kept locally) and the sessions'
 * full state (sessions.isfull).
 */
public class AgendaService implements OperationService {

    private static final int ADD = 100020;
    private static final int REMOVE = 100021;

    private final Context context;

    public AgendaService(Context context) {
        this.context = context.getApplicationContext();
    }

    /** True when my agenda is kept on the server. */
    public static boolean hasRemoteAgenda() {
        return !AgendaManager.getInstance().isEnabled();
    }

    /**
     * Add and remove answer id and ismyagenda on success, message and errormessage when refused
     * ("maximum capacity" in message for a full session); a removal also carries sessionIdToAdd, the
     * request's session to add next. A failed call answers errormessage.
     */
    @Override
    public Object execute(AsyncInputOperations operations) {
        QuestionRequestObject request = (QuestionRequestObject) operations.getRequest();
        // Null when nobody is signed in; it is still sent, and stored as registrantid.
        String registrantId = UserSession.getCurrentUser(context).get("id");
        String eventId = request.getParameter("eventid");
        // Copied, so registrantid is not added to the request's own list.
        List<ParcelableNameValuePair> parameters = new ArrayList<>(request.getParameters());
        parameters.add(new ParcelableNameValuePair("registrantid", registrantId));
        ApiRecord result = new ApiRecord();
        try {
            // Any id other than ADD or REMOVE, so both 100032 and 100034, loads the server's
            // agenda.
            if (operations.getOperationId() == ADD || operations.getOperationId() == REMOVE) {
                boolean add = operations.getOperationId() == ADD;
                String sessionId = request.getParameter("sessionid");
                JSONObject answer = new JSONObject(HttpClient.post(context, add ? "api/agenda/add" : "api/agenda/remove", parameters));
                for (String key : new String[]{"id", "ismyagenda", "message", "errormessage"}) {
                    // Each key is copied, as null when the answer lacks it.
                    result.values.put(key, answer.optString(key, null));
                }
                // The full state is written even when the request was refused, so a refusal for
                // capacity still updates the session locally.
                if (answer.has("isfull")) {
                    setFull(sessionId, answer.getString("isfull"));
                }
                // An "id" marks success; after a refusal the local rows stay as they were.
                if (result.has("id")) {
                    // Deleting first means an add leaves exactly one row for the session and a
                    // remove leaves none.
                    Database.delete("myagenda", "sessionid", sessionId);
                    if (add) {
                        saveAgendaRow(sessionId, eventId, registrantId);
                    } else {
                        // Hands back the session the screen queued to add after this removal.
                        result.values.put("sessionIdToAdd", request.getSpeakerId());
                    }
                }
            } else {
                // A missing "sessions" array is a JSONException and gives errormessage.
                JSONArray sessions = new JSONObject(HttpClient.get(context, "api/agenda", parameters)).getJSONArray("sessions");
                // a local agenda keeps its rows; only the capacity state comes from the server
                boolean remote = hasRemoteAgenda();
                if (remote) {
                    // The server's agenda replaces all of the event's rows, so sessions dropped on
                    // the server disappear from the device too.
                    Database.delete("myagenda", "eventid", eventId);
                }
                for (int i = 0; i < sessions.length(); i++) {
                    JSONObject session = sessions.getJSONObject(i);
                    // Every entry needs id and isfull; a missing field stops the loop, and rows
                    // written before it stay.
                    setFull(session.getString("id"), session.getString("isfull"));
                    if (remote && "1".equals(session.getString("ismyagenda"))) {
                        saveAgendaRow(session.getString("id"), eventId, registrantId);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            // Fields copied before the failure stay in the result alongside errormessage.
            result.values.put("errormessage", ResourceStrings.getString("general_alert_message_server_error"));
        }
        return result;
    }

    /**
     * A plain insert: callers delete the session's or the event's rows first, so no duplicate row
     * is made.
     */
    private static void saveAgendaRow(String sessionId, String eventId, String registrantId) {
        ContentValues row = new ContentValues();
        row.put("sessionid", sessionId);
        row.put("eventid", eventId);
        row.put("registrantid", registrantId);
        Database.insert("myagenda", row);
    }

    /** Keeps the server's full ("1") or not ("0") state of the session in the local database. */
    public static void setFull(String sessionId, String isFull) {
        ContentValues values = new ContentValues();
        values.put("isfull", isFull);
        // An id with no sessions row updates nothing.
        Database.update("sessions", values, "id = ?", new String[]{sessionId});
    }
}
