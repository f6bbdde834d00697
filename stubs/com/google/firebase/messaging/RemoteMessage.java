/*
 * Stand-in for Firebase Cloud Messaging's received message, made from the extras of the Intent
 * that the host delivers to FirebaseMessagingService. The keys starting with "fcm." carry the
 * push's own fields; every other string pair is the data payload.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static final int PRIORITY_UNKNOWN = 0;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_NORMAL = 2;

    public static final String EXTRA_FROM = "fcm.from";
    public static final String EXTRA_SENT_TIME = "fcm.sentTime";
    public static final String EXTRA_ORIGINAL_PRIORITY = "fcm.originalPriority";
    public static final String EXTRA_NOTIFICATION_TITLE = "fcm.notification.title";
    public static final String EXTRA_NOTIFICATION_BODY = "fcm.notification.body";
    public static final String EXTRA_TOKEN = "fcm.token";

    private final Bundle extras;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.startsWith("fcm.") && value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return extras.getString(EXTRA_FROM);
    }

    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload, or null when the push has neither a title nor a body. */
    public Notification getNotification() {
        String title = extras.getString(EXTRA_NOTIFICATION_TITLE);
        String body = extras.getString(EXTRA_NOTIFICATION_BODY);
        return title == null && body == null ? null : new Notification(title, body);
    }

    public long getSentTime() {
        String sentTime = extras.getString(EXTRA_SENT_TIME);
        return sentTime == null ? 0 : Long.parseLong(sentTime);
    }

    public int getOriginalPriority() {
        String priority = extras.getString(EXTRA_ORIGINAL_PRIORITY);
        return priority == null ? PRIORITY_UNKNOWN : Integer.parseInt(priority);
    }

    /**
     * Carries only a title and a body; Firebase's RemoteMessage.Notification also has getters such
     * as getChannelId, getIcon and getClickAction.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
