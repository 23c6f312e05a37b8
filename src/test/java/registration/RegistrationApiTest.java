package registration;

import android.app.Activity;
import android.os.Looper;

import com.tapcrowd.app.utils.ActivityLauncher;
import com.tapcrowd.app.utils.ApiRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import account.UserSession;
import eventserver.EventServer;
import testsupport.Harness;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RegistrationApiTest {

    @Test
    public void anAcceptedInvitationIsStoredAndAMissingOneGivesTheServersText() throws Exception {
        EventServer server = Harness.startServer();
        server.data.insert("sessions", Map.of("id", "450", "eventid", "5", "meeting", "1"));
        server.data.insert("persprog", Map.of("sessionid", "450", "attendeeid", "451", "meetingstatus", "awaiting response"));
        Activity activity = Harness.open(Harness.screen(ActivityLauncher.REQUEST_DETAIL, "")).get();
        List<String> answers = new ArrayList<>();
        RegistrationApi.OnRegistrationListener listener = new RegistrationApi.OnRegistrationListener() {
            @Override
            public void onSuccess() {
                answers.add("success on main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void onError(String message) {
                answers.add(message);
            }
        };

        signIn("451");
        RegistrationApi.respondToMeeting(activity, listener, "450", true);
        Harness.waitFor(() -> answers.size() == 1);
        assertEquals("success on main thread: true", answers.get(0));
        assertEquals("confirmed", server.data.first("persprog", "attendeeid", "451").get("meetingstatus"));

        signIn("452");
        RegistrationApi.respondToMeeting(activity, listener, "450", true);
        Harness.waitFor(() -> answers.size() == 2);
        assertEquals("You have no invitation to this meeting.", answers.get(1));
    }

    private static void signIn(String attendeeId) {
        ApiRecord user = new ApiRecord();
        user.values.put("id", attendeeId);
        user.values.put("attendeeid", attendeeId);
        UserSession.signIn(Harness.context(), user);
    }
}
