/*
 * Robolectric tests of the launch path. The splash shows its portrait image and asks for storage
 * permission. Only after the answer does it start a countdown that opens the bubbles game, passing
 * on the launch intent's extras and the reorder-to-front flag. A splash without its manifest
 * meta-data finishes without starting anything, and pausing during the countdown keeps the game
 * from opening. The timing tests use real sleeps and GameHost.await, so they depend on wall-clock
 * time.
 */
package com.selnedor.splashscreen;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ImageView;

import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;
import com.selnedor.game.GameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        GameHost.resetSplash();
    }

    /** Answers the permission dialog, whose own intent is dropped. */
    private static void answerPermissions(SplashScreenActivity splash)
    {
        shadowOf(splash).getNextStartedActivity();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // Replies through the activity's own callback with the request's code and permissions, all
        // granted.
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void launcherShowsSplashThenOpensGameWithLaunchExtras() throws Exception
    {
        // Uses the package's real launcher intent, so the splash starts as from the home screen.
        // The added extra must reach the game unchanged.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.putExtra("from_notification", "daily_bonus");
        // setup() takes the activity through create, start and resume, so the image and the
        // permission request exist before the checks.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();

        ImageView image = (ImageView) shadowOf(splash).getContentView();
        assertEquals(R.drawable.splash_portrait, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(splash.getString(R.string.splash_screen_img_desc), image.getContentDescription());

        // the permission is asked first; the timer starts with the answer
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Waits 2.3 s before answering. The null check after the answer shows nothing was started
        // during that wait, so the countdown did not begin at creation.
        Thread.sleep(2300);
        answerPermissions(splash);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        // Polls until the splash has started an activity, since the countdown runs on its own
        // after the answer.
        GameHost.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(BubblesGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("daily_bonus", started.getStringExtra("from_notification"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /** Not in the manifest, so it has no meta-data. */
    public static class NoMetaDataSplash extends SplashScreenActivity {}

    @Test
    public void splashWithoutMetaDataFinishes()
    {
        // create() alone is enough here: the splash is expected to finish during onCreate when it
        // finds no meta-data.
        SplashScreenActivity splash = Robolectric.buildActivity(NoMetaDataSplash.class).create().get();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void leavingDuringCountdownOpensNothing() throws Exception
    {
        ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        answerPermissions(controller.get());
        // Pauses right after the permission answer, before the countdown can end.
        controller.pause();

        // After 2.5 s and a settle, the splash is finishing and has started nothing, so the pause
        // stopped the game from opening.
        Thread.sleep(2500);
        GameHost.settle();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void applicationPointsGameAtItsResources()
    {
        // GameActivity's static ids must resolve to this app's name and data path strings, and its
        // drawable and help url ids must equal the bubbles module's R values.
        assertEquals("Bubble Shootix", app.getString(GameActivity.R_APP_NAME));
        assertEquals("packed_data", app.getString(GameActivity.R_APP_DATA_PATH));
        assertEquals(com.selnedor.bubbles.R.drawable.default_2x, GameActivity.R_DEFAULT_2X);
        assertEquals(com.selnedor.bubbles.R.string.app_help_url, GameActivity.R_APP_HELP_URL);
    }
}
