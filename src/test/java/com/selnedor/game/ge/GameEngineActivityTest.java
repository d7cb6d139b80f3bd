/*
 * Checks how GameEngineActivity passes push registration results and message data to the engine,
 * including messages that arrive while the GL thread is busy. A minimal subclass is launched as
 * the game. holdGlThread parks a task on the GL thread so that intents can be made to arrive
 * between the engine's steps, and latches release it. Engine behaviour is read from the calls
 * NativeEngine records and steered through the answers it is given.
 */
package com.selnedor.game.ge;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.selnedor.GameHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameEngineActivityTest
{
    /** An engine game, as the games built on GameEngineActivity are. */
    public static class EngineGame extends GameEngineActivity
    {
        /**
         * Left empty, so launching the game loads no music.
         */
        @Override
        protected void preloadAllMusic()
        {
        }
    }

    @Before
    public void setUp()
    {
        // Each test launches the game itself, in its own way, after this common device setup.
        GameHost.prepareDevice();
    }

    private static List<NativeEngine.Call> fcmCalls()
    {
        return NativeEngine.calls("nativeTryToProcessFCM");
    }

    /** Queues a task that counts down reached, then keeps the GL thread until release. */
    private static void holdGlThread(EngineGame game, CountDownLatch reached, CountDownLatch release)
    {
        // The task runs on the GL thread; anything queued after it waits until release counts down
        // or ten seconds pass.
        game.runOnGlSurface(() -> {
            reached.countDown();
            try
            {
                release.await(10, TimeUnit.SECONDS);
            }
            catch(InterruptedException e)
            {
                // Restores the interrupt flag that await cleared, so the GL thread can still see
                // it.
                Thread.currentThread().interrupt();
            }
        });
    }

    @Test
    public void tokenAndMessagesInFrontReachEngine()
    {
        EngineGame game = GameHost.startGame(EngineGame.class).get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(game);

        // The registration result arrives as a local broadcast, and the engine receives the
        // success flag and the token.
        broadcasts.sendBroadcast(new Intent("fcm_registration_complete")
                .putExtra("fcm_registration_result", true).putExtra("fcm_registration_token", "token-2"));
        GameHost.await(() -> !NativeEngine.calls("nativeOnTokenRefresh").isEmpty());
        assertEquals(Arrays.asList(true, "token-2"), NativeEngine.calls("nativeOnTokenRefresh").get(0).args);

        broadcasts.sendBroadcast(new Intent("fcm_notification_intent_filter").putExtra("game_id", "42"));
        GameHost.await(() -> !fcmCalls().isEmpty());
        // The engine receives the extra keys, here only game_id, with true as the second argument,
        // and the value stays readable through getFCMData.
        assertEquals("[game_id]", Arrays.toString((String[]) fcmCalls().get(0).args.get(0)));
        assertEquals(true, fcmCalls().get(0).args.get(1));
        assertEquals("42", game.getFCMData("game_id"));

        // a message without extras arriving before the engine took the last one leaves it whole
        CountDownLatch release = new CountDownLatch(1);
        // While the GL thread is held, both broadcasts are handled before the engine runs the
        // first of them.
        holdGlThread(game, new CountDownLatch(1), release);
        broadcasts.sendBroadcast(new Intent("fcm_notification_intent_filter").putExtra("game_id", "43"));
        broadcasts.sendBroadcast(new Intent("fcm_notification_intent_filter"));
        GameHost.settle();
        release.countDown();
        // Still exactly two calls, and the second carries game_id's key, not an empty set.
        GameHost.await(() -> fcmCalls().size() == 2);
        assertEquals("[game_id]", Arrays.toString((String[]) fcmCalls().get(1).args.get(0)));
    }

    @Test
    public void launchExtrasAreProcessedOnceAndRetriedWhenSplashHides() throws Exception
    {
        // This stored token reaches the engine later, once the engine is ready.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("fcm_registration_token", "stored-token").apply();
        Intent launch = new Intent().putExtra("game_id", "7");
        // setup runs the whole launch at once; the launch extras produce one FCM call straight
        // away, with false as its second argument.
        ActivityController<EngineGame> controller = Robolectric.buildActivity(EngineGame.class, launch).setup();
        EngineGame game = controller.get();
        assertEquals(1, fcmCalls().size());
        assertEquals(false, fcmCalls().get(0).args.get(1));

        // the engine could not process it at once: it is tried again when the splash hides, even
        // if an intent without extras comes between the check and the retry on the GL thread
        CountDownLatch first_release = new CountDownLatch(1), retry_queued = new CountDownLatch(1), release = new CountDownLatch(1);
        // Draws until the engine is ready, then parks the GL thread so that the splash check and
        // its retry queue up behind it.
        GameHost.await(() -> { GameHost.drawFrames(game, 1); return game.isReady(); });
        holdGlThread(game, new CountDownLatch(1), first_release);
        GameHost.await(() -> { GameHost.drawFrames(game, 1); return !game.isSplashScreenVisible(); });
        // retry_queued counts down only when this task runs, which happens after the first hold is
        // released.
        holdGlThread(game, retry_queued, release);
        first_release.countDown();
        retry_queued.await(10, TimeUnit.SECONDS);
        controller.newIntent(new Intent());
        release.countDown();
        GameHost.await(() -> fcmCalls().size() == 2);
        assertEquals("[game_id]", Arrays.toString((String[]) fcmCalls().get(1).args.get(0)));
        assertEquals(Arrays.asList(true, "stored-token"), NativeEngine.calls("nativeOnTokenRefresh").get(0).args);
        // Pausing and resuming does not process the launch extras again.
        controller.pause().resume();
        assertEquals(2, fcmCalls().size());

        // From here the engine reports success, so a new intent's data is processed on resume and
        // replaces the stored value.
        NativeEngine.answer("nativeTryToProcessFCM", true);
        controller.newIntent(new Intent().putExtra("game_id", "8"));
        controller.pause().resume();
        assertEquals(3, fcmCalls().size());
        assertEquals("8", game.getFCMData("game_id"));
    }
}
