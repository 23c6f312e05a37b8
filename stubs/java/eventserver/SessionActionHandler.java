package eventserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the event platform's session actions. Each user's agenda is kept in rows of
 * myagenda (eventid, sessionid, registrantid). In a session that requires registration
 * (registrationrequired 1) each row takes one of its places: such a session whose maximumcapacity
 * (0 = no limit) is reached refuses more with a "maximum capacity" message; other sessions are
 * never full. Registrations and meeting invitations are rows of persprog (sessionid, attendeeid,
 * meetingstatus); registering also takes a place in the agenda.
 * <pre>
 * POST /api/agenda/add, /api/agenda/remove   eventid, sessionid, registrantid
 * GET  /api/agenda                           eventid, registrantid: the event's sessions with isfull, ismyagenda
 * POST /api/session/register, /unregister    eventid, sessionid, registrantid, attendeeid
 * POST /api/meetings/answer                  sessionid, attendeeid, accept (1 or 0)
 * </pre>
 */
public class SessionActionHandler extends Handler {

    static final String FULL = "This session has reached its maximum capacity.";

    public SessionActionHandler(EventData data) {
        super(data);
    }

    @Override
    protected Response handle(String path, Map<String, String> parameters) {
        String sessionId = parameters.get("sessionid");
        String registrantId = parameters.get("registrantid");
        Map<String, String> place = find("myagenda", "sessionid", sessionId, "registrantid", registrantId);
        Map<String, String> persprog = find("persprog", "sessionid", sessionId, "attendeeid", parameters.get("attendeeid"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (path.equals("/api/agenda")) {
            List<Object> sessions = new ArrayList<>();
            for (Map<String, String> session : data.where("sessions", "eventid", parameters.get("eventid"))) {
                String id = session.get("id");
                sessions.add(Map.of("id", id, "isfull", isFull(id) ? "1" : "0",
                        "ismyagenda", find("myagenda", "sessionid", id, "registrantid", registrantId) != null ? "1" : "0"));
            }
            answer.put("sessions", sessions);
            return Response.json(200, Json.write(answer));
        }
        if (path.startsWith("/api/meetings/")) {
            if (persprog == null) {
                return Response.json(404, Json.write(Map.of("error", "You have no invitation to this meeting.")));
            }
            persprog.put("meetingstatus", "1".equals(parameters.get("accept")) ? "confirmed" : "declined");
            return Response.json(200, Json.write(Map.of("meetingstatus", persprog.get("meetingstatus"))));
        }
        boolean agenda = path.startsWith("/api/agenda/");
        if (data.first("sessions", "id", sessionId) == null) {
            return Response.json(404, Json.write(Map.of(agenda ? "errormessage" : "error", "This session does not exist.")));
        }
        if (path.endsWith("/add") || path.endsWith("/register")) {
            if (place == null && isFull(sessionId)) {
                answer.put("isfull", "1");
                answer.put(agenda ? "message" : "error", FULL);
                answer.put("errormessage", "The session is full.");
                return Response.json(409, Json.write(answer));
            }
            if (place == null) {
                data.insert("myagenda", Map.of("eventid", parameters.get("eventid"), "sessionid", sessionId, "registrantid", registrantId));
            }
            if (!agenda && persprog == null) {
                data.insert("persprog", Map.of("sessionid", sessionId, "attendeeid", parameters.get("attendeeid"), "meetingstatus", "confirmed"));
            }
        } else {
            if (!agenda && persprog == null) {
                return Response.json(404, Json.write(Map.of("error", "You are not registered for this session.")));
            }
            data.rows("myagenda").remove(place);
            if (!agenda) {
                data.rows("persprog").remove(persprog);
            }
        }
        answer.put("id", sessionId);
        answer.put("ismyagenda", find("myagenda", "sessionid", sessionId, "registrantid", registrantId) != null ? "1" : "0");
        answer.put("isfull", isFull(sessionId) ? "1" : "0");
        return Response.json(200, Json.write(answer));
    }

    /** True when the session requires registration, has a capacity and its places are taken. */
    private boolean isFull(String sessionId) {
        Map<String, String> session = data.first("sessions", "id", sessionId);
        String capacity = session.get("maximumcapacity");
        int places = capacity == null || capacity.isEmpty() ? 0 : Integer.parseInt(capacity);
        return "1".equals(session.get("registrationrequired")) && places > 0 && data.where("myagenda", "sessionid", sessionId).size() >= places;
    }

    /** The first row of the table with both values, or null. */
    private Map<String, String> find(String table, String column, String value, String column2, String value2) {
        for (Map<String, String> row : data.where(table, column, value)) {
            if (value2 != null && value2.equals(row.get(column2))) {
                return row;
            }
        }
        return null;
    }
}
