package eventserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in server's state: tables of rows in memory, seeded from the INSERT statements of
 * data files (one statement a line, as stubs/event.sql writes them).
 */
public class EventData {

    private static final Pattern INSERT = Pattern.compile("INSERT INTO (\\w+) \\(([^)]*)\\) VALUES \\((.*)\\);\\s*");

    private final Map<String, List<Map<String, String>>> tables = new ConcurrentHashMap<>();

    /** Adds the rows of each INSERT line of the file. */
    public void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            Matcher matcher = INSERT.matcher(line);
            if (matcher.matches()) {
                String[] columns = matcher.group(2).split(",");
                List<String> values = parseValues(matcher.group(3));
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < columns.length; i++) {
                    row.put(columns[i].trim(), values.get(i));
                }
                insert(matcher.group(1), row);
            }
        }
    }

    /** SQL values: 'quoted' text ('' for a quote), NULL, or a bare number. */
    private static List<String> parseValues(String text) {
        List<String> values = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'') {
                StringBuilder value = new StringBuilder();
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        value.append('\'');
                        i += 2;
                    } else if (text.charAt(i) == '\'') {
                        i++;
                        break;
                    } else {
                        value.append(text.charAt(i++));
                    }
                }
                values.add(value.toString());
            } else if (c == ',' || c == ' ') {
                i++;
                continue;
            } else {
                int end = text.indexOf(',', i);
                end = end < 0 ? text.length() : end;
                String bare = text.substring(i, end).trim();
                values.add(bare.equalsIgnoreCase("NULL") ? null : bare);
                i = end;
            }
        }
        return values;
    }

    public synchronized void insert(String table, Map<String, String> row) {
        tables.computeIfAbsent(table, name -> new ArrayList<>()).add(new LinkedHashMap<>(row));
    }

    /** The table's rows (live: changes show in the table). */
    public synchronized List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, name -> new ArrayList<>());
    }

    /** The rows whose column holds the value. */
    public synchronized List<Map<String, String>> where(String table, String column, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows(table)) {
            if (value != null && value.equals(row.get(column))) {
                found.add(row);
            }
        }
        return found;
    }

    /** The first row whose column holds the value, or null. */
    public synchronized Map<String, String> first(String table, String column, String value) {
        List<Map<String, String>> found = where(table, column, value);
        return found.isEmpty() ? null : found.get(0);
    }
}
