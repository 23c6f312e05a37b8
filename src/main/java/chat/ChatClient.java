package chat;

import android.app.Activity;

/**
 * Stand-in for the real-time chat service, which is outside this code: it keeps the subscribed
 * channel. The service's messages would raise conversation.unreadcount and send the app's
 * ACTION_UPDATE_LAUNCHER broadcast, which the screens follow.
 */
public final class ChatClient {

    private static String channel;

    private ChatClient() {
    }

    public static void subscribe(Activity activity, String channelId) {
        // Only the latest channel is kept; each call replaces the previous one.
        channel = channelId;
    }
}
