package com.selnedor;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.selnedor.game.GameRenderer;
import com.selnedor.game.shared.GameActivityBase;
import com.selnedor.splashscreen.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import engine.NativeEngine;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a device that runs the game: free storage on a mounted SD card, a device id,
 * media that plays, the GL thread's frame callbacks and the main looper.
 */
public final class GameHost
{
    public static void prepareDevice()
    {
        NativeEngine.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 500000, 500000);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        NativeEngine.answer("nativeGetAssetsFileNumber", 3);
    }

    /** Forgets the splash's target, which it keeps across launches of the process. */
    public static void resetSplash() throws Exception
    {
        for(String name : new String[] {"s_class_to_start", "s_timerThread"})
        {
            Field field = SplashScreenActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** The activity created, started and resumed, its data installed and its first frame drawn. */
    public static <T extends GameActivityBase> ActivityController<T> startGame(Class<T> activity_class)
    {
        ActivityController<T> controller = launch(Robolectric.buildActivity(activity_class));
        final T activity = controller.get();
        final GameRenderer renderer = new GameRenderer(activity, activity);
        final int inits = NativeEngine.calls("nativeInitGL").size();
        await(() -> {
            if(NativeEngine.calls("nativeInitGL").size() == inits)
                renderer.onDrawFrame(null);
            return activity.isReady();
        });
        return controller;
    }

    /** Created, started and resumed, in the orientation its manifest asks for, as a device does. */
    public static <T extends Activity> ActivityController<T> launch(ActivityController<T> controller)
    {
        controller.create();
        try
        {
            T activity = controller.get();
            activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // not in the manifest: no orientation asked for
        }
        return controller.start().postCreate(null).resume().visible();
    }

    /** Draws frames as the GL thread would, then runs what they posted to the UI thread. */
    public static void drawFrames(GameActivityBase activity, int count)
    {
        GameRenderer renderer = new GameRenderer(activity, activity);
        for(int i = 0; i < count; i++)
        {
            renderer.onDrawFrame(null);
            settle();
        }
    }

    /** Lets the background threads run, then runs the UI thread's queue. */
    public static void settle()
    {
        try
        {
            Thread.sleep(50);
        }
        catch(InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits, running the UI thread, until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition)
    {
        // counted in steps: the clock of this instrumented code is the emulated one
        int steps = 200;
        try
        {
            while(!condition.call())
            {
                if(--steps == 0)
                    throw new AssertionError("condition not met in 10 s; engine calls: " + NativeEngine.calls());
                settle();
            }
        }
        catch(AssertionError e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
