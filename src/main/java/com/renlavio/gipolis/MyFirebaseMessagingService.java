/*
 * Turns incoming Firebase Cloud Messaging messages into Android notifications and keeps a
 * five-slot history of data messages in shared preferences. onCreate reads a channel-group id and
 * name from manifest meta-data into static fields, which the data path later uses for grouping.
 * onMessageReceived sends a non-empty data payload through handleNow to sendNotificationFromData,
 * then sends a notification payload to sendNotification. The data path picks a normal or high
 * priority channel, shifts the stored history down one slot, writes the new message into slot 1
 * and sends a local broadcast so an open screen can react.
 */
package com.renlavio.gipolis;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives FCM messages, shows them as notifications and keeps the latest ones in preferences.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Set after the meta-data try block in onCreate, so it exists even when meta-data loading
     * failed; sendNotificationFromData uses it as its last step, and its broadcasts stay inside
     * this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so every instance shares it and it holds the most recent meta-data read; it stays
     * null if the lookup threw before the assignment.
     */
    public static Bundle bundle;
    /**
     * Given to every data notification and, on Oreo and later, to both data channels and their
     * group; it is null if the meta-data lacks the key or could not be read.
     */
    public static String notificationchannelGroupId;
    public static String notificationchannelGroupName;

    @Override
    public void onCreate() {
        // Load the notification channel group from the manifest meta-data
        try {
            // When the app has no meta-data block, metaData is null and the next getString throws
            // the NullPointerException caught below, so both group fields keep whatever they held
            // before.
            bundle = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData;
            notificationchannelGroupId = bundle.getString("notificationchannel_group_id");
            notificationchannelGroupName = bundle.getString("notificationchannel_group_name");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        // Create Broadcaster
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            // Only a non-empty data map reaches this call, and it is the only path that records
            // the message in the preference history.
            handleNow(remoteMessage);

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Runs after the data branch for the same message, and both paths post with
            // notification id 0, so when a message carries both payloads this notification
            // replaces the data one on screen.
            sendNotification(remoteMessage);
        }
    }

    /**
     * Called when a new FCM registration token is generated.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    /**
     * Schedule a job using WorkManager.
     */
    private void scheduleJob() {
        // Builds a one-off request for MyWorker with no input data or constraints and starts a
        // chain from it.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyWorker.class)
                .build();
        WorkManager.getInstance().beginWith(work).enqueue();
    }

    /**
     * Handle the data payload right away by showing it as a notification.
     */
    private void handleNow(RemoteMessage remoteMessage) {
        // Runs synchronously inside onMessageReceived, so the notification is posted and the
        // history write is started before that callback returns.
        sendNotificationFromData(remoteMessage);
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Does nothing; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotification(RemoteMessage remoteMessage) {

        // Stays empty unless a data key matches below, which keeps MainActivity as the tap target.
        String notificationURL = "";

        // Take the URL from the data keys starting with "url"
        Map<String, String> params = remoteMessage.getData();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Log.d(TAG, "keyData, " + key + " value " + value);
            // StringUtils.left keeps at most the first three characters, so keys such as url, url1
            // or urlLink all match while ur does not; if several keys match, the one iterated last
            // wins.
            if (StringUtils.left(key, 3).equals("url"))
                notificationURL = value;
        }

        // CLEAR_TOP brings an existing MainActivity in the task forward and drops the activities
        // above it instead of stacking another copy.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be used once, and request code 0 is the same one
        // used by every other pending intent built in this class.
        PendingIntent myIntent = PendingIntent.getActivity(this, 0 , intent,
                PendingIntent.FLAG_ONE_SHOT);

        // defining intents
        // A non-empty URL replaces the tap target with an ACTION_VIEW of that URL. An empty one
        // keeps MainActivity.
        if (!notificationURL.isEmpty()) {
            Intent myInt = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationURL));
            // Flags 0 here, so unlike the MainActivity intent above, this pending intent is not
            // one-shot.
            myIntent = PendingIntent.
                    getActivity(this, 0, myInt, 0);
        }

        // Dereferenced without a check; this private method is called only from onMessageReceived,
        // after that method has confirmed getNotification() is non-null.
        String notificationTitle = remoteMessage.getNotification().getTitle();
        String notificationBody = remoteMessage.getNotification().getBody();

        // The default channel gets none of the group, colour, light or priority settings that the
        // data path applies.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(notificationTitle)
                        .setContentText(notificationBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(myIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // IMPORTANCE_DEFAULT takes effect only the first time this channel is created on a
            // device.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getResources().getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);

        }

        // With the fixed id 0, each new notification replaces the previous one instead of adding
        // another entry.
        notificationManager.notify(0, notificationBuilder.build());
    }


    /**
     * Create and show a notification from the data payload and store it as the latest message.
     *
     * @param remoteMessage FCM message body received.
     */
    private void sendNotificationFromData(RemoteMessage remoteMessage) {

        // Read the values from the data payload
        Map<String, String> data = remoteMessage.getData();
        // A missing key among title, body, url and sender reads as "", so a missing url keeps
        // MainActivity as the tap target and a missing sender gets the default label.
        String notificationTitle = StringUtils.defaultString(data.get("title"));
        String notificationBody = StringUtils.defaultString(data.get("body"));
        String notificationURL = StringUtils.defaultString(data.get("url"));
        String notificationSender = StringUtils.defaultString(data.get("sender"));

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent myIntent = PendingIntent.getActivity(this, 0 , intent,
                PendingIntent.FLAG_ONE_SHOT);

        // defining intents
        if (notificationURL.length() > 0) {
            // Uri.parse does not validate its input, so any non-empty url value, even one with no
            // scheme, becomes the ACTION_VIEW target.
            Intent myInt = new Intent(Intent.ACTION_VIEW, Uri.parse(notificationURL));
            myIntent = PendingIntent.
                    getActivity(this, 0, myInt, 0);
        }

        // High and unknown priorities both take the high-priority channel in the else branch.
        if (remoteMessage.getOriginalPriority() == RemoteMessage.PRIORITY_NORMAL) {
            // From Oreo on, the channel's IMPORTANCE_DEFAULT decides how intrusive this
            // notification is; the compat PRIORITY_MAX set below only takes effect on older
            // versions.
            String channelId = getString(R.string.normalpriority_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The sub-text joins this branch's label, a space and verbalizedSender's result, so a
            // missing sender, read as an empty string, shows the default sender label.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_notification_bigicon))
                            .setSmallIcon(R.drawable.ic_stat_ic_notification)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setSubText(getString(R.string.messageSubTextNormal) + " " + verbalizedSender(notificationSender))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(myIntent)
                            .setColorized(true)
                            .setColor(getColor(R.color.colorSetMessageColorNormal))
                            .setLights(getColor(R.color.colorSetLightNormal), 2, 5)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setGroup(notificationchannelGroupId)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationBody));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Registers the group before the channel that names it, using the id and name read
                // in onCreate; both calls run on every message.
                NotificationChannelGroup channelgroup = new NotificationChannelGroup(notificationchannelGroupId,
                        notificationchannelGroupName);
                notificationManager.createNotificationChannelGroup(channelgroup);
                NotificationChannel channel = new NotificationChannel(channelId,
                        getResources().getString(R.string.normalpriority_notification_channel_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                channel.enableLights(true);
                channel.enableVibration(false);
                channel.setLightColor(getColor(R.color.colorSetLightNormal));
                channel.setGroup(notificationchannelGroupId);

                notificationManager.createNotificationChannel(channel);

            }

            // Uses the same id 0 as sendNotification, so data notifications and
            // notification-payload ones replace each other.
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            // IMPORTANCE_HIGH on this channel allows heads-up display from Oreo on, and the compat
            // PRIORITY_HIGH below has that role on older versions.
            String channelId = getString(R.string.highpriority_notification_channel_id);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Differs from the normal branch in sub-text label, colour, compat priority and blink
            // timing: 1 ms on and 1 ms off, against 2 and 5 in the normal branch.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_notification_bigicon))
                            .setSmallIcon(R.drawable.ic_stat_ic_notification)
                            .setContentTitle(notificationTitle)
                            .setContentText(notificationBody)
                            .setSubText(getString(R.string.messageSubTextHigh) + " " + verbalizedSender(notificationSender))
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setContentIntent(myIntent)
                            .setColorized(true)
                            .setColor(getColor(R.color.colorSetMessageColorHigh))
                            .setLights(getColor(R.color.colorSetLightNormal), 1, 1)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setGroup(notificationchannelGroupId)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(notificationBody));

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannelGroup channelgroup = new NotificationChannelGroup(notificationchannelGroupId,
                        notificationchannelGroupName);
                notificationManager.createNotificationChannelGroup(channelgroup);
                NotificationChannel channel = new NotificationChannel(channelId,
                        getResources().getString(R.string.highpriority_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.enableLights(true);
                channel.enableVibration(true);
                // The channel light uses the high message colour, while the builder above passes
                // the normal light colour through setLights.
                channel.setLightColor(getColor(R.color.colorSetMessageColorHigh));
                channel.setGroup(notificationchannelGroupId);

                notificationManager.createNotificationChannel(channel);

            }

            notificationManager.notify(0, notificationBuilder.build());
        }

        // Save to preferences
        SharedPreferences preferences = getSharedPreferences("giPolisPref", Context.MODE_PRIVATE);
        // The history lives in the private giPolisPref file as five numbered slots, each with
        // title, body, URL, send time, priority and sender keys, and slot 1 is the newest.
        SharedPreferences.Editor editor = preferences.edit();

        // Slots 1 to 4 are all read before any put, and missing keys come back as an empty string
        // or 0, so on the very first message slots 2 to 5 are filled with blanks.
        String latestMessageTitle1 = preferences.getString("latestMessageTitle1", "");
        String latestMessageBody1 = preferences.getString("latestMessageBody1", "");
        String latestMessageURL1 = preferences.getString("latestMessageURL1", "");
        Long latestMessageWhen1 = preferences.getLong("latestMessageWhen1", 0);
        Integer latestMessagePriority1 = preferences.getInt("latestMessagePriority1", 0);
        String latestMessageSender1 = preferences.getString("latestMessageSender1", "");

        String latestMessageTitle2 = preferences.getString("latestMessageTitle2", "");
        String latestMessageBody2 = preferences.getString("latestMessageBody2", "");
        String latestMessageURL2 = preferences.getString("latestMessageURL2", "");
        Long latestMessageWhen2 = preferences.getLong("latestMessageWhen2", 0);
        Integer latestMessagePriority2 = preferences.getInt("latestMessagePriority2", 0);
        String latestMessageSender2 = preferences.getString("latestMessageSender2", "");

        String latestMessageTitle3 = preferences.getString("latestMessageTitle3", "");
        String latestMessageBody3 = preferences.getString("latestMessageBody3", "");
        String latestMessageURL3 = preferences.getString("latestMessageURL3", "");
        Long latestMessageWhen3 = preferences.getLong("latestMessageWhen3", 0);
        Integer latestMessagePriority3 = preferences.getInt("latestMessagePriority3", 0);
        String latestMessageSender3 = preferences.getString("latestMessageSender3", "");

        String latestMessageTitle4 = preferences.getString("latestMessageTitle4", "");
        String latestMessageBody4 = preferences.getString("latestMessageBody4", "");
        String latestMessageURL4 = preferences.getString("latestMessageURL4", "");
        Long latestMessageWhen4 = preferences.getLong("latestMessageWhen4", 0);
        Integer latestMessagePriority4 = preferences.getInt("latestMessagePriority4", 0);
        String latestMessageSender4 = preferences.getString("latestMessageSender4", "");

        // Save message #5 (4 to 5)
        editor.putString("latestMessageTitle5", latestMessageTitle4);
        // Whatever slot 5 held is overwritten here and lost, which caps the history at five
        // messages.
        editor.putString("latestMessageBody5", latestMessageBody4);
        editor.putString("latestMessageURL5", latestMessageURL4);
        editor.putLong("latestMessageWhen5", latestMessageWhen4);
        editor.putInt("latestMessagePriority5", latestMessagePriority4);
        editor.putString("latestMessageSender5", latestMessageSender4);

        // Save message #4 (3 to 4)
        editor.putString("latestMessageTitle4", latestMessageTitle3);
        editor.putString("latestMessageBody4", latestMessageBody3);
        editor.putString("latestMessageURL4", latestMessageURL3);
        editor.putLong("latestMessageWhen4", latestMessageWhen3);
        editor.putInt("latestMessagePriority4", latestMessagePriority3);
        editor.putString("latestMessageSender4", latestMessageSender3);

        // Save message #3 (2 to 3)
        editor.putString("latestMessageTitle3", latestMessageTitle2);
        editor.putString("latestMessageBody3", latestMessageBody2);
        editor.putString("latestMessageURL3", latestMessageURL2);
        editor.putLong("latestMessageWhen3", latestMessageWhen2);
        editor.putInt("latestMessagePriority3", latestMessagePriority2);
        editor.putString("latestMessageSender3", latestMessageSender2);

        // Save message #2 (1 to 2)
        editor.putString("latestMessageTitle2", latestMessageTitle1);
        editor.putString("latestMessageBody2", latestMessageBody1);
        editor.putString("latestMessageURL2", latestMessageURL1);
        editor.putLong("latestMessageWhen2", latestMessageWhen1);
        editor.putInt("latestMessagePriority2", latestMessagePriority1);
        editor.putString("latestMessageSender2", latestMessageSender1);

        // Save message #1
        editor.putString("latestMessageTitle1", notificationTitle);
        // Example: if slots 1 to 3 hold A, B and C and slot 4 is empty, a new message N leaves N,
        // A, B, C in slots 1 to 4 and a blank slot 5.
        editor.putString("latestMessageBody1", notificationBody);
        editor.putString("latestMessageURL1", notificationURL);
        // getSentTime gives the send time reported by FCM in milliseconds since the epoch, not the
        // time the message arrived on the device.
        editor.putLong("latestMessageWhen1", remoteMessage.getSentTime());
        // The same value the branch above tested, so PRIORITY_NORMAL (2) or PRIORITY_HIGH (1).
        editor.putInt("latestMessagePriority1", remoteMessage.getOriginalPriority());
        editor.putString("latestMessageSender1", notificationSender);

        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so a reader in this process sees the new slots right away.
        editor.apply();

        // Notify MainActivity
        Intent intentM = new Intent("MainActivityIntentData");
        // The intent carries no extras, so a receiver learns only that the history changed and has
        // to read the preferences itself; it is sent after apply, so the new values are already
        // visible in memory.
        broadcaster.sendBroadcast(intentM);

    }

    /**
     * Maps a sender code to a fixed display label by exact string match over five codes; any other
     * value, including an empty string or an unlisted code such as 0203, gets the default label. A
     * null argument would throw in the switch, and sendNotificationFromData avoids that by passing
     * defaultString output, which is never null.
     */
    public String verbalizedSender(String sender) {
        String result = "";

        switch (sender) {
            case "0201":
                result = "Από Example Mapping Co";
                break;
            case "0202":
                result = "Από Example Platform";
                break;
            case "0204":
                result = "Από Πόλη Άλφα";
                break;
            case "0205":
                result = "Από Πόλη Βήτα";
                break;
            case "0206":
                result = "Από Πόλη Γάμμα";
                break;
            default:
                result = "Από Ακαθόριστο";
                break;
        }

        return result;
    }

    /**
     * Reports whether fine location access is currently granted to the app; it does not ask the
     * user for it.
     */
    private boolean checkPermission() {
        int permissionState = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

}
