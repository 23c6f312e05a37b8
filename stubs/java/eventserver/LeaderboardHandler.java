package eventserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's leaderboard: GET api/leaderboard?eventid=&offset= answers the event's top three
 * attendees, then the page of PAGE_SIZE ranks after skipping offset ranks (less any of the top three,
 * which are not listed twice); attendees are ranked by points (most first), each with its Position
 * (1-based rank), Points and the registrant's FirstName, Name, ImageUrl and RegistrantId. Points are the
 * leaderboard rows of server.sql; names come from the registrant rows of the event data.
 */
public class LeaderboardHandler extends Handler {

    static final int PAGE_SIZE = 25;

    public LeaderboardHandler(EventData data) {
        super(data);
    }

    @Override
    protected Response handle(String path, Map<String, String> parameters) {
        List<Map<String, String>> ranking = new ArrayList<>(data.where("leaderboard", "eventid", parameters.get("eventid")));
        ranking.sort(Comparator.comparing((Map<String, String> row) -> Integer.parseInt(row.get("points"))).reversed()
                .thenComparing(row -> row.get("registrantid")));
        int offset = Integer.parseInt(parameters.getOrDefault("offset", "0"));
        List<Map<String, String>> page = new ArrayList<>();
        for (int i = 0; i < Math.min(offset + PAGE_SIZE, ranking.size()); i++) {
            if (i >= 3 && i < offset) {
                continue;
            }
            Map<String, String> row = ranking.get(i);
            Map<String, String> registrant = data.first("registrant", "id", row.get("registrantid"));
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("Position", String.valueOf(i + 1));
            entry.put("Points", row.get("points"));
            entry.put("RegistrantId", row.get("registrantid"));
            entry.put("FirstName", registrant == null ? null : registrant.get("firstname"));
            entry.put("Name", registrant == null ? null : registrant.get("name"));
            entry.put("ImageUrl", registrant == null ? null : registrant.get("imageurl"));
            page.add(entry);
        }
        return Response.json(200, Json.write(page));
    }
}
