package testsupport;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import database.Database;
import eventserver.EventServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the job tests share: the app's rows, the server stand-in started in-process with the app's
 * server setting pointed at it, the host activity on a screen, and waiting for background work.
 */
public final class Harness {

    private Harness() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs statements on the app's database. */
    public static void sql(String... statements) {
        for (String statement : statements) {
            Database.getReadableDb().execSQL(statement);
        }
    }

    /** Starts an empty stand-in; the test adds the rows it needs to server.data. */
    public static EventServer startServer() throws IOException {
        EventServer server = new EventServer();
        int port = server.start();
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://localhost:" + port + "/").commit();
        return server;
    }

    /** An intent for a screen, as ActivityLauncher builds it. */
    public static Intent screen(String screen, String title) {
        Intent intent = new Intent(context(), TCActivity.class);
        intent.putExtra(ActivityLauncher.EXTRA_SCREEN, screen);
        intent.putExtra(ActivityLauncher.EXTRA_TITLE, title);
        return intent;
    }

    public static ActivityController<TCActivity> open(Intent intent) {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // this returns.
        return Robolectric.buildActivity(TCActivity.class, intent).setup();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs the tasks posted to the main thread, so results from background work are
            // delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that holds on the last
            // pass still passes.
            if (System.currentTimeMillis() > until) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // Gives background threads time to finish before the next pass.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
