package eventserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the event platform's ratings and reviews of sessions (object type "2"): keeps each
 * device's rating (rows of ratings: objecttype, objectid, deviceid, rating; a new one replaces the
 * device's last) and reviews (rows of reviews: id, objecttype, objectid, deviceid, name, review,
 * approved; a moderated review waits for approval), and answers the counts and the average.
 * <pre>
 * GET  /api/ratings   objecttype, objectid, deviceid: averagerating, numberofrates (+ deviceid, ownrating, ratingstatus)
 * POST /api/ratings   ... + rating (1 to 5): the same
 * GET  /api/reviews   objecttype, objectid, deviceid: numberofreviews, reviews (approved: name, review) (+ reviewid)
 * POST /api/reviews   ... + review, name, moderated (1 or 0): the same
 * </pre>
 */
public class RatingHandler extends Handler {

    public RatingHandler(EventData data) {
        super(data);
    }

    @Override
    protected Response handle(String path, Map<String, String> parameters) {
        String objectId = parameters.get("objectid");
        String deviceId = parameters.get("deviceid");
        boolean ratings = path.startsWith("/api/ratings");
        if (!"2".equals(parameters.get("objecttype")) || data.first("sessions", "id", objectId) == null) {
            return Response.json(404, Json.write(Map.of("error", "This session can't be rated.")));
        }
        List<Map<String, String>> rows = new ArrayList<>();
        Map<String, String> own = null;
        for (Map<String, String> row : data.where(ratings ? "ratings" : "reviews", "objectid", objectId)) {
            if ("2".equals(row.get("objecttype"))) {
                rows.add(row);
                own = deviceId != null && deviceId.equals(row.get("deviceid")) ? row : own;
            }
        }
        if (parameters.containsKey("rating") || parameters.containsKey("review")) {
            Map<String, String> row = new LinkedHashMap<>();
            row.put("objecttype", "2");
            row.put("objectid", objectId);
            row.put("deviceid", deviceId);
            if (ratings) {
                data.rows("ratings").remove(own);
                rows.remove(own);
                row.put("rating", parameters.get("rating"));
            } else {
                row.put("id", String.valueOf(data.rows("reviews").size() + 1));
                row.put("name", parameters.get("name"));
                row.put("review", parameters.get("review"));
                row.put("approved", "1".equals(parameters.get("moderated")) ? "0" : "1");
            }
            data.insert(ratings ? "ratings" : "reviews", row);
            rows.add(row);
            own = row;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        if (ratings) {
            double sum = 0;
            for (Map<String, String> row : rows) {
                sum += Integer.parseInt(row.get("rating"));
            }
            answer.put("averagerating", String.format(Locale.US, "%.1f", rows.isEmpty() ? 0 : sum / rows.size()));
            answer.put("numberofrates", String.valueOf(rows.size()));
            if (own != null) {
                answer.put("deviceid", deviceId);
                answer.put("ownrating", own.get("rating"));
                answer.put("ratingstatus", "rated");
            }
        } else {
            List<Object> approved = new ArrayList<>();
            for (Map<String, String> row : rows) {
                if ("1".equals(row.get("approved"))) {
                    approved.add(Map.of("name", row.get("name"), "review", row.get("review")));
                }
            }
            answer.put("numberofreviews", String.valueOf(approved.size()));
            answer.put("reviews", approved);
            if (own != null) {
                answer.put("reviewid", own.get("id"));
            }
        }
        return Response.json(200, Json.write(answer));
    }
}
