package com.tapcrowd.app.utils;

/**
 * Keys (string resources) of the network messages.
 */
public final class NetworkMessages {

    /**
     * A resource name read through ResourceStrings, not the message text.
     */
    public static final String NO_NETWORK_MESSAGE = "general_alert_message_no_network";

    private NetworkMessages() {
    }
}
