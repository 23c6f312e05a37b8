package eventserver;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the event platform's server, which can't be had: a small HTTP server on this
 * machine that answers the calls the app's client code makes, with its state in memory, seeded
 * from stubs/event.sql (the event's data) and stubs/server.sql (what only the server keeps).
 * Images are served from stubs/images under /images/.
 */
public class EventServer {

    public final EventData data = new EventData();
    private HttpServer server;
    /** Calls being answered, and when the last one was, for a caller that waits for the app's calls. */
    private final AtomicInteger calls = new AtomicInteger();
    private volatile long lastAnswer = System.currentTimeMillis();

    /** Starts on a free port of this machine and returns the port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        context("/images/", new ImageHandler(data, Paths.get("stubs", "images")));
        context("/api/leaderboard", new LeaderboardHandler(data));
        context("/api/agenda", new SessionActionHandler(data));
        context("/api/session/", new SessionActionHandler(data));
        context("/api/meetings/", new SessionActionHandler(data));
        context("/api/ratings", new RatingHandler(data));
        context("/api/reviews", new RatingHandler(data));
        context("/api/questions", new QuestionHandler(data));
        server.start();
        return server.getAddress().getPort();
    }

    private void context(String path, HttpHandler handler) {
        server.createContext(path, handler).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                calls.incrementAndGet();
                try {
                    chain.doFilter(exchange);
                } finally {
                    lastAnswer = System.currentTimeMillis();
                    calls.decrementAndGet();
                }
            }

            @Override
            public String description() {
                return "counts the calls";
            }
        });
    }

    /** Whether no call is being answered and none has been for the given time. */
    public boolean quietFor(long millis) {
        return calls.get() == 0 && System.currentTimeMillis() - lastAnswer >= millis;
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
