/*
 * Checks how the game activity handles pages, links, videos, its house banner, scheduled
 * notifications and support mail. Results are observed through Robolectric shadows: the web view's
 * last loaded URL or data, the next activity started, toasts, alarms and posted notifications.
 * nextStarted settles pending main-thread work before reading, because several of these actions
 * are posted rather than run at once.
 */
package com.selnedor.game.shared;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebAndNotificationsTest
{
    private BubblesGameActivity game;

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
        game = GameHost.startGame(BubblesGameActivity.class).get();
    }

    /**
     * Returns null when nothing was started.
     */
    private Intent nextStarted()
    {
        GameHost.settle();
        return shadowOf(game).getNextStartedActivity();
    }

    @Test
    public void pagesOpenInWebViewAndMailOrStoreLinksLeaveIt()
    {
        WebView web = game.m_webView;
        // A local path is shown in the web view, loaded with the file scheme prefixed.
        game.openHTMLFile("/sdcard/help/index.html", true);
        GameHost.settle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals("file:///sdcard/help/index.html", shadowOf(web).getLastLoadedUrl());

        // A mail link leaves the view: a chooser wraps an ACTION_SENDTO intent that carries the
        // whole link unchanged.
        game.openHTMLFile("mailto:help@example.com?subject=Bubbles&body=Hello", false);
        Intent chooser = nextStarted();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@example.com?subject=Bubbles&body=Hello", mail.getData().toString());

        // a store link in a page goes through openHTMLFile; another link stays in the view
        game.m_webViewClient.shouldOverrideUrlLoading(web, "market://details?id=com.example");
        assertEquals(Uri.parse("market://details?id=com.example"), nextStarted().getData());
        // Any other web link loads in the same view.
        game.m_webViewClient.shouldOverrideUrlLoading(web, "https://example.com/more");
        assertEquals("https://example.com/more", shadowOf(web).getLastLoadedUrl());

        // HTML strings use the writable path as their base, so relative references resolve against
        // that folder.
        game.loadInsideWebView("<p>news</p>");
        GameHost.settle();
        assertEquals("<p>news</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
        assertEquals("file:///" + game.getWritablePath(), shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);

        // Hiding takes effect without settling.
        game.exitWebView();
        assertEquals(View.GONE, web.getVisibility());

        // A video opens outside the game as an intent typed video/mp4.
        game.playVideo("https://example.com/intro.mp4");
        assertEquals("video/mp4", nextStarted().getType());
    }

    @Test
    public void externalPageWithoutNetworkShowsToast()
    {
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, an external page is not opened; a toast shows and the view stays
        // hidden.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        game.openHTMLFile("https://example.com/news", false);
        GameHost.settle();
        assertEquals("No Internet connection...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, game.m_webView.getVisibility());
    }

    @Test
    public void houseBannerShowsForSevenSeconds()
    {
        NativeEngine.answer("nativeIsFree", true);
        // The banner is loaded from the installed data path and hides after 7 seconds of
        // main-looper time.
        game.showSpookyFullscreenBanner("game_data/banners/house_banner.html");
        GameHost.settle();
        assertEquals(View.VISIBLE, game.m_webView.getVisibility());
        assertEquals("file://" + game.getGameDataPath() + "/game_data/banners/house_banner.html", shadowOf(game.m_webView).getLastLoadedUrl());

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        GameHost.settle();
        assertEquals(View.GONE, game.m_webView.getVisibility());
    }

    @Test
    public void firedNotificationIsPostedWhenAlarmGoesOff() throws Exception
    {
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
        game.fireNotification("Your bubbles miss you", "daily", 3600);
        // Sending the alarm's pending intent plays the part of the alarm going off.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        GameHost.settle();

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification carries the app name as its title and the message as its text, and
        // tapping it opens the package's launch activity.
        assertEquals("Bubble Shootix", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your bubbles miss you", shadowOf(notification).getContentText().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(game.getPackageManager().getLaunchIntentForPackage(game.getPackageName()).getComponent(), tap.getComponent());
    }

    @Test
    public void emailMovesAttachmentsOutOfWritablePath() throws Exception
    {
        File log = new File(game.getWritablePath(), "logs/game.log");
        log.getParentFile().mkdirs();
        assertTrue(log.createNewFile());
        // An attachment inside the writable path is moved to the same relative path under the game
        // data path, and the mail carries a file URI of the moved copy.
        game.m_emailer.send(new String[] {"support@example.com"}, "Bug", "It crashed", new String[] {log.getPath()});

        File moved = new File(game.getGameDataPath(), "logs/game.log");
        assertFalse(log.exists());
        assertTrue(moved.exists());
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("file://" + moved.getPath()), streams.get(0));

        // With no recipients and no attachments, no intent is started.
        game.m_emailer.send(new String[0], "Bug", "no one", new String[0]);
        assertNull(nextStarted());
    }
}
