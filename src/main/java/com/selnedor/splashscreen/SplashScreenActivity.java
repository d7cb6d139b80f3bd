/*
 * Shows a splash layout for a set time, then starts another activity named in this activity's
 * manifest meta-data and forwards its intent extras. The first onCreate reads the target class,
 * layout choice and show time, caches the class in a static field and starts a timer thread. Later
 * creations and new intents go straight to the cached target. On API 23 and up the timer starts
 * only once WRITE_EXTERNAL_STORAGE is found granted or the permission request returns. Pausing
 * while the timer still sleeps interrupts it, which clears the cached class, and finishes the
 * splash.
 */
package com.selnedor.splashscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/*
 * Portrait layout is default.
 * The splash_screen.orientation meta-data selects the watch or landscape layout.
 */

public class SplashScreenActivity extends Activity {

	private static final String TAG = "SplashScreen";

	public static final String activity_class_key = "splash_screen.activity_to_start";
	public static final String orientation_key = "splash_screen.orientation";
	public static final String time_to_show_key = "splash_screen.show_time_ms";

	/**
	 * Static, so the resolved target outlives this activity instance. Null means the meta-data has
	 * not been read yet or the last timer was interrupted.
	 */
	private static Class<?> s_class_to_start = null;
	private static Thread s_timerThread = null;
    private static int s_layout_res_id = R.layout.splash_portrait; // portrait shall be default

	private void startTargetActivity(Class<?> activity_class, Bundle extras)
	{
		Log.d(TAG, "startTargetActivity("+activity_class.toString()+", "+((extras!=null) ? extras.toString():"null")+")");
		Intent intent = new Intent(this, activity_class);
        // REORDER_TO_FRONT brings an existing instance of the target forward instead of stacking a
        // new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Puts any information passed in Bundle extras into this Intent.
		// Items will overwrite any existing items that have the same key.
		if(extras!=null)
		{
			intent.putExtras(extras);
		}

		startActivity(intent);

		overridePendingTransition(R.anim.splash_enter_animation, R.anim.splash_exit_animation);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the extras of the intent that started this activity
		final Bundle extras = getIntent().getExtras();

		if(null != s_class_to_start)
		{
			// With a cached target no layout or timer is set up, and the extras go straight on.
			startTargetActivity(s_class_to_start, extras);
		}
		else
		{
			try {
				// A missing meta-data bundle or target key surfaces as a NullPointerException,
				// from getString or from Class.forName(null), and the catch below handles it.
				ActivityInfo ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				Bundle metaBundle = ai.metaData;
				String activity_classname = metaBundle.getString(activity_class_key);
				final Class<?> activity_class = Class.forName(activity_classname);
				s_class_to_start = activity_class;

                if(null!=activity_class)
                {
                    String device_str = metaBundle.getString(orientation_key); // portrait is default
                    // Reset because the static field may still hold an earlier launch's choice.
                    // Any value other than watch or landscape, in any letter case, keeps portrait.
                    s_layout_res_id = R.layout.splash_portrait;

                    if(null != device_str)
                    {
                        if(0 == device_str.compareToIgnoreCase("watch"))
                        {
                            s_layout_res_id = R.layout.splash_watch;
                        }
                        else if(0 == device_str.compareToIgnoreCase("landscape"))
                        {
                            s_layout_res_id = R.layout.splash_landscape;
                        }
                    }
                	// When the key is absent the splash shows for 2000 ms.
                	final long timeout = metaBundle.getInt(time_to_show_key,2000); // set default time to show splash (msec)

                    setContentView(s_layout_res_id);

                    s_timerThread = new Thread() {
                    public void run() {
                        boolean was_interrupted = false;
                        try {
                            sleep(timeout);
                        } catch (InterruptedException e) {
                            was_interrupted = true;
                            // Cleared so the next onCreate reads the meta-data again instead of
                            // jumping straight to the target.
                            s_class_to_start = null; // clear the cached target activity
                            e.printStackTrace();
                        } finally {
                            if (!was_interrupted) {
                                // Reached only when the sleep ran its full time, and called from
                                // the timer thread rather than the UI thread.
                                SplashScreenActivity.this.startTargetActivity(activity_class, extras);
                            }
                        }
                    }
                    };

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    {
                        // Only the storage permission is checked. If it is not granted, both
                        // storage and phone-state permissions are requested, and the timer waits
                        // for onRequestPermissionsResult.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            Log.v("permission","Permission is granted");

                            s_timerThread.start();
                        } else {

                            Log.v("permission","Permission is not granted");
                            // Request the WRITE_EXTERNAL_STORAGE and READ_PHONE_STATE permissions on API level 23 and higher
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE},
                                    PERMISSION_REQUEST_CODE);
                        }
                    } else { // permission is automatically granted on phones lower than API=23 level
                        s_timerThread.start();
                    }
                }
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "Failed to load meta-data, NameNotFound: " + e.getMessage());
				finish();
			} catch (NullPointerException e) {
				Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
				finish();
			} catch (ClassNotFoundException e )
			{
				Log.e(TAG, "Failed to load meta-data, ClassNotFound: " + e.getMessage());
				finish();
			}
			// Runs after the try as well, so the transition also applies when a catch has already
			// called finish().
			overridePendingTransition(R.anim.splash_enter_animation, R.anim.splash_exit_animation);
		}
	}

    private static final int PERMISSION_REQUEST_CODE = 13927;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
            {
                // the result arrays are empty when the request was cancelled
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
                }

                // Starts the timer whatever the result, so the splash goes on even when the
                // permissions are refused or the request is cancelled.
                if (s_timerThread != null) s_timerThread.start();
            }
        }

    }
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent");
		super.onNewIntent(intent);
		// setIntent makes later getIntent() calls return this intent instead of the one that first
		// created the activity.
		setIntent(intent);

		// forward the new intent's extras to the target activity once it is known
		if (null != s_class_to_start)
		{
			// Before the target is known, the new extras are only kept in the intent. Once it is
			// cached, they are forwarded at once.
			startTargetActivity(s_class_to_start, intent.getExtras());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A timer that was created but not yet started is neither null nor alive, so a pause while
		// the permission request is pending leaves the activity in place. A timer that has already
		// finished does too.
		if ((null == s_timerThread) || (s_timerThread
				.isAlive()))
		{
			SplashScreenActivity.this.overridePendingTransition(
					R.anim.splash_enter_animation,
					R.anim.splash_exit_animation);

			if (null != s_timerThread)
			{
				// The timer's catch then skips starting the target and clears s_class_to_start.
				// For example, leaving 500 ms into a 2000 ms splash finishes it with no target
				// launched.
				s_timerThread.interrupt();
				s_timerThread = null;
			}

			SplashScreenActivity.this.finish();
		}
	}

}
