/*
 * Checks what MyFirebaseMessagingService does with each kind of push delivered through
 * AppStart.deliver: which channel and texts its notification gets, what a tap opens, what it
 * stores in the five giPolisPref slots, and whether it broadcasts to MainActivity. Notifications
 * are read back from the shadow NotificationManager, and preferences are read straight from the
 * app.
 */
package com.renlavio.gipolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    /**
     * Mode 0 is Context.MODE_PRIVATE; the slot keys end in 1 to 5, with slot 1 holding the newest
     * push.
     */
    private final SharedPreferences pref = app.getSharedPreferences("giPolisPref", 0);

    private Notification posted() {
        // The notification posted with id 0 and no tag, or null when none was posted.
        return shadowOf(notificationManager).getNotification(0);
    }

    private Intent tapTarget(Notification notification) {
        // The Intent the notification's PendingIntent was built from, which is what a tap would
        // start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void normalPriorityDataPushIsPostedStoredAndBroadcast() {
        List<Intent> broadcasts = new ArrayList<>();
        // Registered on the application's manager, so it counts broadcasts without any activity
        // running; deliver idles the looper, which lets them arrive.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("MainActivityIntentData"));

        // fcm.originalPriority=2 is RemoteMessage.PRIORITY_NORMAL, which the test expects on the
        // normal channel.
        AppStart.deliver("title=Τίτλος&body=Κείμενο&url=https://example.org/a&sender=0204&fcm.originalPriority=2");

        Notification notification = posted();
        assertEquals("gipolis_normal", notification.getChannelId());
        assertEquals("Τίτλος", notification.extras.getString(Notification.EXTRA_TITLE));
        // The sub-text joins the priority label and the sender's display name.
        assertEquals("Ενημέρωση Από Πόλη Άλφα", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        // Posting also creates the channel and puts it in a channel group.
        assertEquals("gipolis_group", notificationManager.getNotificationChannel("gipolis_normal").getGroup());
        assertEquals("giPolis", notificationManager.getNotificationChannelGroup("gipolis_group").getName());
        assertEquals(Intent.ACTION_VIEW, tapTarget(notification).getAction());
        assertEquals(Uri.parse("https://example.org/a"), tapTarget(notification).getData());

        assertEquals("Τίτλος", pref.getString("latestMessageTitle1", null));
        assertEquals("Κείμενο", pref.getString("latestMessageBody1", null));
        assertEquals("https://example.org/a", pref.getString("latestMessageURL1", null));
        assertEquals("0204", pref.getString("latestMessageSender1", null));
        assertEquals(2, pref.getInt("latestMessagePriority1", 0));
        // The when-time comes from the sent time that deliver stamps.
        assertTrue(pref.getLong("latestMessageWhen1", 0) > 0);
        // Exactly one broadcast for one stored push.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void otherPriorityTakesHighChannelAndEmptyUrlOpensMainActivity() {
        // Priority 1, RemoteMessage.PRIORITY_HIGH, is expected on the high channel, and an empty
        // url makes a tap open MainActivity instead of a link.
        AppStart.deliver("title=Τίτλος&body=Κείμενο&url=&sender=0999&fcm.originalPriority=1");

        Notification notification = posted();
        assertEquals("gipolis_high", notification.getChannelId());
        assertEquals("Επείγον Από Ακαθόριστο", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("gipolis_group", notificationManager.getNotificationChannel("gipolis_high").getGroup());
        assertEquals(MainActivity.class.getName(), tapTarget(notification).getComponent().getClassName());
        assertEquals(1, pref.getInt("latestMessagePriority1", 0));
    }

    @Test
    public void dataPushWithoutUrlAndSenderIsPostedAndStored() {
        // With no url or sender key the push is still shown; the url is stored as an empty string
        // rather than left out, and the sender gets the undefined label.
        AppStart.deliver("title=Τίτλος&body=Κείμενο&fcm.originalPriority=2");

        Notification notification = posted();
        assertEquals("Ενημέρωση Από Ακαθόριστο", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals(MainActivity.class.getName(), tapTarget(notification).getComponent().getClassName());
        assertEquals("Τίτλος", pref.getString("latestMessageTitle1", null));
        assertEquals("", pref.getString("latestMessageURL1", null));
    }

    @Test
    public void sixPushesShiftTheSlotsAndDropTheOldest() {
        for (int push = 1; push <= 6; push++) {
            // push % 2 + 1 alternates the priorities: push 1 gives 2, push 2 gives 1, and so on.
            AppStart.deliver("title=t" + push + "&body=b" + push + "&url=u" + push + "&sender=s" + push
                    + "&fcm.originalPriority=" + (push % 2 + 1));
        }
        for (int slot = 1; slot <= 5; slot++) {
            // Slot 1 holds the newest push, so slot 1 has push 6 and slot 5 has push 2; push 1 was
            // pushed out.
            int push = 7 - slot;
            assertEquals("t" + push, pref.getString("latestMessageTitle" + slot, null));
            assertEquals("b" + push, pref.getString("latestMessageBody" + slot, null));
            assertEquals("u" + push, pref.getString("latestMessageURL" + slot, null));
            assertEquals("s" + push, pref.getString("latestMessageSender" + slot, null));
            assertEquals(push % 2 + 1, pref.getInt("latestMessagePriority" + slot, 0));
            assertTrue(pref.getLong("latestMessageWhen" + slot, 0) > 0);
        }
    }

    @Test
    public void notificationPushTakesDefaultChannelAndUrlDataKey() {
        // With only notification fields, the default channel is used and nothing is stored, so
        // slot 1 keeps no time.
        AppStart.deliver("fcm.notification.title=Γεια&fcm.notification.body=Σώμα");
        Notification notification = posted();
        assertEquals("gipolis_default", notification.getChannelId());
        assertEquals("Γεια", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Σώμα", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), tapTarget(notification).getComponent().getClassName());
        assertEquals(0, pref.getLong("latestMessageWhen1", 0));

        // Both payloads: the data push is stored, then the notification replaces its notification.
        AppStart.deliver("fcm.notification.title=Γεια&fcm.notification.body=Σώμα"
                + "&title=Τίτλος&body=Κείμενο&url=https://example.org/b&sender=0201&fcm.originalPriority=2");
        notification = posted();
        assertEquals("gipolis_default", notification.getChannelId());
        // The tap still takes its url from the data payload.
        assertEquals(Uri.parse("https://example.org/b"), tapTarget(notification).getData());
        assertEquals("Τίτλος", pref.getString("latestMessageTitle1", null));
    }

    @Test
    public void newTokenIsLoggedOnly() {
        AppStart.deliver("fcm.token=token-1");
        // ShadowLog collects android.util.Log calls, so the logged token can be matched by tag and
        // text.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: token-1")));
        // A token push posts nothing and stores nothing.
        assertNull(posted());
        assertEquals(0, pref.getLong("latestMessageWhen1", 0));
    }
}
