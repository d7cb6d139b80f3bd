/*
 * Receives Firebase Cloud Messaging messages and registration tokens for the game. The "data"
 * entry of an incoming message is parsed into key/value pairs. When the GEC_APP_IN_FRONT
 * preference is true, the pairs go to the running game as a local broadcast. Otherwise a system
 * notification is posted, and tapping it reopens the app's launch activity with the same pairs as
 * extras. New tokens are saved to the default shared preferences and announced by local broadcast.
 */
package com.selnedor.shared.firebase.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selnedor.shared.R;

import java.util.Map;
import java.util.Random;

import static com.selnedor.shared.GameEngineConstants.GEC_APP_IN_FRONT;

public class SHSFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "SHSFirebaseMsgSrvc";

    /*
     * Notification id
     */
    private static final int PENDING_MESSAGE_PROCESSING_CODE = 101;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        String json_data = remoteMessage.getData().get("data");
        // The parser's result may be null, and both the log line and putExtraData allow for that.
        Map<String,String> extra_data = SHSFCMParser.parse(json_data);


        RemoteMessage.Notification noti = remoteMessage.getNotification();
        String log_msg = "onMessageReceived: ";

        log_msg +=
                (extra_data != null) ? extra_data.toString() : "no extra data";

        log_msg +=
                (noti != null) ? " [notification]: " + noti.toString() : "no notification content";

        Log.d(TAG, log_msg);

        // The flag defaults to false, so while it has never been written every message becomes a
        // system notification.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(GEC_APP_IN_FRONT, false)) {
            // Only receivers registered with LocalBroadcastManager for this action in the same
            // process get these extras.
            Intent fcm_notification_intent = new Intent("fcm_notification_intent_filter");
            putExtraData(fcm_notification_intent, extra_data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(fcm_notification_intent);
        }
        else
        {
            // Send Android notification
            sendNotification(remoteMessage);
        }
    }

    /**
     * Keeps a new registration token for the game and tells a running game about it.
     */
    @Override
    public void onNewToken(String token) {
        // apply() writes asynchronously, so the broadcast below carries the token itself and
        // listeners need not read it back.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("fcm_registration_token", token).apply();

        // The result extra is always true here, because this callback only runs with a token in
        // hand.
        Intent registration_complete = new Intent("fcm_registration_complete");
        registration_complete.putExtra("fcm_registration_result", true);
        registration_complete.putExtra("fcm_registration_token", token);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registration_complete);
    }

    /**
     * Copies every pair as a string extra, and does nothing for a null intent or a null or empty
     * map.
     */
    private void putExtraData(Intent intent, Map<String, String> extra_data) {
        if ( ( intent != null) && (extra_data != null) && (!extra_data.isEmpty())) {
            // add all key value pairs from the extra data to the intent
            for (Map.Entry<String, String> e : extra_data.entrySet()) {
                intent.putExtra(e.getKey(), e.getValue());
            }
        }

    }

    private void sendNotification(RemoteMessage message)
    {
        if(message == null)
        {
            Log.e(TAG, "SendNotification: Message parameter is null!");
        }
        else
        {
            // Uses the launch intent of this app's own package. SINGLE_TOP lets an instance
            // already on top receive it through onNewIntent instead of starting a new copy.
            Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            notificationIntent.setAction("process_your_game_move");
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Parsed again here because only the RemoteMessage is passed in.
            String json_data = message.getData().get("data");
            Map<String,String> extra_data = SHSFCMParser.parse(json_data);
            putExtraData(notificationIntent, extra_data);

            // A random request code makes PendingIntents from separate messages distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras held by an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt(),
                    notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            /*
             * Build notification based on FCM message
             */
            RemoteMessage.Notification notif_data = message.getNotification();
            // A notification payload takes precedence. Data-only messages fall back to the
            // custom_notification.title and custom_notification.body keys, which may be absent and
            // give null text.
            String notification_title = (notif_data != null) ? notif_data.getTitle() :  message.getData().get("custom_notification.title");
            String notification_message = (notif_data != null) ? notif_data.getBody() : message.getData().get("custom_notification.body");
            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentTitle(notification_title)
                    .setContentText(notification_message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);


            /*
             * Use the app's notification_icon drawable as small icon if the resource is found
             */
            int NOTIFICATION_ICON_ID = getResources().getIdentifier("notification_icon", "drawable", getPackageName());
            // getIdentifier returns 0 when the app has no such drawable, which leaves the
            // library's own icon set above.
            if(NOTIFICATION_ICON_ID != 0)
            {
                notificationBuilder.setSmallIcon(NOTIFICATION_ICON_ID);
            }

            /*
             * Use the app name as notification title if the resource is found
             */
            int GAME_TITLE_ID = getResources().getIdentifier("app_name", "string", getPackageName());
            // When the app defines app_name, that name replaces the title taken from the message.
            if(GAME_TITLE_ID != 0)
            {
                notificationBuilder.setContentTitle(getString(GAME_TITLE_ID));
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(PENDING_MESSAGE_PROCESSING_CODE, notificationBuilder.build());
        }

    }
}
