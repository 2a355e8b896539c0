// Stand-in for Firebase Cloud Messaging's service, which works only with Google's servers and the
// Play services app: plain. A push is delivered by calling onMessageReceived with a RemoteMessage,
// as the messaging host would; nothing arrives from outside.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
