package app.askquestion;

import android.content.Context;

import com.tapcrowd.app.modules.askaquestion.QuestionRequestObject;
import com.tapcrowd.app.utils.AppLog;
import com.tapcrowd.app.utils.network.AsyncInputOperations;
import com.tapcrowd.app.utils.network.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

import database.Database;
import loaders.OperationService;

/**
 * Runs the ask-a-question screen's operations: 10001 sends a question to the server and gives its
 * answer (status, error); 10002 runs a speaker query on the app's database.
 */
public class QuestionApiClient implements OperationService {

    private final Context context;

    public QuestionApiClient(Context context) {
        // Keeps the application context, so the client holds on to no screen's activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public Object execute(AsyncInputOperations operations) {
        // Both operations expect a QuestionRequestObject; any other request type throws
        // ClassCastException here.
        QuestionRequestObject request = (QuestionRequestObject) operations.getRequest();
        switch (operations.getOperationId()) {
            case 10001:
                try {
                    String body = request.isGetRequest()
                            ? HttpClient.get(context, "api/questions", request.getParameters())
                            : HttpClient.post(context, "api/questions", request.getParameters());
                    // A reply that is not a JSON object is handled like a network error and gives
                    // null.
                    return new JSONObject(body);
                } catch (IOException | JSONException e) {
                    AppLog.logger.error("QuestionApiClient", "Could not send the question: " + e);
                    return null;
                }
            case 10002:
                // Copied into a new ArrayList, so the caller gets a list it can change.
                return new ArrayList<>(Database.rawQuery(request.getSql()));
            default:
                // Any other operation id gives null.
                return null;
        }
    }
}
