/*
 * Robolectric tests of the push-message path. SHSFCMParser turns a message's JSON data into string
 * values. The messaging service broadcasts a received message locally when the "gec_app_in_front"
 * preference is true, and otherwise posts a notification whose tap intent targets the splash
 * screen. A new token is stored in default preferences and broadcast. The broadcast tests register
 * a local receiver before calling the service, and they call GameHost.settle() before reading what
 * the receiver collected.
 */
package com.selnedor.shared.firebase.messaging;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.selnedor.GameHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test object for each test, so each test gets its own freshly created
     * service.
     */
    private final SHSFirebaseMessagingService service = Robolectric.buildService(SHSFirebaseMessagingService.class).create().get();

    /**
     * Builds a RemoteMessage straight from a Bundle, with the payload under "data" and the
     * notification fields under "gcm.notification." keys. A null title is left out entirely, so a
     * test can see which title the service picks when none is sent.
     */
    private static RemoteMessage message(String data, String title, String body)
    {
        Bundle bundle = new Bundle();
        bundle.putString("from", "sender");
        bundle.putString("data", data);
        if(title != null)
            bundle.putString("gcm.notification.title", title);
        bundle.putString("gcm.notification.body", body);
        return new RemoteMessage(bundle);
    }

    /**
     * Registers a local-broadcast receiver for one action and returns the list it appends to. The
     * list stays empty until a matching broadcast is delivered.
     */
    private List<Intent> listen(String action)
    {
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    @Test
    public void parserReadsFlatJsonAndRefusesMalformed()
    {
        // Numbers in the JSON come back as their text, so "turn":3 reads as "3".
        assertEquals("e2e4", SHSFCMParser.parse("{\"move\":\"e2e4\",\"turn\":3}").get("move"));
        assertEquals("3", SHSFCMParser.parse("{\"move\":\"e2e4\",\"turn\":3}").get("turn"));
        // Truncated JSON and null input both give null rather than throwing.
        assertNull(SHSFCMParser.parse("{\"move\":"));
        assertNull(SHSFCMParser.parse(null));
    }

    @Test
    public void messageInFrontIsBroadcastToTheGame()
    {
        // Marks the app as in front, which sends the message down the broadcast path instead of
        // the notification path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gec_app_in_front", true).apply();
        List<Intent> received = listen("fcm_notification_intent_filter");
        service.onMessageReceived(message("{\"game_id\":\"42\"}", "Your turn", "Play now"));
        // Called before reading received, which is only filled once the broadcast is delivered.
        GameHost.settle();

        assertEquals("42", received.get(0).getStringExtra("game_id"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While the app is in front, no notification is posted.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void messageInBackgroundBecomesNotificationOpeningTheGame()
    {
        // The in-front preference is not set here, so the message becomes a notification. The
        // title is null on purpose.
        service.onMessageReceived(message("{\"game_id\":\"42\"}", null, "Play now"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // With no title in the message, the app name is expected as the notification title.
        assertEquals("Bubble Shootix", shadowOf(notification).getContentTitle().toString());
        assertEquals("Play now", shadowOf(notification).getContentText().toString());
        // The intent saved in the notification's PendingIntent must carry the action, the game id
        // and the splash activity as its target.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("process_your_game_move", tap.getAction());
        assertEquals("42", tap.getStringExtra("game_id"));
        assertEquals("com.selnedor.splashscreen.SplashScreenActivity", tap.getComponent().getClassName());
    }

    @Test
    public void newTokenIsKeptAndBroadcast()
    {
        List<Intent> received = listen("fcm_registration_complete");
        // The token is expected both in default preferences under "fcm_registration_token" and in
        // a "fcm_registration_complete" broadcast whose result extra is true.
        service.onNewToken("token-1");
        GameHost.settle();

        assertEquals("token-1", PreferenceManager.getDefaultSharedPreferences(app).getString("fcm_registration_token", null));
        assertTrue(received.get(0).getBooleanExtra("fcm_registration_result", false));
        assertEquals("token-1", received.get(0).getStringExtra("fcm_registration_token"));
    }
}
