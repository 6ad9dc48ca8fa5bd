// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: firebase-messaging is not served in a support-library build.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service push messages are delivered to, through onMessageReceived.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {}

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
