/*
 * Drives the base game activity through the bubble game: start-up and data install, the splash and
 * frame loop, input, sensors, the lifecycle and device queries. NativeEngine records every call
 * the activity makes into the engine and can be told in advance what to answer. Tests therefore
 * set answers before starting the game, then read recorded arguments with lastCall or wait for
 * them with awaitCall. Many engine calls arrive asynchronously, which is why checks poll instead
 * of reading at once.
 */
package com.selnedor.game.shared;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;
import com.selnedor.game.ChoreographerThread;
import com.selnedor.game.GameDataManager;
import com.selnedor.game.GameRenderer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameActivityBaseTest
{
    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
    }

    /**
     * Returns the arguments of the most recent call to the method, and fails with the method's
     * name if it was never called.
     */
    private static List<Object> lastCall(String method)
    {
        List<NativeEngine.Call> calls = NativeEngine.calls(method);
        assertFalse(method + " not called", calls.isEmpty());
        return calls.get(calls.size() - 1).args;
    }

    /**
     * Polls through GameHost until at least one call to the method has been recorded.
     */
    private static void awaitCall(String method)
    {
        GameHost.await(() -> !NativeEngine.calls(method).isEmpty());
    }

    @Test
    public void startInitsEngineAndInstallsGameData() throws Exception
    {
        BubblesGameActivity game = GameHost.startGame(BubblesGameActivity.class).get();

        // Arguments arrive in this order: asset manager, installed data path, files directory,
        // language code, a string holding the package name, then the number checked as given.
        List<Object> init = lastCall("nativeInit");
        assertEquals(game.getAssets(), init.get(0));
        assertEquals(game.getGameDataPath(), init.get(1));
        assertEquals(game.getFilesDir().getPath(), init.get(2));
        assertEquals("en", init.get(3));
        assertTrue(((String) init.get(4)).contains(game.getPackageName()));
        assertEquals(470, init.get(5));

        // The unpacked level file, plus a ".ready" marker holding the version code "20261" and a
        // full progress bar, show that the install ran to the end.
        File data = new File(game.getGameDataPath());
        assertTrue(new File(data, "game_data/bubbles/levels/level_001.txt").isFile());
        assertEquals("20261", new String(Files.readAllBytes(new File(data, ".ready").toPath())));
        assertEquals(100, ((GameActivityBase) game).m_progressBar.getProgress());

        ViewGroup content = game.findViewById(android.R.id.content);
        // Under the content view, the ad banner sits at index 2 and the web view at index 3, and
        // both start hidden.
        View banner = content.getChildAt(2);
        assertTrue(banner instanceof AdView);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(game.m_webView, content.getChildAt(3));
        assertEquals(View.GONE, game.m_webView.getVisibility());
        // GameActivity made the bubble game's leaderboard map when it was created
        assertEquals(1, game.m_leaderboard_ids.size());
    }

    @Test
    public void installedDataIsKeptUntilVersionChanges() throws Exception
    {
        ActivityController<BubblesGameActivity> first = GameHost.startGame(BubblesGameActivity.class);
        File level = new File(first.get().getGameDataPath(), "game_data/bubbles/levels/level_001.txt");
        first.pause().stop().destroy();
        // The file is deleted after a complete install; restarting with the same version leaves it
        // missing, because a matching marker skips the copy.
        assertTrue(level.delete());

        GameHost.startGame(BubblesGameActivity.class).pause().stop().destroy();
        assertFalse(level.exists());

        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Bumping the version code to 20262 no longer matches the marker, so the next start copies
        // the data again and the level file returns.
        info.versionCode = 20262;
        ActivityController<BubblesGameActivity> second = GameHost.startGame(BubblesGameActivity.class);
        assertTrue(level.isFile());
        second.pause().stop().destroy();

        // an empty marker, as a failed write leaves it, reads as no data installed
        File marker = new File(second.get().getGameDataPath(), ".ready");
        Files.write(marker.toPath(), new byte[0]);
        assertTrue(level.delete());
        GameHost.startGame(BubblesGameActivity.class);
        assertTrue(level.isFile());
        assertEquals("20262", new String(Files.readAllBytes(marker.toPath())));

        // an archive that cannot be opened is not marked as installed, so the next check copies again
        GameDataManager manager = new GameDataManager(() -> {}, "1", app.getAssets());
        File target = new File(app.getCacheDir(), "data");
        // The copy reports true even for an archive absent from the assets, yet
        // assetsAlreadyCopied stays false afterwards.
        assertTrue(manager.copyAssetsToInternalStorage(target.getPath(), "packed_data/no_such_data.zip"));
        assertFalse(manager.assetsAlreadyCopied(target.getPath()));
    }

    @Test
    public void notEnoughSpaceShowsDialogWhoseQuitFinishes()
    {
        // Both storage roots report zero free blocks while the engine says the unpacked data needs
        // 5 × 1024 × 1024 bytes, so start-up shows the space dialog, which quotes the need as 5
        // MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 0, 0);
        NativeEngine.answer("nativeGetAssetsUnpackedSize", 5 * 1024 * 1024);
        BubblesGameActivity game = Robolectric.buildActivity(BubblesGameActivity.class).setup().get();

        GameHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NOT ENOUGH SPACE", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Required:  \t5 MB"));
        // The positive button quits; after settling, the activity is finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.settle();
        assertTrue(game.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void framesInitEngineThenHideSplash()
    {
        // An engine that reports itself free lets drawn frames hide the splash.
        NativeEngine.answer("nativeIsFree", true);
        BubblesGameActivity game = GameHost.startGame(BubblesGameActivity.class).get();
        // the surface was fixed at 1080x1920 times 720/1080, and is scaled once more
        awaitCall("nativeInitGL");
        // In numbers: 1080 × 720/1080 = 720 and 1920 × 720/1080 = 1280; the engine then gets two
        // thirds of each, 480 and 853 (from 853.33, truncated).
        assertEquals(Arrays.asList(480, 853), lastCall("nativeInitGL"));
        assertTrue(game.isSplashScreenVisible());
        // The banner height is scaled by the same 720/1080 factor and truncated to an int.
        assertEquals((int) (AdSize.SMART_BANNER.getHeightInPixels(game) * 720f / 1080f), game.getAdMobBannerSize().y);

        // Each drawn frame calls nativeDrawFrame once, and the splash is gone once the engine has
        // been asked whether it is free.
        GameHost.drawFrames(game, 3);
        awaitCall("nativeIsFree");
        assertFalse(game.isSplashScreenVisible());
        assertEquals(3, NativeEngine.calls("nativeDrawFrame").size());

        // Out of front, a drawn frame leads to nativeYield.
        GameActivityBase.appInFront = false;
        GameHost.drawFrames(game, 1);
        awaitCall("nativeYield");
    }

    @Test
    public void choreographerRequestsFramesUntilPaused()
    {
        final int[] requests = {0};
        // Counts requestRender calls instead of rendering, so the choreographer's frame requests
        // can be measured.
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication())
        {
            @Override
            public void requestRender()
            {
                requests[0]++;
            }
        };
        view.setRenderer(new GameRenderer(null, () -> true));
        ChoreographerThread thread = new ChoreographerThread(view);
        thread.start();
        // Creating the thread switched the view to render-when-dirty, so frames come only from its
        // requests.
        assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, view.getRenderMode());
        GameHost.await(() -> requests[0] > 2);

        thread.pauseRendering();
        // The first settle lets any request already in flight land before the count is sampled;
        // the second shows the count no longer moves while paused.
        GameHost.settle();
        int paused_at = requests[0];
        GameHost.settle();
        assertEquals(paused_at, requests[0]);

        thread.resumeRendering();
        GameHost.await(() -> requests[0] > paused_at);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void touchReachesEngineScaledOnlyWhenReady()
    {
        BubblesGameActivity game = Robolectric.buildActivity(BubblesGameActivity.class).setup().get();
        // A touch before the engine is ready is consumed (true) but not forwarded.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 600f, 0);
        assertTrue(game.onTouchEvent(touch));
        assertTrue(NativeEngine.calls("nativeSendEvent").isEmpty());

        // Each poll draws a frame, so start-up can progress until isReady turns true.
        GameHost.await(() -> { GameHost.drawFrames(game, 1); return game.isReady(); });
        game.onTouchEvent(touch);
        // The point (300, 600) reaches the engine as (200, 400), scaled by the same two thirds as
        // the surface.
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN, 0, 200f, 400f), lastCall("nativeSendEvent"));
    }

    @Test
    public void keysGoToMenusOrCloseWebView()
    {
        BubblesGameActivity game = GameHost.startGame(BubblesGameActivity.class).get();
        game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(1, NativeEngine.calls("nativeContextMenu").size());

        // When the engine reports the back press as handled, the key is consumed and no context
        // menu opens; when it does not, back opens the menu, bringing the count to 2.
        NativeEngine.answer("nativeMenuBack", true);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, NativeEngine.calls("nativeContextMenu").size());

        NativeEngine.answer("nativeMenuBack", false);
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(2, NativeEngine.calls("nativeContextMenu").size());

        // With the web view showing, back just hides it and never asks the engine, so
        // nativeMenuBack stays at 2 calls.
        game.m_webView.setVisibility(View.VISIBLE);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, game.m_webView.getVisibility());
        assertEquals(2, NativeEngine.calls("nativeMenuBack").size());
    }

    @Test
    public void accelerometerAxesFollowDisplayRotation()
    {
        BubblesGameActivity game = GameHost.startGame(BubblesGameActivity.class).get();
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        // Device values (1, 2, 3) per rotation: 0 keeps them, 90 swaps x and y, 180 negates x, and
        // 270 swaps them and negates the new y, giving (2, -1, 3).
        float[][] expected = {{1f, 2f, 3f}, {2f, 1f, 3f}, {-1f, 2f, 3f}, {2f, -1f, 3f}};
        for(int i = 0; i < rotations.length; i++)
        {
            shadowOf(game.getWindowManager().getDefaultDisplay()).setRotation(rotations[i]);
            game.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1f, 2f, 3f}).build());
            assertEquals(Arrays.asList(expected[i][0], expected[i][1], expected[i][2]), lastCall("nativeAccelerated"));
        }
    }

    @Test
    public void lifecycleReachesEngineAndScreenOffStopsMusic()
    {
        // Registering "daily" as a notification type lets the requested notification become an
        // alarm on pause, which resume then cancels.
        NativeEngine.answer("nativeGetRegisteredNotificationTypes", new String[] {"daily"});
        ActivityController<BubblesGameActivity> controller = GameHost.startGame(BubblesGameActivity.class);
        BubblesGameActivity game = controller.get();
        AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);

        game.fireNotification("Come back!", "daily", 60);
        controller.pause();
        awaitCall("nativePause");
        // Pausing passes true to the engine, and one alarm is scheduled.
        assertEquals(Arrays.asList(true), lastCall("nativePause"));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        controller.resume();
        awaitCall("nativeResume");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        game.playBackgroundMusic("/game_data/bubbles/music/theme.wav", 1f, true);
        GameHost.await(game::isMusicActuallyPlaying);
        // A screen-off broadcast stops the music, and the next drawn frame yields.
        game.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        GameHost.await(() -> !game.isMusicActuallyPlaying());
        GameHost.drawFrames(game, 1);
        awaitCall("nativeYield");

        // Stop reaches the engine, and destroy calls nativeOnGameActivityDestroy exactly once.
        controller.pause().stop();
        awaitCall("nativeStop");
        controller.destroy();
        assertEquals(1, NativeEngine.calls("nativeOnGameActivityDestroy").size());
    }

    @Test
    public void deviceFactsForEngine()
    {
        BubblesGameActivity game = Robolectric.buildActivity(BubblesGameActivity.class).setup().get();
        // getDeviceInfo answers by index: 0 device, 1 model, 2 an id prefixed "android_", 3
        // release and 4 the SDK level as a string.
        assertEquals(Build.DEVICE, game.getDeviceInfo(0));
        assertEquals(Build.MODEL, game.getDeviceInfo(1));
        assertEquals("android_0123456789abcdef", game.getDeviceInfo(2));
        assertEquals(Build.VERSION.RELEASE, game.getDeviceInfo(3));
        assertEquals("35", game.getDeviceInfo(4));
        assertEquals(2.0f, game.getDisplaySizeInches().x, 0.01f);
        assertEquals(game.getCacheDir().getAbsolutePath(), game.getTmpDir());
        assertTrue(game.isInternetAvailable());

        // With the secure Android id cleared, getAndroidID returns null.
        android.provider.Settings.Secure.putString(game.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, null);
        assertNull(game.getAndroidID());
    }
}
