/*
 * Walks the app from the launcher intent through the splash screen's permission request and timer
 * into BubblesGameActivity, then draws GL frames until the splash hides. Each step is reported on
 * standard output, and PNG snapshots of the splash and game screens are written. The test makes no
 * assertions; it fails only when an await times out or a step throws, such as a missing view or
 * started activity.
 */
package com.selnedor.bubbles;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selnedor.GameHost;
import com.selnedor.game.GameRenderer;
import com.selnedor.splashscreen.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Stream;

import engine.NativeEngine;
import engine.ShadowAssetSoundPool;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the game as a device would, from the launcher to the hidden splash, and tells
 * what happened. The host's part (permission answer, storage, device id, GL thread, loopers) is
 * GameHost's. Run it with: mvn -B -q test -Dtest=GameStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart
{
    /**
     * Every report line carries the same prefix so it can be picked out of the test output.
     */
    private static void say(String text)
    {
        System.out.println("[start] " + text);
    }

    private static void savePng(Activity activity, String name) throws Exception
    {
        View screen = activity.getWindow().getDecorView();
        // Each side is at least 1 because createBitmap rejects a zero width or height, which a
        // view that was never laid out would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Written under the relative folder "target" of the working directory.
        File file = new File("target", name);
        try(FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        say("saved " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    @Test
    public void start() throws Exception
    {
        GameHost.prepareDevice();
        // The splash keeps static fields across launches in the same process, so they are cleared
        // before this launch.
        GameHost.resetSplash();
        say("application " + RuntimeEnvironment.getApplication().getClass().getName() + " started");

        // Uses the launcher's own intent, so the splash starts as it would from the home screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        SplashScreenActivity splash = GameHost.launch(Robolectric.buildActivity(SplashScreenActivity.class, launch)).get();
        ImageView image = (ImageView) shadowOf(splash).getContentView();
        say("launcher opened " + splash.getClass().getSimpleName() + ", showing the splash layout with drawable "
            + splash.getResources().getResourceEntryName(shadowOf(image.getDrawable()).getCreatedFromResId()));
        // Runs whatever the splash has posted before its screen is captured.
        GameHost.settle();
        savePng(splash, "splash.png");

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Drains any activity already started, so the await below waits for the one that the timer
        // opens.
        shadowOf(splash).getNextStartedActivity();
        say("permissions asked: " + String.join(", ", request.requestedPermissions) + " -> granted");
        // One result per requested permission, both granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        GameHost.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = shadowOf(splash).getNextStartedActivity();
        say("splash timer opened " + started.getComponent().getClassName());

        // The game is built from the intent the splash started, as the system would do.
        BubblesGameActivity game = GameHost.launch(Robolectric.buildActivity(BubblesGameActivity.class, started)).get();
        GameRenderer renderer = new GameRenderer(game, game);
        GLSurfaceView surface = (GLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        Rect frame = surface.getHolder().getSurfaceFrame();
        // The renderer is driven by hand in GL order: the surface is created, then sized to the
        // view's frame, then frames are drawn.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, frame.width(), frame.height());
        say("game activity running on a " + frame.width() + "x" + frame.height() + " GL surface; the GL thread draws frames");
        // Each check draws one frame, so the engine keeps advancing until it hides the splash.
        GameHost.await(() -> { renderer.onDrawFrame(null); return !game.isSplashScreenVisible(); });

        List<String> files = new ArrayList<String>();
        Path data = new File(game.getGameDataPath()).toPath();
        // Files.walk keeps directory handles open, so the stream is closed by try-with-resources.
        try(Stream<Path> walk = Files.walk(data))
        {
            walk.filter(Files::isRegularFile).forEach(path -> files.add(data.relativize(path).toString()));
        }
        say("game data extracted to " + data + ": " + files);
        say(ShadowAssetSoundPool.loaded + " sounds loaded");
        LinkedHashSet<String> calls = new LinkedHashSet<String>();
        for(NativeEngine.Call call : NativeEngine.calls())
            calls.add(call.toString().replaceAll("\\(.{60,}\\)", "(...)"));
        say("native calls: " + calls);
        say("splash hidden: " + !game.isSplashScreenVisible());
        savePng(game, "game.png");
    }
}
