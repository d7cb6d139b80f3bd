// Stand-in for Firebase Cloud Messaging's service (the served versions clash with the ads
// library's basement); see README. No push server is reached: the messages and tokens are the
// ones a caller hands to onMessageReceived and onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service
{
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
