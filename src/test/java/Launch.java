/*
 * Runs as a single Robolectric test. start() fills the database from the SQL file, sets the device
 * id, and signs in the registrant given by -Duser. It then points the server_url preference at a
 * local EventServer. Next it builds the screen's intent from system properties, runs TCActivity,
 * and waits for background work and the server to settle. Last it prints the title, the view tree,
 * any showing dialog, the latest toast and the next started activity, and writes a PNG when asked.
 * screenIntent and loadData need the database filled first; print and screenshot only read the
 * finished window.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tapcrowd.app.TCActivity;
import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;
import com.tapcrowd.app.utils.Analytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import account.UserSession;
import database.Database;
import resources.ResourceStrings;
import eventserver.EventServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start (see the README): loads the event data into the app's database, signs in the
 * given user, starts the server stand-in, opens TCActivity on a screen and prints what it shows.
 *
 * <pre>mvn -q test -Dtest=Launch -Dscreen=session -Did=12 [-Duser=1] [-Ddata=stubs/event.sql]
 *     [-Dextra.name=value ...] [-Dwait=3000] [-Dpng=file.png]</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Path data = Paths.get(System.getProperty("data", "stubs/event.sql"));
        // Loaded before signIn and screenIntent, which both query the database.
        loadData(data);

        // the device's stand-in id, which identifies this device's ratings
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "launch-device");
        String user = System.getProperty("user");
        if (user != null) {
            // -Duser is a registrant id, and its row becomes the signed-in user. Without it, no
            // one is signed in.
            UserSession.signIn(context, Database.querySingle("registrant", "id", user));
        }

        // The server reads the same data file plus stubs/server.sql. load returns the server, so
        // the calls chain.
        EventServer server = new EventServer().load(data).load(Paths.get("stubs/server.sql"));
        // start returns the listening port used in server_url. commit writes synchronously, so the
        // value is stored before the activity starts.
        int port = server.start();
        context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server_url", "http://localhost:" + port + "/").commit();

        Intent intent = screenIntent(System.getProperty("screen", "leaderboard"));
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            if (key.startsWith("extra.")) {
                String value = property.getValue().toString();
                // Only the exact strings true and false become booleans, and everything else is a
                // String extra. For example, -Dextra.anonymous=true gives a boolean, and
                // -Dextra.mapid=5 gives the string "5".
                if (value.equals("true") || value.equals("false")) {
                    // substring(6) drops the "extra." prefix.
                    intent.putExtra(key.substring(6), Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(key.substring(6), value);
                }
            }
        }
        // setup() takes the activity through create, start and resume so that its screen is laid
        // out.
        AppCompatActivity activity = Robolectric.buildActivity(TCActivity.class, intent).setup().get();
        // prints after -Dwait ms and once the screen's own calls have answered: no background task
        // running and the stand-in quiet for a second, however long the machine takes
        long until = System.currentTimeMillis() + Long.parseLong(System.getProperty("wait", "3000"));
        // AsyncTask's pool executor is a ThreadPoolExecutor. Its active count and queue show
        // whether background tasks remain.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            // Idling delivers main-thread callbacks posted by finished work. The loop ends only
            // when all four conditions hold, so with -Dwait=3000 and a task still running at 3 s,
            // it keeps going.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < until || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()
                || !server.quietFor(1000));
        // One last idle delivers what arrived during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView(), "");
        // Only the latest dialog is printed, and only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
        // The first activity the screen tried to start, printed with its screen constant and all
        // extras.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("== started: " + started.getStringExtra(ActivityLauncher.EXTRA_SCREEN) + " " + started.getExtras());
        }
        if (System.getProperty("png") != null) {
            screenshot(activity, System.getProperty("png"));
        }
        server.stop();
    }

    /** The intent of a screen: a short name of the README, or an ActivityLauncher screen constant. */
    private static Intent screenIntent(String screen) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TCActivity.class);
        String id = System.getProperty("id");
        switch (screen) {
            case "leaderboard":
                intent.putExtra(ActivityLauncher.EXTRA_SCREEN, ActivityLauncher.LAUNCHER_MODULE);
                // The launcher row with moduletypeid "104" supplies the launcher id and title.
                ApiRecord launcher = Database.querySingle("launchers", "moduletypeid", "104");
                intent.putExtra("launcherid", launcher.get("id"));
                intent.putExtra(ActivityLauncher.EXTRA_TITLE, launcher.get("title"));
                break;
            case "askquestion":
                // as the session screen's Q&A cell opens it
                ApiRecord session = Database.querySingle("sessions", "id", id);
                intent.putExtra(ActivityLauncher.EXTRA_SCREEN, ActivityLauncher.ASK_QUESTION);
                intent.putExtra(ActivityLauncher.EXTRA_TITLE, session.get("name"));
                intent.putExtra("sessionid", id);
                intent.putExtra("eventid", session.get("eventid"));
                // Anonymous questions are on only when the event's allowanonymous is "1", in any
                // case, with "0" as the fallback.
                intent.putExtra("anonymous", Database.querySingle("questionsettings", "eventid", session.get("eventid"))
                        .optString("allowanonymous", "0", false).equalsIgnoreCase("1"));
                break;
            case "session":
                intent.putExtra(ActivityLauncher.EXTRA_SCREEN, ActivityLauncher.REQUEST_DETAIL);
                // The detail screen takes the session id as "id". Its title is the label of that
                // key, or the key itself when the label is missing.
                intent.putExtra(ActivityLauncher.EXTRA_TITLE, ResourceStrings.getString("session_title_detail"));
                intent.putExtra("id", id);
                break;
            case "floorplan":
                // as the session screen's location cell opens it; -Dextra.mapid, exhibitorid, startId,
                // endId, sessionid add the other arguments, -Dgroupid=201,202 a group selection
                intent.putExtra(ActivityLauncher.EXTRA_SCREEN, ActivityLauncher.FLOORPLAN);
                intent.putExtra(ActivityLauncher.EXTRA_TITLE, Database.querySingle("launchers", "moduletypeid", "72").get("title"));
                // The event id comes from Analytics rather than from the session.
                intent.putExtra("eventid", Analytics.getInstance().getEventId());
                if (System.getProperty("groupid") != null) {
                    // -Dgroupid=201,202 becomes the list [201, 202]. Parts are not trimmed, so
                    // spaces stay in the ids.
                    intent.putStringArrayListExtra("groupid", new ArrayList<>(Arrays.asList(System.getProperty("groupid").split(","))));
                }
                break;
            default:
                // Any other name is used as the screen constant itself, with -Did passed as "id"
                // when given.
                intent.putExtra(ActivityLauncher.EXTRA_SCREEN, screen);
                if (id != null) {
                    intent.putExtra("id", id);
                }
        }
        return intent;
    }

    /** Runs the statements of the data file, as the app's data sync would fill the database. */
    private static void loadData(Path file) throws Exception {
        String sql = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // Each non-blank line must hold one whole statement. Only lines that begin with -- in the
        // first column are skipped as comments.
        for (String line : sql.split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("--")) {
                Database.getReadableDb().execSQL(line);
            }
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        // Only ids above this bound are looked up as resource names, so smaller ones such as NO_ID
        // (-1) print no id. When the lookup throws, the number is printed instead.
        if (view.getId() > 0x01000000) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                line.append(" #").append(view.getId());
            }
        }
        // A TextView with text prints its text. Otherwise the content description is printed, if
        // there is one.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        // Background colours print as #AARRGGBB, except white and fully transparent ones. For
        // example, opaque red prints bg=#FFFF0000.
        if (view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor() != Color.WHITE
                && Color.alpha(((ColorDrawable) view.getBackground()).getColor()) != 0) {
            line.append(String.format(" bg=#%08X", ((ColorDrawable) view.getBackground()).getColor()));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            // Each level down is indented two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size. The class's native graphics mode makes draw produce
        // real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }
}
