/*
 * Drives a full run without a device: one Robolectric activity stays up while pushes are fed in
 * one after another, so each notification and the final list reflect every push before it. deliver
 * is also reused by the other tests as their way to hand the service a push.
 */
package com.renlavio.gipolis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the app's host and no more. It starts MainActivity in Robolectric, delivers
 * each push of the file named by -Dpushes (one a line, key=value pairs joined by &amp;) to
 * MyFirebaseMessagingService as the FCM host would, and prints each notification posted and each
 * visible slot of the latest-messages screen. Run: mvn -B test -Dtest=AppStart -Dpushes=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Grows with every delivery in the JVM, so each started service gets its own id to stop itself
     * with.
     */
    private static int startId;

    /** Delivers one push line to the service through the stand-in's Intent, stamped with now. */
    static void deliver(String push) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (String pair : push.split("&")) {
            // The limit of 2 keeps any later '=' in the value, so "url=a?b=c" yields key url and
            // value "a?b=c"; a pair without '=' gets an empty value. Values cannot contain '&',
            // since that splits the pairs first.
            String[] keyValue = pair.split("=", 2);
            intent.putExtra(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        // The sent time is stored as a string of epoch milliseconds, which
        // RemoteMessage.getSentTime parses back; the tests expect it as the stored positive
        // when-time.
        intent.putExtra(RemoteMessage.EXTRA_SENT_TIME, String.valueOf(System.currentTimeMillis()));
        // startCommand calls onStartCommand directly, so the push is handled before this returns.
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, ++startId);
        // Runs what the handling posted to the main thread, such as LocalBroadcastManager
        // deliveries that refresh the shown list and Task listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setup() takes the activity through create, start and resume, so its broadcast receiver
        // is registered before any push.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        if (System.getProperty("pushes") != null) {
            for (String push : Files.readAllLines(Paths.get(System.getProperty("pushes")))) {
                if (push.isBlank()) {
                    continue;
                }
                deliver(push);
                // Reads the notification posted under id 0; a later push that posts again replaces
                // it with a new object, so the reference check prints each posted notification
                // once and skips pushes that posted nothing.
                Notification posted = shadowOf(notificationManager).getNotification(0);
                if (posted != null && posted != shown) {
                    shown = posted;
                    System.out.println("Notification: channel=" + posted.getChannelId()
                            + " | title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
                            + " | sub-text=" + posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
                }
            }
        }
        System.out.println("Latest messages (" + activity.getSupportActionBar().getTitle() + "):");
        for (int slot = 1; slot <= 5; slot++) {
            if (view(activity, "layoutMessage", slot).getVisibility() == View.VISIBLE) {
                System.out.println(slot + ". " + text(activity, "textviewSender", slot)
                        + " | " + text(activity, "textviewTitle", slot)
                        + " | " + text(activity, "textviewContentText", slot)
                        + " | " + text(activity, "textviewURL", slot)
                        + " | " + text(activity, "textviewWhen", slot)
                        + " | " + text(activity, "textviewSubText", slot));
            }
        }
    }

    private static View view(MainActivity activity, String name, int slot) {
        // Resolves ids by name at run time, so "textviewTitle" and slot 3 give the view with id
        // textviewTitle3.
        return activity.findViewById(activity.getResources().getIdentifier(name + slot, "id", activity.getPackageName()));
    }

    private static CharSequence text(MainActivity activity, String name, int slot) {
        return ((TextView) view(activity, name, slot)).getText();
    }
}
