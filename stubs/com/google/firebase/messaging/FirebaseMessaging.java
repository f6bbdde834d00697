/*
 * Stand-in for Firebase Cloud Messaging's topic subscriptions. Firebase's servers, which keep a
 * device's topics, can't be reached here, so this keeps the set of topics this device is
 * subscribed to in memory and answers with completed gms Tasks. A topic name that FCM would refuse
 * (null, empty, or with characters other than letters, digits and -_.~%) gives a failed Task.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> subscribedTopics = new TreeSet<>();

    /**
     * Needs no FirebaseApp, unlike Firebase's getInstance, which throws when the default app was
     * not initialized.
     */
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        if (!isValid(topic)) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        subscribedTopics.add(topic);
        // The Task is already complete here, with no server call; Firebase's completes later.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        if (!isValid(topic)) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        subscribedTopics.remove(topic);
        return Tasks.forResult(null);
    }

    /** The topics this device is subscribed to, as the FCM console would list them. */
    public synchronized Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(new TreeSet<>(subscribedTopics));
    }

    private static boolean isValid(String topic) {
        return topic != null && TOPIC_NAME.matcher(topic).matches();
    }
}
