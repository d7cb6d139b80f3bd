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

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameEngineActivityTest
{
    /** An engine game, as the games built on GameEngineActivity are. */
    public static class EngineGame extends GameEngineActivity
    {
        @Override
        protected void preloadAllMusic()
        {
        }
    }

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
    }

    private static List<NativeEngine.Call> fcmCalls()
    {
        return NativeEngine.calls("nativeTryToProcessFCM");
    }

    @Test
    public void tokenAndMessagesInFrontReachEngine()
    {
        EngineGame game = GameHost.startGame(EngineGame.class).get();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(game);

        broadcasts.sendBroadcast(new Intent("fcm_registration_complete")
                .putExtra("fcm_registration_result", true).putExtra("fcm_registration_token", "token-2"));
        GameHost.await(() -> !NativeEngine.calls("nativeOnTokenRefresh").isEmpty());
        assertEquals(Arrays.asList(true, "token-2"), NativeEngine.calls("nativeOnTokenRefresh").get(0).args);

        broadcasts.sendBroadcast(new Intent("fcm_notification_intent_filter").putExtra("game_id", "42"));
        GameHost.await(() -> !fcmCalls().isEmpty());
        assertEquals("[game_id]", Arrays.toString((String[]) fcmCalls().get(0).args.get(0)));
        assertEquals(true, fcmCalls().get(0).args.get(1));
        assertEquals("42", game.getFCMData("game_id"));
    }

    @Test
    public void launchExtrasAreProcessedOnceAndRetriedWhenSplashHides()
    {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("fcm_registration_token", "stored-token").apply();
        Intent launch = new Intent().putExtra("game_id", "7");
        ActivityController<EngineGame> controller = Robolectric.buildActivity(EngineGame.class, launch).setup();
        EngineGame game = controller.get();
        assertEquals(1, fcmCalls().size());
        assertEquals(false, fcmCalls().get(0).args.get(1));

        // the engine could not process it at once: it is tried again when the splash hides
        GameHost.await(() -> { GameHost.drawFrames(game, 1); return !game.isSplashScreenVisible(); });
        GameHost.await(() -> fcmCalls().size() == 2);
        assertEquals("[game_id]", Arrays.toString((String[]) fcmCalls().get(1).args.get(0)));
        assertEquals(Arrays.asList(true, "stored-token"), NativeEngine.calls("nativeOnTokenRefresh").get(0).args);
        controller.pause().resume();
        assertEquals(2, fcmCalls().size());

        NativeEngine.answer("nativeTryToProcessFCM", true);
        controller.newIntent(new Intent().putExtra("game_id", "8"));
        controller.pause().resume();
        assertEquals(3, fcmCalls().size());
        assertEquals("8", game.getFCMData("game_id"));
    }
}
