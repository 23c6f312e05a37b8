package eventserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the event platform's server, which can't be had: a small HTTP server on this
 * machine that answers the calls the app's client code makes, with its state in memory, seeded
 * from stubs/event.sql (the event's data) and stubs/server.sql (what only the server keeps).
 * Images are served from stubs/images under /images/.
 */
public class EventServer {

    public final EventData data = new EventData();
    private HttpServer server;

    /** Starts on a free port of this machine and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/images/", new ImageHandler(data, Paths.get("stubs", "images")));
        server.createContext("/api/leaderboard", new LeaderboardHandler(data));
        server.createContext("/api/agenda", new SessionActionHandler(data));
        server.createContext("/api/session/", new SessionActionHandler(data));
        server.createContext("/api/meetings/", new SessionActionHandler(data));
        server.createContext("/api/ratings", new RatingHandler(data));
        server.createContext("/api/reviews", new RatingHandler(data));
        server.createContext("/api/questions", new QuestionHandler(data));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Seeds the state from a data file. */
    public EventServer load(Path file) throws IOException {
        data.load(file);
        return this;
    }

    /** Runs the stand-in alone: EventServer [event.sql [server.sql]]. */
    public static void main(String[] args) throws IOException {
        EventServer server = new EventServer()
                .load(Paths.get(args.length > 0 ? args[0] : "stubs/event.sql"))
                .load(Paths.get(args.length > 1 ? args[1] : "stubs/server.sql"));
        System.out.println("Event server stand-in on port " + server.start());
    }
}
