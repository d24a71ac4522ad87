/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here
 * (firebase-messaging can't be had from the package registry). A plain Android Service: a
 * subclass overrides onMessageReceived, which is handed each RemoteMessage delivered to it.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    // called for each message that reaches the app
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
