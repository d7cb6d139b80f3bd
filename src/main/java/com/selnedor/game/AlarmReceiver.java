/*
 * Builds and posts a notification from the extras of the broadcast it receives: title and text
 * strings, an optional sound URI, and a tap action that launches the app's own launch activity.
 * Notifications of the same type share one id, so a new one replaces the last one of its type.
 */
package com.selnedor.game;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the local notification that GameActivityBase.fireNotification scheduled: its title, its
 * text, its sound if it has one, and a tap that opens the game.
 */
public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent open_game = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent content_intent = PendingIntent.getActivity(context, 0, open_game, PendingIntent.FLAG_UPDATE_CURRENT);

        // getIdentifier gives 0 when the app has no drawable of that name, and then the
        // application's own icon is used instead.
        int icon = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(intent.getStringExtra("notification_title"))
                .setContentText(intent.getStringExtra("notification_text"))
                .setAutoCancel(true)
                .setContentIntent(content_intent);

        String sound_path = intent.getStringExtra("notification_sound_path");
        // A missing or empty path leaves the notification without a custom sound.
        if(sound_path != null && !sound_path.isEmpty())
            builder.setSound(Uri.parse(sound_path));

        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the hash of the type string; a missing type becomes the text "null", so all
        // untyped notifications share one id and replace each other.
        manager.notify(String.valueOf(intent.getStringExtra("notification_type")).hashCode(), builder.build());
    }
}
