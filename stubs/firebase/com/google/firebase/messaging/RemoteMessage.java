/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here (firebase-messaging
 * can't be had from the package registry). It carries a data message: the key/value map it is built
 * with; it has no sender, message id or notification part (those getters answer null).
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return null;
    }

    public String getMessageId() {
        return null;
    }

    public Notification getNotification() {
        return null;
    }

    // the notification part of a message; this stand-in delivers none
    public static class Notification {
        public String getBody() {
            return null;
        }
    }
}
