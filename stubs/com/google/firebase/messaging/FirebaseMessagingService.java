/*
 * Stand-in for Firebase Cloud Messaging's service base class. Firebase's servers and Google Play
 * services, which deliver pushes to the app, can't be reached here, so the host (a test or the
 * start, AppStart) delivers a push as an Intent to the service, as the manifest's
 * com.google.firebase.MESSAGING_EVENT filter declares. Its extras are the push's string pairs:
 * an Intent holding RemoteMessage.EXTRA_TOKEN hands that token to onNewToken; any other is a message
 * handed to onMessageReceived (see RemoteMessage for the keys it reads).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null || intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String token = extras.getString(RemoteMessage.EXTRA_TOKEN);
        if (token != null) {
            onNewToken(token);
        } else {
            // Runs on the thread that starts the service, unlike FCM, which calls
            // onMessageReceived on a background thread.
            onMessageReceived(new RemoteMessage(extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
