package eventserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's question submit: POST api/questions with the question's form (eventid, sessionid,
 * speakerid, description, anonymous, registrant, askbyname, askbycompany). A question for an event
 * it knows, with a text, is stored in the table "questions"; the answer is {"status", "error"},
 * "200" and "" when it is taken, else a status and the reason.
 */
public class QuestionHandler extends Handler {

    public QuestionHandler(EventData data) {
        super(data);
    }

    @Override
    protected Response handle(String path, Map<String, String> parameters) {
        if (data.first("events", "id", parameters.get("eventid")) == null) {
            return answer(404, "Unknown event");
        }
        String description = parameters.get("description");
        if (description == null || description.trim().isEmpty()) {
            return answer(400, "The question is empty");
        }
        Map<String, String> question = new LinkedHashMap<>(parameters);
        question.put("id", String.valueOf(data.rows("questions").size() + 1));
        data.insert("questions", question);
        return answer(200, "");
    }

    private static Response answer(int status, String error) {
        return Response.json(status, "{\"status\":\"" + status + "\",\"error\":\"" + error + "\"}");
    }
}
