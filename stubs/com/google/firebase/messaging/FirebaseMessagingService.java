// Stand-in for Firebase Messaging's com.google.firebase.messaging.FirebaseMessagingService
// (firebase-messaging, not on Maven Central): the Service the app extends to receive FCM messages
// and new tokens. There is no FCM connection here; whoever plays FCM calls onMessageReceived and
// onNewToken on the created service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
