/*
 * Wraps a native game engine in an abstract Android activity. It loads the JNI libraries, hosts a
 * GLSurfaceView, and passes lifecycle, touch, key and accelerometer events to native methods,
 * mostly by queueing them onto the GL thread. Startup runs in stages: onCreate builds the GL view
 * and a splash overlay and parks a thread on a WaitNotify, onPostResume releases that thread,
 * performHeavyInit unpacks assets and loads audio on a worker thread, and drawFrame turns the
 * resulting flag into nativeInitGL, then nativeDrawFrame calls, then hides the splash. The
 * rendering resolution is capped so the shorter display side is at most 720 pixels, and the same
 * scale factor is applied to touch coordinates and banner sizes. Public helpers cover audio
 * through an AudioPoolThread, banner and full-screen ads, a WebView overlay, analytics, alarm
 * notifications, text rendering and HTTP requests whose results go back to native code.
 */
package com.selnedor.game.shared;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.selnedor.game.AlarmReceiver;
import com.selnedor.game.AudioPoolThread;
import com.selnedor.game.ChoreographerThread;
import com.selnedor.game.GameApp;
import com.selnedor.game.GameDataManager;
import com.selnedor.game.GameRenderer;
import com.selnedor.game.IFilesExtractionObserver;
import com.selnedor.game.IFramePainter;
import com.selnedor.game.IScreenOffReaction;
import com.selnedor.game.ScreenReceiver;
import com.selnedor.game.util.AsyncHttpPostJSONRequest;
import com.selnedor.game.util.AsyncHttpRequest;
import com.selnedor.game.util.AvailableSpaceChecker;
import com.selnedor.game.util.DownloadFileManager;
import com.selnedor.game.util.Emailer;
import com.selnedor.game.util.FontRenderer;
import com.selnedor.game.util.ImageBuffer;
import com.selnedor.game.util.StorageHelper;
import com.selnedor.game.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class GameActivityBase extends Activity
                      implements SensorEventListener,
                                 IScreenOffReaction,
                                 IFramePainter,
                                 IFilesExtractionObserver
{
    /**
     * One-shot signal that resets itself. doNotify sets a flag and wakes one waiter; doWait blocks
     * until the flag is set, then clears it. A notify that arrives before the wait is therefore
     * not lost. Several notifies before a wait collapse into one, and each wait consumes the
     * signal.
     */
    public class WaitNotify
    {
        /**
         * Both the monitor and the flag are only touched inside synchronized blocks on this
         * object, so the flag needs no volatile.
         */
        private Object m_monitor_object = new Object();
        private boolean m_signal_fired = false;

        public void doWait()
        {
            synchronized(m_monitor_object)
            {
                // The loop re-checks the flag after every wakeup, so a spurious wakeup from wait()
                // does not end doWait early.
                while(!m_signal_fired)
                {
                    // An InterruptedException is swallowed and the loop keeps waiting, so only
                    // doNotify can release a thread blocked here.
                    try
                    {
                        m_monitor_object.wait();
                    }
                    catch(InterruptedException e)
                    {

                    }
                }

                // Clearing the flag consumes the signal, so a later doWait blocks again until the
                // next doNotify.
                m_signal_fired = false;
            }
        }

        public void doNotify()
        {
            synchronized (m_monitor_object)
            {
                m_signal_fired = true;
                // notify() wakes a single waiter, which matches the one-waiter, one-signal
                // consumption done in doWait.
                m_monitor_object.notify();
            }
        }
    }

    protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    protected static final int DIALOG_CANNOT_CONNECT_ID = 1;

    protected static final String TAG = "purchase";

    /**
     * Set true in onResume and false in onPause. drawFrame and playBackgroundMusic read it to
     * decide whether to render or play. Being static, it is shared by every instance of the
     * activity class.
     */
    public static boolean appInFront = false;

    /**
     * Number of nativeDrawFrame calls that must be queued after nativeInitGL before drawFrame asks
     * to hide the splash overlay.
     */
    private static final int native_draw_frame_calls_before_hide_splashscreen_call = 3;

    /**
     * Counts frames queued since the last nativeInitGL task reset it to 0 on the GL thread.
     * drawFrame stops incrementing at the threshold above, so it never grows past 3.
     */
    private static int
    s_native_draw_frame_executed_count = 0;

    // resource ids, assigned by the concrete game
    public static int R_APP_CHARTBOOST_ID = 0;
    /**
     * Each id stays 0 until the concrete subclass assigns it. onCreate passes several of them to
     * getString and setImageResource, so they must be set before onCreate runs; getString with id
     * 0 throws Resources.NotFoundException.
     */
    public static int R_APP_CHARTBOOST_SIGNATURE = 0;
    public static int R_DEFAULT_2X = 0;
    public static int R_ICON = 0;
    public static int R_NOTIFICATION_ICON = 0;
    public static int R_PROGRESS = 0;
    public static int R_APP_AD_FREE_VERSION = 0;
    public static int R_APP_BILLING_NOT_SUPPORTED_MESSAGE = 0;
    public static int R_APP_BILLING_NOT_SUPPORTED_TITLE = 0;
    public static int R_APP_DATA_PATH = 0;
    public static int R_APP_FLURRY_ID = 0;
    public static int R_APP_ADMOB_APP_ID = 0;
    public static int R_APP_GOOGLE_ADS_ID = 0;
    public static int R_APP_GOOGLE_ADS_INTERSTITIAL_ID = 0;
    public static int R_APP_NAME = 0;
    public static int R_APP_RESTORING_TRANSACTIONS = 0;
    public static int R_APP_SOUNDS_PATH = 0;
    public static int R_APP_CANNOT_CONNECT_TITLE = 0;
    public static int R_APP_CANNOT_CONNECT_MESSAGE = 0;
    public static int R_APP_LEARN_MORE = 0;
    public static int R_APP_HELP_URL = 0;
    public static int R_APP_POCKET_CHANGE_ID = 0;
    public static int R_APP_FACEBOOK_ID = 0;

    protected Emailer
    m_emailer = new Emailer(this);

    /**
     * Hook checked by forceFullScreen. A subclass that returns false turns off the delayed
     * re-application of the full-screen window flags.
     */
    protected boolean
    needToForceFullscreen()
    {
        return true;
    }

    /**
     * Created during field initialisation; activities are constructed on the main thread, so this
     * Handler runs its tasks on the main looper.
     */
    private Handler
    m_forceFullScreenHandler = new Handler();

    /**
     * Debounces the full-screen task. Any pending run is removed before the new one is posted, so
     * a burst of calls within ms milliseconds yields a single run, ms after the last call.
     */
    private void
    forceFullScreen(int ms)
    {
        if(needToForceFullscreen())
        {
            m_forceFullScreenHandler.removeCallbacks(task_ForceFullscreen);
            m_forceFullScreenHandler.postDelayed(task_ForceFullscreen, ms);
        }
    }

    private Runnable
    task_ForceFullscreen = new Runnable()
    {
        @Override
        public void
        run()
        {
            // Sets FLAG_FULLSCREEN and clears FLAG_FORCE_NOT_FULLSCREEN, which would otherwise
            // override it. The GL view is then asked to lay out again so it picks up the enlarged
            // window area.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            m_glSurfaceView.requestLayout();
        }
    };

    // JNI interfaces and libraries
    static
    {
        // Optional runtimes are loaded first, each behind its RuntimeConfiguration flag, then
        // irrlicht, then the game library. The engine libraries therefore find their dependencies
        // already in memory. A load failure is only logged and skips every later load in this
        // block, so the first native method call afterwards throws UnsatisfiedLinkError.
        try
        {
            if (RuntimeConfiguration.USE_CRYSTAX)
                System.loadLibrary("crystax");

            if (RuntimeConfiguration.USE_GNUSTL_SHARED)
                System.loadLibrary("gnustl_shared");

            if (RuntimeConfiguration.USE_ODE)
                System.loadLibrary("ode");

            if (RuntimeConfiguration.USE_OPENAL)
                System.loadLibrary("openal");

            System.loadLibrary("irrlicht");
            System.loadLibrary("spookygame");
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.e("LoadLibbary ERROR", e.getMessage());
        }
    };

    /**
     * Called from onStart with the asset manager, the unpacked data path, the internal files path,
     * the locale's language code, all installed package names joined together, and the longer
     * display side in pixels.
     */
    private native void nativeInit(AssetManager asset_manager, String data_path, String writable_path, String currentLocale, String package_list, int maxDisplaySide);

    private native void nativeOnGameActivityDestroy();

    private native void nativeSleep(long millis, boolean sleeping);

    /**
     * Queued on the GL thread by drawFrame once assets and audio are ready, with the surface frame
     * size multiplied by the resolution aspect.
     */
    private native void nativeInitGL(int width, int height);

    public native void nativeOnSizeChanged(int width, int height);

    private native void nativeDrawFrame();

    private native void nativeYield();

    private native void nativeStop();

    private native void nativePause(boolean isScreenOn);

    private native void nativeResume();

    private native void nativeAccelerated(float x, float y, float z);

    private native void nativeAddPearls(int pearls);

    protected native void nativeSetChallengeMode(boolean enabled);

    protected native boolean nativeStartSkillzGame(String card_id, int wager);

    protected native void nativeAbandonSkillzGame();

    public  native void nativeChartboostFailedRewardedVideo();

    public  native void nativeChartboostDidCompleteRewardedVideo(int reward);

    protected native String [] nativeGetInAppProductsSKUs();

    protected native boolean nativeIsInAppProductConsumable(String productId);

    protected native boolean nativeIsExitButtonEnabled();

    private native boolean nativeMenuBack();

    private native void nativeContextMenu();

    /**
     * Total unpacked asset size, handed to StorageHelper in onCreate so it can check free space
     * against it.
     */
    private native int  nativeGetAssetsUnpackedSize();

    /**
     * Number of asset files. performHeavyInit uses it to decide whether extraction is needed, and
     * onFileExtracted uses it as the progress denominator.
     */
    private native int  nativeGetAssetsFileNumber();

    protected native String [] nativeGetRegisteredNotificationTypes();

    /**
     * Runs on the worker thread started by performHeavyInit, after fillSoundsMap and before
     * m_isReady2Init is set, so the engine is not initialised until it returns.
     */
    protected abstract void preloadAllMusic();

    private native boolean nativeAdsEnabled();

    private native boolean nativeIsFree();

    private native boolean nativeShouldShowBannerCurrently();

    protected native boolean nativeIsUserPlaying();

    /**
     * Receives the masked action code, the pointer id and coordinates already scaled into the
     * rendering resolution by onTouchEvent.
     */
    protected native void nativeSendEvent(int eventType, int pointerId, float x, float y);

    public native void nativeSetChartboost(String id, String signature);

    public native void nativeOnJSONPostRequestCompleted(boolean success, String result);

    private native void nativeOnScoreloopTOSAccepted();

    private native void nativeOnPurchaseStateChanged(String productId, int state);

    private native void nativeOnPearlsLoadedSuccessfully(int pearls);

    private native void nativeOnPearlsSavedSuccessfully(int pearls);

    private native void nativeOnFailedToSavePearlsToServer();

    /**
     * Created in onCreate and installed as the GLSurfaceView renderer, with this activity passed
     * to it twice.
     */
    private GameRenderer
    m_renderer = null;

    /**
     * Posted by forceGLSurfaceSizeUpdate so the surface buffer size is recomputed after display
     * changes.
     */
    private Runnable
    task_ForceGLSurfaceSizeUpdate = new Runnable()
    {
        @Override
        public void
        run()
        {
            updateGLSurfaceResolution();
        }
    };

    // CHARTBOOST
    private ChartboostDelegate chartboost_delegate
        = new ChartboostDelegate()
          {
              // Most callbacks only log. Every should-request and should-display callback returns
              // true, so the library may always fetch and show content at any location. Only the
              // two rewarded-video close and complete callbacks reach native code.
              private final String DELEGATE_TAG = "ChartboostDelegate";

              @Override
              public boolean shouldRequestInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "SHOULD REQUEST INTERSTITIAL '" + (location != null ? location : "null"));
                  return true;
              }

              @Override
              public boolean shouldDisplayInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "SHOULD DISPLAY INTERSTITIAL '" + (location != null ? location : "null"));
                  return true;
              }

              @Override
              public void didCacheInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CACHE INTERSTITIAL '" + (location != null ? location : "null"));
              }

              @Override
              public void didFailToLoadInterstitial(String location,
                      CBError.CBImpressionError error)
              {
                  Log.d(DELEGATE_TAG,
                          "DID FAIL TO LOAD INTERSTITIAL '" + (location != null ? location : "null") + " Error: " + error.name());
              }

              @Override
              public void didDismissInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID DISMISS INTERSTITIAL: " + (location != null ? location : "null"));
              }

              @Override
              public void didCloseInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CLOSE INTERSTITIAL: " + (location != null ? location : "null"));
              }

              @Override
              public void didClickInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CLICK INTERSTITIAL: " + (location != null ? location : "null"));
              }

              @Override
              public void didDisplayInterstitial(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID DISPLAY INTERSTITIAL: " + (location != null ? location : "null"));
              }

              @Override
              public boolean shouldRequestMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "SHOULD REQUEST MORE APPS: " + (location != null ? location : "null"));
                  return true;
              }

              @Override
              public boolean shouldDisplayMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "SHOULD DISPLAY MORE APPS: " + (location != null ? location : "null"));
                  return true;
              }

              @Override
              public void didFailToLoadMoreApps(String location,
                      CBError.CBImpressionError error)
              {
                  Log.d(DELEGATE_TAG,
                          "DID FAIL TO LOAD MOREAPPS "
                                  + (location != null ? location : "null")
                                  + " Error: " + error.name());
              }

              @Override
              public void didCacheMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CACHE MORE APPS: " + (location != null ? location : "null"));
              }

              @Override
              public void didDismissMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID DISMISS MORE APPS "
                                  + (location != null ? location : "null"));
              }

              @Override
              public void didCloseMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CLOSE MORE APPS: " + (location != null ? location : "null"));
              }

              @Override
              public void didClickMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID CLICK MORE APPS: " + (location != null ? location : "null"));

              }

              @Override
              public void didDisplayMoreApps(String location)
              {
                  Log.d(DELEGATE_TAG,
                          "DID DISPLAY MORE APPS: " + (location != null ? location : "null"));
              }

              @Override
              public void didFailToRecordClick(String uri,
                      CBError.CBClickError error)
              {
                  Log.d(DELEGATE_TAG,
                          "DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null")
                                  + ", error: " + error.name());
              }

              @Override
              public boolean shouldDisplayRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'",
                          location != null ? location : "null"));
                  return true;
              }

              @Override
              public void didCacheRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG, String.format("DID CACHE REWARDED VIDEO: '%s'",
                          location != null ? location : "null"));
              }

              @Override
              public void didFailToLoadRewardedVideo(String location,
                      CBError.CBImpressionError error)
              {
                  Log.d(DELEGATE_TAG,
                          String.format(
                                  "DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s",
                                  location != null ? location : "null", error.name()));
              }

              @Override
              public void didDismissRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG, String.format("DID DISMISS REWARDED VIDEO '%s'",
                          location != null ? location : "null"));
              }

              @Override
              public void didCloseRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG, String.format("DID CLOSE REWARDED VIDEO '%s'",
                          location != null ? location : "null"));
                  // Every close of a rewarded video, including one that follows a completed view,
                  // is reported to native code as a failure. The native side must therefore handle
                  // this alongside the completion reward.
                  nativeChartboostFailedRewardedVideo();
              }

              @Override
              public void didClickRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG, String.format("DID CLICK REWARDED VIDEO '%s'",
                          location != null ? location : "null"));
              }

              @Override
              public void didCompleteRewardedVideo(String location,
                      int reward)
              {
                  Log.d(DELEGATE_TAG,
                          String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d",
                                  location != null ? location : "null", reward));
                  // Passes the reward amount reported by the library straight to native code.
                  nativeChartboostDidCompleteRewardedVideo(reward);
              }

              @Override
              public void didDisplayRewardedVideo(String location)
              {
                  Log.d(DELEGATE_TAG,
                          String.format("DID DISPLAY REWARDED VIDEO '%s' FOR REWARD", location));
              }

              @Override
              public void willDisplayVideo(String location)
              {
                  Log.d(DELEGATE_TAG,
                          String.format("WILL DISPLAY VIDEO '%s", location));
              }
          };


    /**
     * Location key used both for caching and for showing the interstitial. The cache and show
     * calls must use the same string for hasInterstitial to find cached content.
     */
    protected final
    String chartboost_location_interstitial = "Home Screen";

    /**
     * Second interstitial location, cached and shown through the same hasInterstitial and
     * showInterstitial calls as the plain interstitial.
     */
    protected final
    String chartboost_location_video = "Startup";

    /**
     * Location key for rewarded videos, used with hasRewardedVideo, cacheRewardedVideo and
     * showRewardedVideo.
     */
    protected final
    String chartboost_location_rewarded_video = "Main Menu";

    /**
     * Hook for wearable subclasses. Returning true makes updateGLSurfaceResolution leave the
     * surface size untouched.
     */
    public boolean
    isRunningOnWearDevice()
    {
        return false;
    }

    /**
     * Guards performHeavyInit so its body runs once. onDestroy clears it again only if the engine
     * had become ready.
     */
    private boolean
    m_heavy_init_performed = false;

    /**
     * Signalled by onPostResume while the engine is not ready. It is consumed once by the thread
     * started in onCreate, which then schedules performHeavyInit.
     */
    private WaitNotify
    m_can_start_heavy_init = new WaitNotify();

    /**
     * Factor from display pixels to rendering pixels. Both components always hold the same value,
     * and they stay at 1 when the shorter display side is 720 pixels or less.
     */
    private PointF
    scr_res_change_aspect = new PointF(1.0f, 1.0f);

    /**
     * Main-thread handler used to debounce GL surface resize requests.
     */
    private Handler
    m_forceGLSurfaceSizeUpdateHandler = new Handler();

    protected final PointF screenResolutionChangeAspect()
    {
        return scr_res_change_aspect;
    }

    /**
     * Hook: returning true skips creating the banner in performHeavyInit. m_adView then stays
     * null, and setBannerVisible does nothing.
     */
    protected boolean inner_disable_ad_banner()
    {
        return false;
    }

    /**
     * Hook: returning true skips creating the WebView. Methods that load pages then silently do
     * nothing because m_webView is null.
     */
    protected boolean inner_disable_web_view()
    {
        return false;
    }

    protected boolean inner_disable_scoreloop()
    {
        return false;
    }

    /**
     * Factory hook so subclasses can supply their own client for the WebView created in
     * performHeavyInit.
     */
    protected BaseWebViewClient createWebClient()
    {
        return new BaseWebViewClient(this);
    }

    /**
     * Logs an analytics event and shows a dialog that cannot be dismissed. Its only button
     * finishes the activity, so the game never starts on this path.
     */
    private void exitWithNotEnoughAvailableSpaceError(final StorageHelper storage_helper)
    {
        logAnalyticsEvent("UNPACKING ERROR: Not enough space");

        // The storage type is resolved from the chosen data path. When it is null, the dialog
        // omits the target line and lists free space for both external and internal storage.
        AvailableSpaceChecker.StorageType storage_type = storage_helper.getStorageTypeByPath(m_gameDataPath);
        String target;
        if(storage_type != null)
        {
            if(storage_type.equals(AvailableSpaceChecker.StorageType.External))
                target = "SD Card";
            else
                target = "Phone Internal Storage";
        }
        else
        {
            target = "-";
        }

        String available_space;
        if(storage_type != null)
        {
            available_space = String.valueOf(AvailableSpaceChecker.getAvailableSpaceInMB(storage_type)) + " MB";
        }
        else
        {
            available_space =    "\n"
                               + " - SD Card:  \t" + String.valueOf(AvailableSpaceChecker.getAvailableSpaceInMB(AvailableSpaceChecker.StorageType.External)) + " MB\n"
                               + " - internal: \t" + String.valueOf(AvailableSpaceChecker.getAvailableSpaceInMB(AvailableSpaceChecker.StorageType.Internal)) + " MB";
        }


        AlertDialog errorDlg = new AlertDialog.Builder(this).create();
        errorDlg.setTitle("NOT ENOUGH SPACE");
        // The required size is the StorageHelper's necessary space converted to MB. The target
        // line appears only when the storage type was resolved.
        errorDlg.setMessage(
                            ((storage_type != null) ? "Target:    \t" + target + "\n" : "")
                            + "Required:  \t" + String.valueOf(AvailableSpaceChecker.Bytes2MB(storage_helper.getNecessarySpace())) + " MB"
                            + "\nAvailable: \t" + available_space
                           );
        errorDlg.setButton("Quit", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                GameActivityBase.this.finish();
            }
        });

        // With both cancel paths off, the Quit button is the only way to close the dialog.
        errorDlg.setCancelable(false);
        errorDlg.setCanceledOnTouchOutside(false);
        errorDlg.show();
    }

    /**
     * Runs on the UI thread, posted from the thread that waited on m_can_start_heavy_init. It
     * decides whether assets must be unpacked, adds a progress bar to the splash, starts the
     * worker thread that sets m_isReady2Init, and creates the hidden banner and WebView.
     */
    private void performHeavyInit(StorageHelper storage_helper)
    {
        if(m_heavy_init_performed)
            return;

        m_heavy_init_performed = true;

        // UNPACK ASSETS //////////////////
        String sversion_code = "0";

        try
        {
            // The versionCode is passed to GameDataManager as a string; if the package lookup
            // fails, the value falls back to "0".
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            sversion_code = String.valueOf(pinfo.versionCode);
        }
        catch(Exception exception)
        {
            sversion_code = "0";
        }

        m_gameDataManager = new GameDataManager(GameActivityBase.this, sversion_code, getAssets());

        // Extraction is needed only when native code reports at least one asset file and the data
        // manager says the assets are not yet copied to the data path.
        m_dataNeedsToBeExtracted = (nativeGetAssetsFileNumber()>0) && !m_gameDataManager.assetsAlreadyCopied(m_gameDataPath);

        if(m_dataNeedsToBeExtracted)
        {
            // The space check happens only when extraction is needed. Returning here also skips
            // the worker thread, so m_isReady2Init is never set and drawFrame never initialises
            // the engine.
            if(!storage_helper.isNecessarySpaceAvailable())
            {
                exitWithNotEnoughAvailableSpaceError(storage_helper);
                return;
            }
            else
            {
                // The horizontal progress bar is placed inside the splash layout at its bottom
                // edge, 60 px in from each side, 10 px up and 14 px tall, so it disappears
                // together with the splash.
                m_progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);

                RelativeLayout.LayoutParams align_bottom_params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                                                                                 RelativeLayout.LayoutParams.WRAP_CONTENT);
                align_bottom_params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                align_bottom_params.leftMargin   = 60;
                align_bottom_params.rightMargin  = 60;
                align_bottom_params.bottomMargin = 10;
                align_bottom_params.height = 14;
                m_splashRelativeLayout.addView(m_progressBar, align_bottom_params);


                // 1. Create a rounded rectangle
                float[] roundedCorners = new float[] { 5,5,5,5, 5,5, 5,5 };
                // RoundRectShape takes eight values, an x and y radius for each of the four
                // corners, so every corner is rounded by 5 px.
                ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));

                // 2. Apply colors
                String progress_color = "#D04E02";
                // The same colour is used for the filled progress part here and for the outlined
                // background below, so the bar shows as an outline that fills from the left.
                pgDrawable.getPaint().setColor( Color.parseColor( progress_color ) );
                pgDrawable.getPaint().setStyle( Paint.Style.FILL );
                pgDrawable.getPaint().setStrokeWidth( 3 );

                // 3. Apply the rectangle to the ClipDrawable (progress bar)
                ClipDrawable progress = new ClipDrawable(
                                                            pgDrawable,
                                                            Gravity.LEFT,
                                                            ClipDrawable.HORIZONTAL
                                                        );

                // The ClipDrawable clips the filled rectangle horizontally from the left in
                // proportion to its level, and ProgressBar sets that level from setProgress.
                m_progressBar.setProgressDrawable(progress);

                // 4. Create the background
                ShapeDrawable pgBackgroundDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
                pgBackgroundDrawable.getPaint().setColor( Color.parseColor( progress_color ) );
                pgBackgroundDrawable.getPaint().setStyle( Paint.Style.STROKE );
                pgBackgroundDrawable.getPaint().setStrokeWidth( 3 );

                m_progressBar.setBackgroundDrawable( pgBackgroundDrawable );
            }
        }

        // The worker thread runs even when no extraction is needed, because it also loads the
        // sound map and music. The copy step re-checks assetsAlreadyCopied, so it is skipped when
        // the data is already present.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if(!m_gameDataManager.assetsAlreadyCopied(m_gameDataPath))
                    m_gameDataManager.copyAssetsToInternalStorage(m_gameDataPath, getString(R_APP_DATA_PATH));

                fillSoundsMap();
                preloadAllMusic();

                // The only hand-off to the GL side: drawFrame polls this flag, clears it and
                // queues nativeInitGL.
                m_isReady2Init = true;
            }
        }).start();

        //###########ADS#################
        if(!inner_disable_ad_banner())
        {
            /** Create an ad. */
            m_adView = new AdView(this);
            m_adView.setAdUnitId(getString(R_APP_GOOGLE_ADS_ID));
            // Portrait activities get a SMART_BANNER pinned to the top; every other orientation
            // gets a fixed BANNER at the bottom. Both are centred horizontally.
            boolean ad_vertical_placement = (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            m_adView.setAdSize(ad_vertical_placement ? AdSize.SMART_BANNER
                                                     : AdSize.BANNER);
            FrameLayout.LayoutParams layout =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        (ad_vertical_placement ? Gravity.TOP
                                               : Gravity.BOTTOM) | Gravity.CENTER_HORIZONTAL);
            // Added after the splash overlay, so the banner sits above it in drawing order. It
            // stays GONE until setBannerVisible shows it.
            addContentView(m_adView, layout);
            m_adView.setLayoutParams(layout);

            // The ad request starts at once even though the view is hidden, so an ad can already
            // be loaded when the banner is first shown.
            m_adView.loadAd(new AdRequest.Builder().build());
            m_adView.setVisibility(View.GONE);
        }

        // ###########################
        if(!inner_disable_web_view())
        {
            // Full-window WebView with JavaScript enabled, added last so it covers the banner when
            // visible. It starts hidden.
            m_webView = new WebView(this);
            m_webView.setId(View.NO_ID);

            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webViewClient = createWebClient();
            m_webView.setWebViewClient(m_webViewClient);

            m_webView.setVisibility(View.GONE);

            addContentView(m_webView, new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the display from sleeping while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // ENABLE ADS //////////////////
        initChartboost();

        // getIdentifier returns 0 when no string resource named admob_app_id exists, so mobile ads
        // are initialised only when the app defines one.
        int ADMOB_ID = getResources().getIdentifier("admob_app_id", "string", getPackageName());
        if(ADMOB_ID != 0)
        {
            String admob_id = getString(ADMOB_ID);
            MobileAds.initialize(getApplicationContext(), admob_id);
        }

        // limit the rendering resolution to a minimal side of 720 pixels
        Point screen_size = getDisplaySize();
        // Example: a 1080x1920 display has a shorter side of 1080, which is over 720, so the
        // aspect becomes 720/1080 ≈ 0.667 on both axes. A 720x1280 display keeps 1.
        int display_minimal_side = screen_size.x;
        if(display_minimal_side > screen_size.y)
            display_minimal_side = screen_size.y;
        if(display_minimal_side > 720)
        {
            float aspect_orig_ideal = 720.0f / display_minimal_side;
            scr_res_change_aspect.x = aspect_orig_ideal;
            scr_res_change_aspect.y = aspect_orig_ideal;
        }

        Log.i("create", String.valueOf(screen_size.x) + "x" + String.valueOf(screen_size.y +
                                        " aspect: " + String.valueOf(scr_res_change_aspect.x)));

        // ////////////////////////////////
        m_sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);

        // Both sensors are registered in onResume, but onSensorChanged forwards only accelerometer
        // events.
        m_accelerometer = m_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        m_magnetic      = m_sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        // ////////////////////////////////
        m_screenReceiver = new ScreenReceiver(this);
        // Screen-off broadcasts reach onScreenOff through ScreenReceiver. This registration is
        // undone in onPause and repeated in onResume.
        registerReceiver(m_screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));

        FlurryAgent.init(this, getString(R_APP_FLURRY_ID));

        // ////////////////////////////////////
        m_audioPool = new AudioPoolThread();
        // The audio thread starts before the worker thread in performHeavyInit loads sounds and
        // music into it.
        m_audioPool.start();

        // ////////////////////////////////////
        m_renderer = new GameRenderer(this, this);

        m_glSurfaceView = new GLSurfaceView(getApplication());
        m_glSurfaceView.setRenderer(m_renderer);

        // RUN OUR OWN GL-THREAD (not on Amazon builds)
        if(  !RuntimeConfiguration.BUILD_TYPE_AMAZON
              &&
             (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
        {
            // Unless BUILD_TYPE_AMAZON is set, API 16 and later use a ChoreographerThread to drive
            // the view. onPause and onResume then pause and resume that thread instead of
            // switching GLSurfaceView render modes.
            Log.i("GLView", "choreographer thread CREATE");
            m_choreographer_thread = new ChoreographerThread(m_glSurfaceView);
            m_choreographer_thread.start();
        }

        // in that order!!!!
        setContentView(m_glSurfaceView);

        // Fixes the surface buffer to the scaled resolution right away. Later display changes
        // repeat this through forceGLSurfaceSizeUpdate.
        updateGLSurfaceResolution();

        // /////////////////////////////////////////////////////

        m_splashRelativeLayout = new RelativeLayout(this);
        // The splash image is centre-cropped to fill the screen. Its layout is added after the GL
        // view, so it covers the GL content until hideSplashScreen removes it.
        ImageView splashScreen = new ImageView(this);
        splashScreen.setImageResource(R_DEFAULT_2X);
        RelativeLayout.LayoutParams image_layout = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.FILL_PARENT
                                        ,RelativeLayout.LayoutParams.FILL_PARENT);
        splashScreen.setScaleType(ImageView.ScaleType.CENTER_CROP);
        m_splashRelativeLayout.addView(splashScreen, image_layout);
        addContentView(m_splashRelativeLayout, new ViewGroup.LayoutParams(WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT));

        // the heavy part of the init is done in performHeavyInit() once onPostResume() signals
        m_fontRenderer = new FontRenderer();

        // StorageHelper gets the native unpacked asset size, so its space check and chosen storage
        // path account for the data to be extracted.
        final StorageHelper storage_helper = new StorageHelper(this, nativeGetAssetsUnpackedSize());
        m_gameExternalStorageDataPath = storage_helper.getPathOnExternalStorage();
        m_gameDataPath                = storage_helper.getPathOnStorage();
        // The writable path is the app's internal files directory; it is passed to nativeInit and
        // used as the WebView base URL.
        m_gameWriteablePath           = getBaseContext().getFilesDir().getPath();
        m_gameAPKPath                 = getBaseContext().getPackageResourcePath();

        // Until this line runs, enqueueDownload returns 0 without queueing anything.
        m_file_download_manager = new DownloadFileManager(this);

        final GameActivityBase base = this;

        // This thread blocks on the WaitNotify until onPostResume signals, then posts
        // performHeavyInit back to the UI thread, because that method creates views. The final
        // storage_helper is captured for that call.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                base.m_can_start_heavy_init.doWait();

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        base.performHeavyInit(storage_helper);
                    }
                });
            }
        }).start();
    }

    /**
     * Returns the banner size in rendering pixels. It reads m_adView, so when the banner is
     * enabled it must only be called after performHeavyInit has created it.
     */
    protected Point getAdMobBannerSize()
    {
        Point result;

        if(!inner_disable_ad_banner())
        {
            // the size the banner was created with in onCreate
            AdSize banner_size = m_adView.getAdSize();
            int smart_banner_width_in_pix  = banner_size.getWidthInPixels(this);
            int smart_banner_height_in_pix = banner_size.getHeightInPixels(this);
            Log.d("AdMob", "smart_banner_original( w:" + smart_banner_width_in_pix + ", h: " + smart_banner_height_in_pix + ")");
            // Example: a 320x50 pixel banner at aspect 0.667 becomes 213.3 x 33.3, truncated to a
            // 213x33 Point.
            float smart_banner_width_in_pix_scaled  = smart_banner_width_in_pix  * scr_res_change_aspect.x;
            float smart_banner_height_in_pix_scaled = smart_banner_height_in_pix * scr_res_change_aspect.y;
            Log.d("AdMob", "smart_banner_scaled( w:" + (int)smart_banner_width_in_pix_scaled + ", h: " + (int)smart_banner_height_in_pix_scaled + ")");

            result = new Point((int)smart_banner_width_in_pix_scaled, (int)smart_banner_height_in_pix_scaled);
        }
        else
        {
            // When the banner is disabled, the result is a zero-sized Point.
            result = new Point();
        }

        return result;
    }

    /**
     * Reads the id and signature from resources, starts the library with them, installs the
     * logging delegate, enables auto-caching, passes the same credentials to native code, then
     * forwards onCreate.
     */
    public void
    initChartboost()
    {
        String id        = getString(R_APP_CHARTBOOST_ID);
        String signature = getString(R_APP_CHARTBOOST_SIGNATURE);

        Chartboost.startWithAppId(this, id, signature);

        Chartboost.setDelegate(chartboost_delegate);
        Chartboost.setImpressionsUseActivities(true);
        Chartboost.setAutoCacheAds(true);

        nativeSetChartboost(id, signature);
        Chartboost.onCreate(this);
    }

    protected void
    initLeaderboards()
    {
        // to be overrided in derived class!
    }

    protected void
    initAchivements()
    {
        // to be overrided in derived class!
    }

    public void
    purchaseStateChanged(String productId, int state)
    {
        // Forwards the product id and state code unchanged to native code.
        nativeOnPurchaseStateChanged(productId, state);
    }

    public void
    rerequestProductsDetails()
    {
    }

    // ----------------------------------------------------------
    public String getProductPrice(String product_id)
    {
        return "0.00";
    }

    // -----------------------------------------------------------------------------
    private DownloadFileManager
    m_file_download_manager = null;

    /**
     * Maps the int to an ExecThreadType by ordinal position. Any value outside the enum's range,
     * such as -1, falls back to ETT_DEFAULT. Returns 0 when the download manager does not exist
     * yet.
     */
    public long
    enqueueDownload(String remote_fname, String local_fname, int exec_thread_type)
    {
        long result = 0;

        if(m_file_download_manager != null)
        {

            DownloadFileManager.ExecThreadType [] thread_type_array = DownloadFileManager.ExecThreadType.values();
            DownloadFileManager.ExecThreadType thread_type = DownloadFileManager.ExecThreadType.ETT_DEFAULT;
            if(exec_thread_type>=0 && exec_thread_type<thread_type_array.length)
                thread_type = thread_type_array[exec_thread_type];

            result = m_file_download_manager.enqueueDownload(remote_fname, local_fname, thread_type);
        }

        return result;
    }

    // ----------------------------------------------------------
    private void
    updateBannerVisibility()
    {
        // Only decides banner visibility once the splash is gone and the WebView is not showing,
        // so neither overlay is covered by the banner. The banner is shown only when native code
        // reports ads enabled and wanted right now.
        if(    !isSplashScreenVisible()
           && ((m_webView == null) || !m_webView.isShown()) )
        {
            setBannerVisible(nativeAdsEnabled() && nativeShouldShowBannerCurrently());
        }
    }

    // ----------------------------------------------------------

    protected void
    onSplashHidden()
    {
        // to be overriden in derived class
    }

    /**
     * The work is queued on the GL thread so the native queries run there. The onSplashHidden hook
     * therefore also runs on the GL thread, not the UI thread.
     */
    private void
    onSplashHidden_private()
    {
        m_glSurfaceView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                // Banner visibility is re-evaluated only when native code reports the free
                // edition.
                if(nativeIsFree())
                {
                    updateBannerVisibility();
                }

                // Resumes the music that the nativeInitGL task paused, so audio restarts once the
                // splash is gone.
                pauseBackgroundMusic(false);

                onSplashHidden();
            }
        });
    }

    // ----------------------------------------------------------
    @Override
    public boolean
    onTouchEvent(MotionEvent event)
    {
        // Touches before the engine is ready are consumed and dropped.
        if(!isReady())
            return true;

        // Only the pointer at the action index is reported. For ACTION_MOVE that index is 0, so
        // each move event sends the first pointer's position.
        int index  = MotionEventCompat.getActionIndex(event);
        int action = MotionEventCompat.getActionMasked(event);
        float x    = MotionEventCompat.getX(event, index);
        float y    = MotionEventCompat.getY(event, index);
        int id     = MotionEventCompat.getPointerId(event,index);

        PointF aspect = screenResolutionChangeAspect();
        // Example: at aspect 0.667, a touch at x=540 is sent as x=360, matching the 720-pixel
        // rendering width.
        nativeSendEvent(action, id, x * aspect.x, y * aspect.y);

        return true;
    }

    // ----------------------------------------------------------
    @Override
    public boolean
    onKeyDown(int keyCode, KeyEvent event)
    {
        // Keys are only interpreted once the engine is ready; otherwise they go straight to
        // default handling.
        if(isReady())
        {
            switch(keyCode)
            {
                // Opens the native context menu, then breaks out to default key handling.
                case KeyEvent.KEYCODE_MENU:
                {
                    nativeContextMenu();
                    break;
                }

                // Back key priority: close a visible WebView; otherwise let native code handle it
                // and consume the key if it did; otherwise open the context menu and fall through
                // to default handling.
                case KeyEvent.KEYCODE_BACK:
                {
                    if(m_webView != null && m_webView.isShown())
                    {
                        exitWebView();
                        return true;
                    }
                    else
                    if(nativeMenuBack())
                    {
                        return true;
                    }
                    else
                    {
                        nativeContextMenu();
                        break;
                    }
                }

                // Volume keys are left to the system so it can adjust volume.
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                {
                    break;
                }

                case KeyEvent.KEYCODE_VOLUME_UP:
                {
                    break;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Hides the WebView only if it is showing, then restores the banner according to the native ad
     * flags.
     */
    public void exitWebView()
    {
        if(m_webView != null && m_webView.isShown())
        {
            m_webView.setVisibility(View.GONE);
            setBannerVisible(nativeAdsEnabled() && nativeShouldShowBannerCurrently());
        }
    }

    /**
     * With no network, it shows a toast. A null string is only logged. Otherwise the banner is
     * hidden and the HTML is loaded into the WebView on the UI thread, with a base URL under the
     * writable path so relative links resolve there; a null MIME type is treated as text/html.
     */
    public void loadInsideWebView(final String string_to_load)
    {
        if(!isInternetAvailable())
        {
            showNoInternetDialog();
        }
        else
        {
            if(string_to_load == null)
            {
                Log.e("WebView", "Error: content is null");
            }
            else
            {
                setBannerVisible(false);
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (m_webView != null)
                        {
                            m_webView.setVisibility(View.VISIBLE);
                            String baseUrl = "file:///" + getWritablePath();
                            m_webView.loadDataWithBaseURL(baseUrl, string_to_load, null, "UTF-8", null);
                        }
                    }
                });
            }
        }
    }

    //############## APP EVENTS #########################
    // ON PAUSE
    @Override
    protected void onPause()
    {
        // The banner is paused before the superclass call; everything else, including native
        // pause, follows it.
        if(m_adView != null)
        {
            m_adView.pause();
        }

        super.onPause();

        appInFront = false;

        if(m_file_download_manager != null)
            m_file_download_manager.onPause();

        Chartboost.onPause(this);

        if(m_webView != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                m_webView.onPause();
        }

        if(m_sensorManager != null)
        {
            // Stops both sensors, and onResume registers them again.
            m_sensorManager.unregisterListener(this);
        }

        if(m_screenReceiver != null)
        {
            // Balances the registration made in onResume, and in onCreate for the first cycle.
            unregisterReceiver(m_screenReceiver);
        }

        // Native pause and render throttling apply only once the engine is initialised.
        if(isReady())
        {
            m_glSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    // Passes the current screen-on flag, which onScreenOff clears and onResume
                    // sets, so native code knows whether the screen was on at pause time.
                    nativePause(m_isScreenOn);
                }
            });

            if(   !RuntimeConfiguration.BUILD_TYPE_AMAZON
                  && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
            {
                Log.i("GLView", "choreographer thread PAUSE");
                if(m_choreographer_thread != null)
                    m_choreographer_thread.pauseRendering();
            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Render mode is switched only if needed. WHEN_DIRTY stops continuous
                        // drawing while paused; onResume switches back to CONTINUOUSLY.
                        if(m_glSurfaceView.getRenderMode() != GLSurfaceView.RENDERMODE_WHEN_DIRTY)
                        {
                            m_glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                            m_glSurfaceView.setWillNotDraw(true);
                        }
                    }
                });

            }
        }
    }

    @Override
    public void
    onWindowAttributesChanged(WindowManager.LayoutParams params)
    {
        super.onWindowAttributesChanged(params);

        // Every window attribute change schedules the full-screen flags to be reapplied 100 ms
        // later, debounced by forceFullScreen.
        forceFullScreen(100);
    }

    @Override
    public void
    onAttachedToWindow()
    {
        super.onAttachedToWindow();

        Log.d("on", "onAttachedToWindow");
    }

    /**
     * Same debounce as forceFullScreen: only the last request within ms milliseconds recomputes
     * the surface size.
     */
    private void
    forceGLSurfaceSizeUpdate(int ms)
    {
        m_forceGLSurfaceSizeUpdateHandler.removeCallbacks(task_ForceGLSurfaceSizeUpdate);
        m_forceGLSurfaceSizeUpdateHandler.postDelayed(task_ForceGLSurfaceSizeUpdate, ms);
    }

    /**
     * Uses Display.getSize on API 13 and later, and the older getWidth and getHeight below that;
     * both give the display size in pixels.
     */
    private Point
    getDisplaySize()
    {
        Point size = new Point();

        Display display = getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            display.getSize(size);
        else
            size.set(display.getWidth(), display.getHeight());

        return size;
    }

    private void
    updateGLSurfaceResolution()
    {
        // On a wearable device the surface keeps its default size and the aspect is not applied
        // here.
        if(isRunningOnWearDevice())
        {
            Log.d("screen resolution update", "executed on wearable device -> do nothing");
        }
        else
        if(m_glSurfaceView != null)
        {
            PointF aspect = screenResolutionChangeAspect();
            Point screen_size = getDisplaySize();
            float width  = screen_size.x * aspect.x;
            float height = screen_size.y * aspect.y;
            Log.i("resolution", "update: " + String.valueOf(width) + "x" + String.valueOf(height));
            // Example: 1080x1920 at aspect 0.667 fixes the buffer at 720x1280, and the view scales
            // it up to the screen.
            m_glSurfaceView.getHolder().setFixedSize((int)width, (int)height);
        }
    }

    @Override
    public void
    onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        Log.d("on", "onConfigurationChanged: orientation = " + String.valueOf((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) ? "landscape" : "vertical"));
        // A 100 ms delay lets the new configuration settle before the display size is read.
        forceGLSurfaceSizeUpdate(100);
    }

    @Override
    public void
    onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        Log.d("on", "onWindowFocusChanged(" + String.valueOf(hasFocus) + ")");

        if(hasFocus)
        {
            // Only gaining focus triggers a resize; losing focus does nothing.
            forceGLSurfaceSizeUpdate(100);
        }
    }

    // ON RESUME
    @Override
    protected void onResume()
    {
        super.onResume();

        // The banner resumes after the superclass call, mirroring the pause order in onPause.
        if(m_adView != null)
        {
            m_adView.resume();
        }

        appInFront = true;

        if(m_file_download_manager != null)
            m_file_download_manager.onResume();

        Chartboost.onResume(this);

        if(m_webView != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                m_webView.onResume();
        }

        m_scoreloopActivityDisplayed  = false;

        // Returning to the foreground implies the screen is on, so drawFrame and music playback
        // work again after a screen-off.
        m_isScreenOn = true;

        if(m_sensorManager != null)
        {
            // Both sensors use the game delivery rate; onPause unregisters them.
            m_sensorManager.registerListener(this, m_accelerometer, SensorManager.SENSOR_DELAY_GAME);
            m_sensorManager.registerListener(this, m_magnetic, SensorManager.SENSOR_DELAY_GAME);
        }

        if(m_screenReceiver != null)
        {
            registerReceiver(m_screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        }

        // Native resume and render-mode changes happen only once the engine is initialised,
        // matching onPause.
        if(isReady())
        {
            m_glSurfaceView.queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    nativeResume();
                }
            });

            if(   !RuntimeConfiguration.BUILD_TYPE_AMAZON
                  && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN))
            {
                Log.i("GLView", "choreographer thread RESUME");

                if(m_choreographer_thread != null)
                    m_choreographer_thread.resumeRendering();
            }
            else
            {
                runOnUiThread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        if(m_glSurfaceView.getRenderMode() != GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                        {
                            m_glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
                            m_glSurfaceView.setWillNotDraw(false);
                        }
                    }
                });

            }
        }

        // Every resume cancels all pending alarm notifications, so they only fire while the app is
        // away.
        cancelAllScheduledNotifications();
    }

    public void
    cancelAllScheduledNotifications()
    {
        // Notification types come from native code, and one cancellation is attempted per type.
        String[] notification_types = nativeGetRegisteredNotificationTypes();

        Log.i("SHS_Notification", "cancel " + String.valueOf(notification_types.length) + " notifications...");

        for(String notification_type: notification_types)
        {
            Intent intent = new Intent(this, AlarmReceiver.class);
            intent.setAction("com.shs." + notification_type);

            // The intent matches fireNotification's: same receiver class, action "com.shs." plus
            // the type, request code 0. Intent matching ignores extras. FLAG_NO_CREATE returns
            // null when no such alarm exists, and those types are skipped.
            PendingIntent notification_intent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_NO_CREATE);

            if(notification_intent != null)
            {
                AlarmManager am =  (AlarmManager)getSystemService(ALARM_SERVICE);
                am.cancel(notification_intent);

                Log.i("SHS_Notification", notification_type + " notifications canceled!");
            }
        }
    }

    @Override
    protected void
    onPostResume()
    {
        super.onPostResume();

        // Signals the waiting thread from onCreate while the engine is not ready. Repeated resumes
        // before readiness collapse into one signal, and performHeavyInit guards itself against a
        // second run.
        if(!isReady())
        {
            m_can_start_heavy_init.doNotify();
        }

        // Each ad location is cached only if it has no cached content yet, so repeated resumes do
        // not re-request.
        if (!Chartboost.hasInterstitial(chartboost_location_interstitial)) {
            Chartboost.cacheInterstitial(chartboost_location_interstitial);
        }

        if (!Chartboost.hasInterstitial(chartboost_location_video)) {
            Chartboost.cacheInterstitial(chartboost_location_video);
        }

        if (!Chartboost.hasRewardedVideo(chartboost_location_rewarded_video)) {
            Chartboost.cacheRewardedVideo(chartboost_location_rewarded_video);
        }

        // Schedules the resize 100 ms later, after the window has been laid out.
        forceGLSurfaceSizeUpdate(100);
    }

    @Override
    protected void
    onStart()
    {
        super.onStart();

        // The version name is sent to analytics, with "0.0.0" kept if the package lookup fails.
        String app_version = "0.0.0";
        try
        {
            app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.v("get_package_version_error",  e.getMessage());
        }
        FlurryAgent.setVersionName(app_version);
        FlurryAgent.onStartSession(this, getString(R_APP_FLURRY_ID));

        // Package names of all installed apps are concatenated with no separator before being
        // passed to nativeInit.
        List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

        String allPackageNames="";
        for(ApplicationInfo packageInfo: packages)
             allPackageNames += packageInfo.packageName;

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // nativeInit runs on every onStart, on the UI thread, not queued to the GL thread. The
        // data path comes from onCreate, and the last argument is the longer display side, e.g.
        // 1920 on a 1080x1920 screen.
        nativeInit(getAssets(), m_gameDataPath, m_gameWriteablePath, getResources().getConfiguration().locale.getLanguage(), allPackageNames,
                   Math.max(display.getWidth(), display.getHeight()));

        Chartboost.onStart(this);

        // Same caching as in onPostResume, so ads are requested as soon as the activity starts.
        if(!Chartboost.hasInterstitial(chartboost_location_video))
            Chartboost.cacheInterstitial(chartboost_location_video);

        if(!Chartboost.hasInterstitial(chartboost_location_interstitial))
            Chartboost.cacheInterstitial(chartboost_location_interstitial);

        if (!Chartboost.hasRewardedVideo(chartboost_location_rewarded_video)) {
            Chartboost.cacheRewardedVideo(chartboost_location_rewarded_video);
        }
    }

    @Override
    protected void
    onStop()
    {
        super.onStop();
        Chartboost.onStop(this);
        FlurryAgent.onEndSession(this);

        // The stop notice is queued so it runs on the GL thread like other frame-related native
        // calls.
        m_glSurfaceView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                nativeStop();
            }
        });
    }

    @Override
    protected void
    onDestroy()
    {
        // The audio pool is reset and dropped first, so later audio calls see null and do nothing.
        if (m_audioPool != null)
        {
            m_audioPool.reset();
            m_audioPool = null;
        }

        if(m_adView != null)
            m_adView.destroy();

        Chartboost.onDestroy(this);

        super.onDestroy();

        // Readiness and the init guard are cleared so drawFrame and the input handlers treat the
        // activity as uninitialised during teardown.
        if(isReady())
        {
            m_isReady = false;
            m_isReady2Init = false;

            m_heavy_init_performed = false;
        }

        // The native destroy notice is sent last, after every Java-side resource has been
        // released.
        nativeOnGameActivityDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // The ad library gets the first chance to handle Back, for example to close a showing ad;
        // otherwise default handling runs.
        if(!Chartboost.onBackPressed())
            super.onBackPressed();
    }

    @Override
    public void
    onScreenOff()
    {
        // After this, drawFrame only queues nativeYield until onResume sets the screen-on flag
        // again.
        setScreenOnState(false);
        stopBackgroundMusic();
    }

    /**
     * The frame hook does one of four things. It queues engine init once the worker thread has
     * finished. After init it queues a native frame. It hides the splash after three frames. In
     * the background or with the screen off, it queues a yield. It returns isReady(), or true on
     * the yield path.
     */
    @Override
    public boolean
    drawFrame()
    {
        // Before readiness, this branch runs even in the background or with the screen off, so
        // initialisation can proceed. After readiness it needs the app in front and the screen on.
        if((appInFront && m_isScreenOn) || !isReady())
        {
            if(m_isReady2Init)
            {
                // The flag is cleared before queueing, so exactly one init task is queued per
                // readiness signal.
                m_isReady2Init = false;

                PointF aspect = screenResolutionChangeAspect();
                // Uses the real surface frame size, scaled like the display size. Example: a
                // 1080x1920 frame at aspect 0.667 initialises GL at 720x1280.
                final float width  = m_glSurfaceView.getHolder().getSurfaceFrame().width() * aspect.x;
                final float height = m_glSurfaceView.getHolder().getSurfaceFrame().height() * aspect.y;
                Log.i("init", String.valueOf(width) + "x" + String.valueOf(height));

                 m_glSurfaceView.queueEvent(new Runnable()
                 {
                     @Override
                     public void run()
                     {
                         // Runs on the GL thread: init GL, pause music until the splash is hidden,
                         // mark ready, and restart the frame count for the splash threshold.
                         nativeInitGL((int)width, (int)height);
                         pauseBackgroundMusic(true);
                         m_isReady = true;
                         s_native_draw_frame_executed_count = 0;
                     }
                 });
            }
            else
            if(isReady())
            {
                // Counts up to 3 and then stops, which is all the splash check needs.
                if(s_native_draw_frame_executed_count < native_draw_frame_calls_before_hide_splashscreen_call)
                    s_native_draw_frame_executed_count++;

                m_glSurfaceView.queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        nativeDrawFrame();
                    }
                });
            }

            // Once 3 frames are queued, a hide request is posted on every frame until
            // hideSplashScreen clears the layout reference.
            if(    isReady()
                && (s_native_draw_frame_executed_count >= native_draw_frame_calls_before_hide_splashscreen_call)
                && m_splashRelativeLayout != null )
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        hideSplashScreen();
                    }
                });
            }

            // Returns false until the init task has run on the GL thread.
            return isReady();
        }

        // in background or screen off: let the native side yield
        m_glSurfaceView.queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                nativeYield();
            }
        });

        // Always true when yielding.
        return true;
    }

    //######################functions###################

    protected GLSurfaceView
    m_glSurfaceView = null;

    public boolean
    isReady()
    {
        return m_isReady;
    }

    /**
     * Written on the GL thread inside the init task and read on the UI and sensor callbacks
     * through isReady.
     */
    protected boolean
    m_isReady = false;

    /**
     * Written by the worker thread in performHeavyInit and cleared by drawFrame.
     */
    private boolean
    m_isReady2Init = false;

    /**
     * Cleared by onScreenOff through setScreenOnState and set again in onResume; passed to
     * nativePause.
     */
    private boolean
    m_isScreenOn = true;

    private ScreenReceiver
    m_screenReceiver = null;

    private ChoreographerThread
    m_choreographer_thread = null;

    // ASSETS LIST FILTER
    final static String []
    s_asset_path_filters   =  new String [] {  "music", "sounds"  };

    /**
     * Cache from asset directory to its listing. It is static, so it is shared across instances
     * and never refreshed.
     */
    static Map<String, List<String>>
    s_asset_content_map = new HashMap<String, List<String>>();

    /**
     * Only names containing "music" or "sounds" are looked up; all other names return false
     * without touching the asset manager. Existence is checked against a cached listing of the
     * parent directory.
     */
    public boolean
    assetFileExists(String asset_fname)
    {
        boolean asset_exists = false;

        boolean is_acceptable_asset_path = false;
        for(String ap:s_asset_path_filters)
        {
            if(asset_fname.contains(ap))
            {
                is_acceptable_asset_path = true;
                break;
            }
        }

        if(is_acceptable_asset_path)
        {
            String normalized_asset_fname = StringUtils.trimPathSeparators(asset_fname);
            String dir = "";
            String search = normalized_asset_fname; // may duplicates file name if no path separators found in normalized_asset_fname
            // Example: "sounds/fx/click.ogg" splits at the last separator into dir "sounds/fx" and
            // search "click.ogg". A name with no separator searches the root listing, dir "".
            int separator_pos = normalized_asset_fname.lastIndexOf(File.separatorChar);
            if(separator_pos != -1)
            {
                dir = normalized_asset_fname.substring(0, separator_pos);
                search = normalized_asset_fname.substring(separator_pos + 1);
            }

            // Each directory is listed at most once per process, after which lookups are
            // in-memory.
            if(!s_asset_content_map.containsKey(dir))
            {
                AssetManager assets = getAssets();
                try
                {
                    String [] results = assets.list(dir);
                    s_asset_content_map.put(dir, Arrays.asList(results));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // If listing failed, no entry was stored, so the answer is false and the listing is
            // retried on the next call.
            if(s_asset_content_map.containsKey(dir))
            {
                asset_exists = s_asset_content_map.get(dir).contains(search);
            }

            Log.d("assets", "assetFileExists( " + asset_fname + " ) -> " + String.valueOf(asset_exists));
        }

        return asset_exists;
    }

    /**
     * Returns null when the asset is not found by assetFileExists or openFd fails. openFd throws
     * for compressed assets, so only uncompressed files yield a descriptor.
     */
    protected AssetFileDescriptor getAssetFileDescriptor(String asset_fname)
    {
        AssetFileDescriptor result = null;

        if(assetFileExists(asset_fname))
        {
            try
            {
                result = getAssets().openFd(StringUtils.trimPathSeparators(asset_fname));
            }
            catch(IOException io_exception)
            {
                io_exception.printStackTrace();
            }
        }

        return result;
    }

    // ########################################
    protected AudioPoolThread
    m_audioPool = null;

    /**
     * Audio helpers delegate to the pool and do nothing once onDestroy has dropped it.
     */
    protected final void
    fillSoundMap(String path)
    {
        if(m_audioPool != null)
            m_audioPool.soundLoad(this, path);
    }

    protected final void
    loadBackgroundMusic(String path)
    {
        if(m_audioPool != null)
            m_audioPool.musicLoad(this, path);
    }

    /**
     * Music starts only while the app is in front and the screen is on; otherwise the request is
     * dropped, not deferred.
     */
    public void
    playBackgroundMusic( String music_file_name, float gain, boolean looped )
    {
        if(m_audioPool != null)
        {
            if(appInFront && m_isScreenOn)
                m_audioPool.musicPlay( music_file_name, gain, looped );
        }
    }

    /**
     * pause=true pauses the music track, false resumes it. It is used around engine init and
     * splash hiding.
     */
    private void
    pauseBackgroundMusic(boolean pause)
    {
        if(m_audioPool != null)
        {
            if(pause)
                m_audioPool.musicPause();
            else
                m_audioPool.musicResume();
        }
    }

    public void
    stopBackgroundMusic()
    {
        if(m_audioPool != null)
            m_audioPool.musicStop();
    }

    public void
    setMusicVolume(float volume)
    {
        if (m_audioPool != null)
            m_audioPool.setMusicVolume(volume);
    }

    public void playSoundEffect( String sound_file_name, boolean loop, float gain, float pitch )
    {
        if(m_audioPool != null)
            m_audioPool.soundPlay( sound_file_name, loop, gain, pitch);
    }

    public void
    stopAllSoundEffectsWithName(String soundFileName)
    {
        if(m_audioPool != null)
            m_audioPool.soundStop(soundFileName);
    }

    public boolean
    isMusicActuallyPlaying()
    {
        // Reports false when there is no audio pool.
        return (m_audioPool == null) ? false : m_audioPool.isMusicPlaying();
    }

    public void
    pauseMusicPlayback()
    {
        if(m_audioPool != null)
            m_audioPool.musicPause();
    }

    public void
    resumeMusicPlaybackIfPaused()
    {
        if(m_audioPool != null)
            m_audioPool.musicResume();
    }

    //ADS

    protected WebView
    m_webView = null;

    protected WebViewClient
    m_webViewClient = null;

    private AdView
    m_adView = null;

    private InterstitialAd
    m_interstitialAd = null;

    /**
     * Last requested banner state. The UI-thread task reads it when it runs, so the latest request
     * wins if several are queued.
     */
    private int
    m_adViewVisible = View.GONE;

    /**
     * Requests to show are ignored when native code says ads are disabled; hiding is always
     * allowed. Nothing happens when no banner was created. The visibility change itself is applied
     * on the UI thread.
     */
    public void
    setBannerVisible(boolean is_visible)
    {
        if ((!nativeAdsEnabled() && is_visible) || m_adView == null) {
            return;
        }
        m_adViewVisible = is_visible ? View.VISIBLE : View.GONE;
        runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                Log.v("app", "Set Visibility: " + m_adViewVisible);
                m_adView.setVisibility(m_adViewVisible);
            }
        });
    }

    public void
    setScreenOnState(boolean is_screen_on)
    {
        m_isScreenOn = is_screen_on;
    }

    public void
    showHeyZapView(String zone)
    {

    }
    //SPOOKY HOUSE FULL SCREEN BANNER
    public void
    showSpookyFullscreenBanner(final String banner_url_)
    {
        // Shown only for the free edition, with a network connection, and only while the WebView
        // is not already visible.
        if( nativeIsFree() && isInternetAvailable() )
        {
            if(m_webView != null && m_webView.getVisibility() != View.VISIBLE)
            {
                logAnalyticsEvent("fullscreenHouseBannerShown", "banner_url", banner_url_);

                // The banner page is loaded as a local file under the game data path, e.g. path
                // plus "/" plus the given relative name.
                final String param = "file://" + m_gameDataPath + "/" + banner_url_;
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(m_webView != null)
                        {
                            m_webView.loadUrl(param);
                            m_webView.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // The Handler is created inside a UI-thread task, so it binds to the main looper
                // and the delayed hide runs there.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final Runnable task_hideFullscreenInterstitials = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hideFullscreenInterstitials();
                                    }
                                });
                            }
                        };

                        final Handler handlerHideFullscreenInterstitials = new Handler();
                        // The full-screen banner is hidden automatically 7000 ms after it is
                        // shown.
                        int delay = 7*1000; //milliseconds
                        handlerHideFullscreenInterstitials.postDelayed(task_hideFullscreenInterstitials, delay);
                    }
                });
            }
        }
    }

    /**
     * Hides the WebView if visible and logs the hide event on every call, even when nothing was
     * shown.
     */
    public void
    hideFullscreenInterstitials()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if((m_webView != null) && (m_webView.getVisibility() == View.VISIBLE))
                    m_webView.setVisibility(View.GONE);

                logAnalyticsEvent("hideFullscreenBanner");
            }
        });
    }

    public void
    showPocketChangeShopView()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only logs an analytics event on the UI thread.
                logAnalyticsEvent("showPocketChangeShopView");
            }
        });
    }

    public void
    submitAchievement(String id, double success)
    {
    }

    /**
     * Parses "key:value;key:value" into a map and sends it with the event. Example:
     * "mode:2;score:150" gives {mode=2, score=150}. Only the first two ':'-separated pieces of
     * each entry are kept, so a value containing ':' is cut at that character.
     */
    public void
    logAnalitycsEvent(String eventName, String eventParams)
    {
        Map<String, String> params = new HashMap<String, String>();
        for(String param: eventParams.split(";"))
        {
            String key   = null;
            String value = null;
            for(String kv: param.split(":"))
            {
                if(kv.endsWith(":"))
                    kv = kv.substring(0, kv.length() - 1);

                if(key == null)
                    key = kv;
                else
                if(value == null)
                    value = kv;
            }

            params.put(key, value);
        }

        FlurryAgent.onEvent(eventName, params);
    }

    /**
     * This overload and the ones below build the "name:value;name:value" string that
     * logAnalitycsEvent parses, so names and values must not contain ':' or ';'.
     */
    public void
    logAnalyticsEvent(String eventName)
    {
        logAnalitycsEvent(eventName, "");
    }

    public void
    logAnalyticsEvent(String eventName, String param0_name, String param0_value)
    {
        logAnalitycsEvent(eventName, param0_name + ":" + param0_value);
    }

    public void
    logAnalyticsEvent(String eventName, String param0_name, String param0_value,
                                        String param1_name, String param1_value)
    {
        logAnalitycsEvent(eventName, param0_name + ":" + param0_value + ";" + param1_name + ":" + param1_value);
    }

    public void
    logAnalyticsEvent(String eventName, String param0_name, String param0_value,
                                        String param1_name, String param1_value,
                                        String param2_name, String param2_value)
    {
        logAnalitycsEvent(eventName, param0_name + ":" + param0_value + ";" + param1_name + ":" + param1_value + ";" + param2_name + ":" + param2_value);
    }

    private static final int
    AI_DEVICE_NAME  = 0;

    private static final int
    AI_MODEL_NAME   = 1;

    private static final int
    AI_DEVICE_ID    = 2;

    private static final int
    AI_OS_VERSION   = 3;

    private static final int
    AI_SDK_VERSION  = 4;

    /**
     * Ids 0 to 4 select device name, model, Android id, OS release and SDK level. Any other id
     * returns Build.HOST. The device id case can return null.
     */
    public String
    getDeviceInfo(int devInfoId)
    {
        String info = Build.HOST;

        switch(devInfoId)
        {
            case AI_DEVICE_ID:
                info = getAndroidID();
                break;
            case AI_DEVICE_NAME:
                info = Build.DEVICE;
                break;
            case AI_MODEL_NAME:
                info = Build.MODEL;
                break;
            case AI_OS_VERSION:
                info = Build.VERSION.RELEASE;
                break;
            case AI_SDK_VERSION:
                info = String.valueOf(Build.VERSION.SDK_INT);
                break;
        }

        return info;
    }

    /**
     * Converts pixels to inches using the density bucket, not the exact DPI. Example: density 2.0
     * gives 320 dpi, so 1080 px is 3.375 in.
     */
    public PointF getDisplaySizeInches()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        float dpi = dm.density * DisplayMetrics.DENSITY_DEFAULT;
        float width_inches = dm.widthPixels / dpi;
        float height_inches = dm.heightPixels / dpi;

        return new PointF(width_inches, height_inches);
    }

    //------------------------PURCHASES-----------------------------------

    protected boolean
    m_isInAppPurchasesSupported = false;

    public void
    requestPurchase(String itemId)
    {
    }

    //------NO ADS--------
    public void
    disableAds()
    {
        // Only hides the banner; a later setBannerVisible(true) can show it again if native code
        // still reports ads enabled.
        setBannerVisible(false);
    }

    public boolean
    isInAppPurchasesSupported()
    {
        return m_isInAppPurchasesSupported;
    }

    public void
    setInAppPurchasesSupported(boolean state)
    {
        m_isInAppPurchasesSupported = state;
    }

    //---------OPEN-----------------------------------------------

    public void
    openHTMLFile(final String url, final boolean isInternal)
    {
        final String s = isInternal ? ("file://" + url) : url;

        if(!isInternal && !isInternetAvailable())
        {
            showNoInternetDialog();
        }
        else
        {
            // The banner is hidden on every branch, including the mail and store branches that
            // leave the app.
            setBannerVisible(false);
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if(s.startsWith("mailto:"))
                    {
                        // A mailto link is parsed into recipient, subject and body, then opened
                        // through a chooser using newEmailIntent.
                        MailTo mt = MailTo.parse(s);
                        Intent i = newEmailIntent(GameActivityBase.this, mt.getTo(), mt.getSubject(), mt.getBody());
                        startActivity(Intent.createChooser(i, "Send mail..."));
                    }
                    else
                    if(s.startsWith("play:") || s.startsWith("market:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // play: and market: links go to an external viewer; REORDER_TO_FRONT
                        // brings an existing instance of that activity forward instead of stacking
                        // a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.setData(Uri.parse(s));
                        startActivity(intent);
                    }
                    else
                    {
                        if(m_webView != null)
                        {
                            m_webView.setVisibility(View.VISIBLE);
                            // An empty URL shows the WebView with whatever it last held, without
                            // loading anything.
                            if(!s.isEmpty()) m_webView.loadUrl(s);
                        }
                    }
                }
            });
        }
    }

    public void
    playVideo(String path)
    {
        // Hands the path to any app that views mp4 video; startActivity throws
        // ActivityNotFoundException if none is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(path), "video/mp4");
        startActivity(intent);
    }

    // ----------------------------------------------------------------------

    public boolean
    isInternetAvailable()
    {
        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // True only when an active network exists and is connected or connecting.
        if(cm.getActiveNetworkInfo() != null)
            result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
        Log.v(TAG, "isInetAvailable " + result);

        return result;
    }

    public void
    showNoInternetDialog()
    {
        // Posted to the UI thread, so it can be called from the GL thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(GameActivityBase.this, "No Internet connection..." , Toast.LENGTH_LONG).show();
            }
        });
    }

    public String
    getTmpDir()
    {
        // Absolute path of the app's cache directory, which the system may clear.
        return getCacheDir().getAbsolutePath();
    }

    //------------------------SCORELOOP-----------------------------------
    private ProgressDialog
    m_uploadScoreProgressDialog = null;

    private Handler
    m_ScoreSubmitHandler = null;

    private boolean
    m_scoreloopActivityDisplayed = false;

    private int
    m_gameMode = 0;

    private String
    m_gameModeName = "";

    private int
    m_gameResult = 0;

    private float
    m_gameMinorResult = 0;

    /**
     * The numeric overload also sets the mode name to the number's text, e.g. mode 3 gives "3".
     */
    public void
    initScore(int gameMode, int gameResult, float gameMinorResult)
    {
        m_gameMode  = gameMode;
        m_gameModeName = String.valueOf(gameMode);
        m_gameResult = gameResult;
        m_gameMinorResult = gameMinorResult;
    }

    /**
     * The string overload leaves the numeric mode from any earlier call unchanged.
     */
    public void initScore(String modeName, int gameResult, float gameMinorResult)
    {
        m_gameModeName = modeName;
        m_gameResult = gameResult;
        m_gameMinorResult = gameMinorResult;
    }

    protected int getGameMode() { return m_gameMode; }

    protected String
    getGameModeName()
    {
        return m_gameModeName;
    }

    protected int getGameResult()
    {
        return m_gameResult;
    }

    protected float
    getGameMinorResult()
    {
        return m_gameMinorResult;
    }

    public void
    submitScoreJNIProxy()
    {
        submitScore();
    }

    public void
    submitScore()
    {
        // Sends only when a handler has been set and the result is positive. arg1 carries the mode
        // and arg2 the result; the minor result is not sent.
        if(m_ScoreSubmitHandler != null && m_gameResult > 0)
        {
            Message msg = Message.obtain();
            msg.arg1 = m_gameMode;
            msg.arg2 = m_gameResult;
            m_ScoreSubmitHandler.sendMessage(msg);
        }
    }

    // -----------------------------

    public void
    showLeaderboards()
    {
        showScore(LEADERBOARD, 0);
    }

    /**
     * View ids accepted by showScore; showLeaderboards passes LEADERBOARD.
     */
    private final int
    USERSCORE = 0;

    private final int
    LEADERBOARD = 1;

    private final int
    PROFILEBOARD = 2;

    private final int
    FRIENDSBOARD = 3;

    /**
     * Protected so subclasses can fill them; the lookups below return null for unknown keys.
     */
    protected Map<String, String>
    m_leaderboard_ids = new HashMap<String, String>();

    protected Map<String, String>
    m_achievement_ids = new HashMap<String, String>();

    protected final boolean
    leaderboardExists(String enum_name)
    {
        return m_leaderboard_ids.containsKey(enum_name);
    }

    protected final boolean
    achievementExists(String enum_name)
    {
        return m_achievement_ids.containsKey(enum_name);
    }

    protected final String
    getLeaderboard(String enum_name)
    {
        return leaderboardExists(enum_name) ? m_leaderboard_ids.get(enum_name) : null;
    }

    protected final String
    getAchievement(String enum_name)
    {
        return achievementExists(enum_name) ? m_achievement_ids.get(enum_name) : null;
    }

    public void
    showScore(int scoreViewId, int gameMode)
    {
        if(isInternetAvailable())
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                }
            });
        }
    }

    // ------------------------------------------------
    private static String toHex(byte[] bytes)
    {
        // Each byte becomes two lowercase hex digits, high nibble first. Example: byte -1 masks to
        // 255 and gives "ff", and byte 10 gives "0a".
        String digits = "0123456789abcdef";
        StringBuilder hex = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
        {
            int bi = 0xff & b;
            hex.append(digits.charAt(bi >> 4)).append(digits.charAt(bi & 0x0f));
        }
        return hex.toString();
    }

    /**
     * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters, or an empty
     * string if encoding, digest lookup or reading fails.
     */
    protected static String getMD5(String str)
    {
        ByteArrayInputStream bais;

        try
        {
            bais = new ByteArrayInputStream(str.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e)
        {
            return "";
        }

        MessageDigest digester = null;

        try
        {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e)
        {
            return "";
        }

        // The byte stream is fed to the digest in chunks of up to 8192 bytes until read returns
        // -1.
        byte[] bytes = new byte[8192];
        int byteCount;

        try
        {
            while ((byteCount = bais.read(bytes)) > 0)
            {
                digester.update(bytes, 0, byteCount);
            }
        } catch (IOException e)
        {
            return "";
        }

        byte[] digest = digester.digest();

        return toHex(digest);
    }

    /**
     * Prefixes the platform ANDROID_ID with "android_", and returns null when the platform has
     * none.
     */
    public final String
    getAndroidID()
    {
        String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        return (android_id == null) ? null : ("android_" + android_id);
    }

    /**
     * Builds a signed request on the UI thread. The hash covers the device id, the pearl count and
     * the application salt, and the URL carries the device id, count and hash. A numeric reply is
     * passed to native code as the saved count.
     */
    public void savePearlsToServer(final int pearls)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AsyncHttpRequest savePearls = new AsyncHttpRequest(1,
                        new AsyncHttpRequest.Listener()
                        {
                            @Override
                            public void onRequestSucceeded(int request_cookie, String resultMessage)
                            {
                                // Cookie 1 identifies this request in the shared listener
                                // interface; other cookies are ignored.
                                if(request_cookie == 1)
                                {
                                    try
                                    {
                                        // A reply that is not an integer is ignored, so native
                                        // code gets neither a success nor a failure call.
                                        nativeOnPearlsSavedSuccessfully(Integer.parseInt(resultMessage));
                                    }
                                    catch (NumberFormatException nan_exc)
                                    {
                                        //do nothing
                                    }
                                }
                            }

                            @Override
                            public void onRequestFailed(int request_cookie)
                            {
                                if(request_cookie == 1)
                                    nativeOnFailedToSavePearlsToServer();
                            }
                        });

                String android_id = getAndroidID();
                // Without an Android id, nothing is sent and neither native callback fires.
                if(android_id != null)
                {
                    GameApp app = (GameApp)getApplication();

                    StringBuffer buff = new StringBuffer(1000);

                    // Hash input example: id "android_x" and 150 pearls give "android_x150"
                    // followed by the salt.
                    buff.append(android_id).append(pearls).append(app.getSALT());
                    String md5 = getMD5(buff.toString());

                    // StringBuffer.delete clamps the end index to the current length, so for input
                    // up to 1000 characters this empties the buffer for reuse as the URL.
                    buff.delete(0, 1000);

                    buff.append("http://game-server.example/save?device_id=");
                    buff.append(android_id);
                    buff.append("&coins=");
                    buff.append(pearls);
                    buff.append("&secret=");
                    buff.append(md5);

                    String url = buff.toString();
                    savePearls.execute(url);
                }
            }
        }
        );
    }

    /**
     * Same signing scheme as the save request without a count: the hash covers the device id and
     * the salt. Cookie 2 marks it, and a numeric reply goes to native code as the loaded count.
     */
    public void loadPearlsFromServer()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AsyncHttpRequest loadPearls = new AsyncHttpRequest(2,
                        new AsyncHttpRequest.Listener()
                {
                    @Override
                    public void onRequestSucceeded(int request_cookie, String resultMessage)
                    {
                        if(request_cookie == 2)
                        {
                            try
                            {
                                nativeOnPearlsLoadedSuccessfully(Integer.parseInt(resultMessage));
                            }
                            catch (NumberFormatException nan_exc)
                            {
                                //do nothing
                            }
                        }
                    }

                    // A failed load is not reported to native code.
                    @Override
                    public void onRequestFailed(int request_cookie)
                    {
                        //do nothing
                    }
                });

                String android_id = getAndroidID();
                if(android_id != null)
                {
                    GameApp app = (GameApp)getApplication();

                    StringBuffer buff = new StringBuffer(1000);

                    buff.append(android_id).append(app.getSALT());
                    String md5 = getMD5(buff.toString());

                    buff.delete(0, 1000);

                    buff.append("http://game-server.example/load?device_id=");
                    buff.append(android_id);
                    buff.append("&secret=");
                    buff.append(md5);

                    String url = buff.toString();
                    loadPearls.execute(url);
                }
            }
        });
    }

    // ----------------------------------------------------------------------
    @Override
    public void
    onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }

    @Override
    public void
    onSensorChanged(SensorEvent event)
    {
        // Sensor data is dropped until the engine is ready.
        if(!isReady())
            return;

        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // In portrait configuration, the axes are remapped by display rotation: 0 keeps (x,
            // y), 180 gives (-x, y), 90 gives (y, x), 270 gives (y, -x). z is always passed as-is.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                // Display is vertical: remap the axes according to the display rotation.

                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                {
                    if (rotation == Surface.ROTATION_0)
                    {
                        nativeAccelerated(event.values[0], event.values[1], event.values[2]);
                    }
                    else
                    {
                        nativeAccelerated(-event.values[0], event.values[1], event.values[2]);
                    }
                }
                else
                {
                    if (rotation == Surface.ROTATION_90)
                    {
                        nativeAccelerated(event.values[1], event.values[0], event.values[2]);
                    }
                    else
                    {
                        nativeAccelerated(event.values[1], -event.values[0], event.values[2]);
                    }
                }
            }
            else
            {
                // Display is horizontal.

                nativeAccelerated(event.values[0], event.values[1], event.values[2]);
            }
        }
    }

	/**
	 * Builds an ACTION_SENDTO mailto URI. Subject and body are URI-encoded; the address is
	 * inserted as given.
	 */
	public static Intent
    newEmailIntent(Context context, String address, String subject, String body)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"
                + address + "?subject=" + Uri.encode(subject) + "&body="
                + Uri.encode(body)));
        return intent;
    }

	/**
	 * Total file count, read lazily from native code on the first extracted file.
	 */
	private int
    m_assetsFileNumber = -1;

	/**
	 * Number of files reported extracted so far.
	 */
	private int
    m_currentFileNumber = 0;

	private GameDataManager
    m_gameDataManager = null;

    private SensorManager
    m_sensorManager = null;

    private Sensor
    m_accelerometer = null;

    private Sensor
    m_magnetic = null;

    private String
    m_gameExternalStorageDataPath = null;

    private String
    m_gameDataPath = null;

    private String
    m_gameWriteablePath = null;

    private String
    m_gameAPKPath = null;

    private FontRenderer
    m_fontRenderer = null;

	@Override
	public void
    onFileExtracted()
    {
		// At least 1 is enforced so the percentage below never divides by zero.
		if(m_assetsFileNumber == -1)
        {
		    m_assetsFileNumber = Math.max(1, nativeGetAssetsFileNumber());
        }

	    m_currentFileNumber++;
	    
	    // Example: file 10 of 37 gives 10/37*100 ≈ 27.0, so 27. The clamp keeps extra callbacks
	    // from exceeding 100.
	    int progress = (int)((float)m_currentFileNumber/m_assetsFileNumber*100.0f);
	    progress = Math.max(0,  Math.min(100, progress));
	    if (m_progressBar != null)
        {
			m_progressBar.setProgress(progress);
		}
	}
	
	/**
	 * Stays null when no extraction was needed, in which case progress updates are skipped.
	 */
	ProgressBar
    m_progressBar = null;

	/**
	 * Set to null by hideSplashScreen, which also marks the splash as gone for
	 * isSplashScreenVisible.
	 */
	RelativeLayout
    m_splashRelativeLayout = null;

    /**
     * Synchronized with isSplashScreenVisible. Hiding and dropping the reference happen together,
     * so repeated requests from drawFrame trigger onSplashHidden_private only once.
     */
    private synchronized void
    hideSplashScreen()
    {
        if(m_splashRelativeLayout != null && m_splashRelativeLayout.getVisibility() == View.VISIBLE)
        {
            m_splashRelativeLayout.setVisibility(View.GONE);
            m_splashRelativeLayout = null;

            onSplashHidden_private();
        }
    }

    public synchronized final boolean
    isSplashScreenVisible()
    {
        return m_splashRelativeLayout != null && m_splashRelativeLayout.getVisibility() == View.VISIBLE;
    }

    private boolean
    m_dataNeedsToBeExtracted = false;

	/**
	 * Schedules an alarm delay_sec seconds from now that broadcasts to AlarmReceiver with the
	 * text, app name, type and sound path as extras.
	 */
	public
    void fireNotification(String text, String messageType, int delay_sec)
	{
		Calendar current_time = Calendar.getInstance();
		current_time.setTimeInMillis(System.currentTimeMillis());
		current_time.add(Calendar.SECOND, delay_sec);

        Log.d("SHS_Notification", "fire notification in " + String.valueOf(delay_sec) + " sec");
		
		Intent intent = new Intent(this, AlarmReceiver.class);
		intent.setAction("com.shs." + messageType);

		intent.putExtra("notification_text", text);
		intent.putExtra("notification_title", getString(R_APP_NAME));
		intent.putExtra("notification_type", messageType);
		intent.putExtra("notification_sound_path", getNotificationSoundPath());

		// The same action and request code as cancelAllScheduledNotifications. FLAG_UPDATE_CURRENT
		// replaces the extras of an existing match, so each message type has at most one pending
		// alarm.
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Get the AlarmManager service
		AlarmManager am =  (AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device. Setting the same PendingIntent
		// again replaces the earlier alarm time.
		am.set(AlarmManager.RTC_WAKEUP, current_time.getTimeInMillis(), sender);
	}

    /**
     * Hook for subclasses to supply a notification sound path.
     */
    protected String
    getNotificationSoundPath()
    {
        return "";
    }

    public final String
    getGameExternalStorageDataPath()
    {
        return m_gameExternalStorageDataPath;
    }

    public final String
    getGameDataPath()
    {
        return m_gameDataPath;
    }

    public final String
    getWritablePath()
    {
        return m_gameWriteablePath;
    }

    public final String
    getAPKPath()
    {
        return m_gameAPKPath;
    }

    /**
     * Runs the task on the GL thread. It is silently dropped before the GL view exists.
     */
    public void
    runOnGlSurface(Runnable runnable)
    {
        if(m_glSurfaceView != null)
            m_glSurfaceView.queueEvent(runnable);
    }

    /**
     * Default sound loading reads the sounds path from resources; it is called on the worker
     * thread in performHeavyInit.
     */
    protected void
    fillSoundsMap()
    {
        fillSoundMap(getString(R_APP_SOUNDS_PATH));
    }

    /**
     * Font helpers delegate to the FontRenderer and return null or false when it does not exist.
     */
    public String []
    enumSysFontNames()
    {
        return (m_fontRenderer != null) ? m_fontRenderer.enumSysFontNames() : null;
    }

    public void
    initRenderTypeface(String typeface_name)
    {
        if(m_fontRenderer != null)
            m_fontRenderer.initTypeface(typeface_name);
    }

    public boolean
    canRenderSymbol(char ch)
    {
        return (m_fontRenderer != null) ? m_fontRenderer.hasSymbol(ch) : false;
    }

    /**
     * Falls back to ImageBuffer.empty() when there is no FontRenderer, so callers always receive a
     * buffer object.
     */
    public ImageBuffer
    renderA8R8G8B8Text(String text, float size_in_pix, int precalculated_color, boolean use_antialiacing)
    {
        if(m_fontRenderer != null)
            return m_fontRenderer.renderA8R8G8B8Text(text, size_in_pix, precalculated_color, use_antialiacing);

        return ImageBuffer.empty();
    }

    // ---------------------------------------------------------------------------------

    public boolean
    isChartBoostInterstitialAdAvailable()
    {
        // Availability checks only ask whether content is cached for the location; they never
        // request it.
        return Chartboost.hasInterstitial(chartboost_location_interstitial);
    }

    public boolean
    isChartBoostVideoAdAvailable()
    {
        return Chartboost.hasInterstitial(chartboost_location_video);
    }

    public boolean
    isChartBoostRewardedVideoAdAvailable()
    {
        return Chartboost.hasRewardedVideo(chartboost_location_rewarded_video);
    }

    /**
     * Shows on the UI thread when content is cached. Otherwise it only requests caching, so this
     * call shows nothing and a later call may succeed.
     */
    public void
    showChartBoostInterstitialAd()
    {
        if(Chartboost.hasInterstitial(chartboost_location_interstitial))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Chartboost.showInterstitial(chartboost_location_interstitial);
                }
            });
        }
        else
        {
            Chartboost.cacheInterstitial(chartboost_location_interstitial);
        }
    }

    /**
     * Same show-or-cache pattern as the interstitial, at the video location.
     */
    public void
    showChartBoostVideoAd()
    {
        if(Chartboost.hasInterstitial(chartboost_location_video))
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Chartboost.showInterstitial(chartboost_location_video);
                }
            });
        }
        else
        {
            Chartboost.cacheInterstitial(chartboost_location_video);
        }
    }

    /**
     * Same show-or-cache pattern, using the rewarded-video API.
     */
    public void
    showChartBoostRewardedVideoAd()
    {
        if(Chartboost.hasRewardedVideo(chartboost_location_rewarded_video)) {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Chartboost.showRewardedVideo(chartboost_location_rewarded_video);
                }
            });
        }
        else
        {
            Chartboost.cacheRewardedVideo(chartboost_location_rewarded_video);
        }
    }


    public void
    sendJsonPOSTRequest(String request_buffer, final String url_to_send_to)
    {
        // A null body sends nothing and produces no native callback.
        if(request_buffer == null)
            return;

        Log.d("GameActivityBase", ">>> " + request_buffer);

        // Sending
        final String request_buffer_copy = request_buffer;

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both outcomes go to native code on the GL thread: success with the reply text,
                // failure with null. Cookie 1 filters the shared listener interface.
                AsyncHttpPostJSONRequest postJSONRequest = new AsyncHttpPostJSONRequest(1,
                        new AsyncHttpPostJSONRequest.Listener()
                        {
                            @Override
                            public void onRequestSucceeded(int request_cookie, final String result)
                            {
                                Log.d("JSON", "AsyncHttpPostJSONRequest::Listener::onRequestSucceeded(" + request_cookie + ", " + result + ")");

                                if(request_cookie == 1)
                                {
                                    Log.d("AsyncHttpPostJSONRequest::Listener::onRequestSucceeded", result);

                                    runOnGlSurface(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            nativeOnJSONPostRequestCompleted(true, result);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onRequestFailed(int request_cookie)
                            {
                                if(request_cookie == 1)
                                {
                                    runOnGlSurface(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            nativeOnJSONPostRequestCompleted(false, null);
                                        }
                                    });
                                }
                            }
                        });

                // A null or empty target URL falls back to the built-in default endpoint.
                postJSONRequest.execute(    ((url_to_send_to == null) || url_to_send_to.isEmpty()) ?
                                            "http://json-server.example/rest" :
                                            url_to_send_to
                                            ,request_buffer_copy
                                        );
            }
        });
    }
}

// END OF FILE
