/*
 * Bridges push messages and the push registration token between Android and the game's native
 * code. Launch and new intents store their extras as pending message data. onResume hands the keys
 * to native code and, if native refuses them, retries once the splash is hidden. Two local
 * broadcast receivers are created in onCreate, registered in onResume and unregistered in onPause.
 * One forwards token results; the other sends messages straight to native code when the app is in
 * front, or treats them as a new start intent otherwise. Shared preference flags for "running" and
 * "in front" track the lifecycle. Native calls are posted through runOnGlSurface, except the one
 * in onResume.
 */
package com.selnedor.game.ge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.selnedor.game.GameActivity;

import java.util.Set;

import static com.selnedor.shared.GameEngineConstants.GEC_APP_IN_FRONT;
import static com.selnedor.shared.GameEngineConstants.GEC_APP_IS_RUNNING;

abstract public class GameEngineActivity extends GameActivity
{
    private final static String TAG = "GameEngineActivity";

    /**
     * Latest registration token, taken from a successful broadcast or from preferences after the
     * splash.
     */
    private String  m_fcm_regID;

    /**
     * Set in onResume when native code refused the pending message; consumed once by
     * onSplashHidden.
     */
    private boolean m_start_game_mode_on_splash_hidden = false;
    /**
     * Set by every startGame and cleared when onResume hands the data over, so each intent is
     * processed at most once.
     */
    private boolean m_call_native_start_trigger        = false;

    /**
     * Extras of the current intent, or of the last foreground notification broadcast; getFCMData
     * reads from it.
     */
    private Bundle  m_fcm_msg_data = null;

    private BroadcastReceiver m_fcm_registration_broadcast_receiver = null;
    private BroadcastReceiver m_fcm_notification_broadcast_receiver = null;

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // Replaced so that startGame picks up this intent's extras through getIntent.
        setIntent(intent);

        startGame();
    }

    private void startGame()
    {
        m_call_native_start_trigger = true;

        // Null when the intent has no extras; onResume then takes the normal-mode path.
        m_fcm_msg_data = getIntent().getExtras();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate(" + ( savedInstanceState != null ? savedInstanceState.toString() : "null" ) + ")");

        // Created once per instance; the same receiver objects are registered and unregistered on
        // each resume and pause.
        if( m_fcm_registration_broadcast_receiver == null )
        {
            m_fcm_registration_broadcast_receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    Bundle extras = intent.getExtras();
                    if( extras != null )
                    {
                        // The token is forwarded to native code even on failure, but it is stored
                        // only when registration succeeded.
                        final boolean registration_succeeded = extras.getBoolean("fcm_registration_result", false);
                        final String registration_token = extras.getString("fcm_registration_token");
                        if(registration_succeeded)
                        {
                            m_fcm_regID = registration_token;
                        }
                        // Native calls are posted to the GL surface rather than run on the
                        // broadcast thread.
                        runOnGlSurface(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                nativeOnTokenRefresh(registration_succeeded, registration_token);
                            }
                        });
                    }
                }
            };
        }

        if( m_fcm_notification_broadcast_receiver == null )
        {
            m_fcm_notification_broadcast_receiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( GameEngineActivity.this );

                    // The in-memory appInFront value is the fallback when the preference key is
                    // absent.
                    boolean app_is_active = sharedPref.getBoolean(GEC_APP_IN_FRONT, GameEngineActivity.appInFront);

                    if( app_is_active )
                    {
                        final Bundle msg_data = intent.getExtras();
                        m_fcm_msg_data = msg_data;

                        if( msg_data != null )
                        {
                            runOnGlSurface(new Runnable() {
                                @Override
                                public void run() {
                                    // true marks delivery while the app is active, as opposed to
                                    // false for start-time processing.
                                    nativeTryToProcessFCM(toStringArray(msg_data.keySet()), true);
                                }
                            });
                        }
                    }
                    else
                    {
                        // When the app is not active, the broadcast intent becomes the activity
                        // intent and is handled at the next onResume like a launch.
                        setIntent( intent );

                        startGame();
                    }
                }
            };
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( GameEngineActivity.this );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GEC_APP_IS_RUNNING, true).apply();

        startGame();
    }

    @Override
    protected void onSplashHidden()
    {
        super.onSplashHidden();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        // A stored token is replayed to native code each time the splash is hidden.
        final String fcm_reg_token = sharedPref.getString("fcm_registration_token", "");
        if( !fcm_reg_token.isEmpty() )
        {
            m_fcm_regID = fcm_reg_token;

            runOnGlSurface(new Runnable() {
                @Override
                public void run() {
                    nativeOnTokenRefresh(true, fcm_reg_token);
                }
            });
        }

        if( m_start_game_mode_on_splash_hidden )
        {
            m_start_game_mode_on_splash_hidden = false;

            // Takes whatever data is pending now, which a foreground broadcast may have replaced
            // since onResume.
            final Bundle msg_data = m_fcm_msg_data;
            if( msg_data != null ) // start intent with extra (from notification)
            {
                Log.i(TAG, msg_data.toString());

                runOnGlSurface(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        nativeTryToProcessFCM(toStringArray(msg_data.keySet()), false);
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( GameEngineActivity.this );
        SharedPreferences.Editor editor = sharedPref.edit();
        // Cleared before super.onDestroy so the flag is already false while teardown runs.
        editor.putBoolean(GEC_APP_IS_RUNNING, false).apply();

        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        // Receivers listen only between onResume and onPause, so broadcasts sent while paused are
        // not delivered here.
        if( m_fcm_registration_broadcast_receiver != null )
        {
            LocalBroadcastManager.getInstance(GameEngineActivity.this).unregisterReceiver( m_fcm_registration_broadcast_receiver );
        }

        if( m_fcm_notification_broadcast_receiver != null )
        {
            LocalBroadcastManager.getInstance(GameEngineActivity.this).unregisterReceiver( m_fcm_notification_broadcast_receiver );
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( GameEngineActivity.this );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GEC_APP_IN_FRONT, false).apply();

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( GameEngineActivity.this );
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(GEC_APP_IN_FRONT, true).apply();

        if( m_fcm_registration_broadcast_receiver != null )
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(m_fcm_registration_broadcast_receiver,
                    new IntentFilter("fcm_registration_complete"));
        }

        if( m_fcm_notification_broadcast_receiver != null )
        {
            LocalBroadcastManager.getInstance(GameEngineActivity.this).registerReceiver( m_fcm_notification_broadcast_receiver,
                    new IntentFilter("fcm_notification_intent_filter"));
        }

        // Reset on every resume so a deferral from an earlier resume is not replayed.
        m_start_game_mode_on_splash_hidden = false;

        if(m_fcm_msg_data != null)
        {
            if( m_call_native_start_trigger ) // we process only first arriving intent
            {
                // This native call runs synchronously on the UI thread because its result decides
                // whether to defer; false sets the deferral flag for onSplashHidden.
                m_call_native_start_trigger = false;

                Log.i(TAG, m_fcm_msg_data.toString());

                // if the message could not be processed now, retry once the splash is hidden
                m_start_game_mode_on_splash_hidden = !nativeTryToProcessFCM(toStringArray(m_fcm_msg_data.keySet()), false);
            }
        }
        else
        {
            Log.i(TAG, "start in normal game mode");

            logAnalyticsEvent("GameEngineActivity::onResume - normal mode");
        }
    }

    private String[] toStringArray(Set<String> stringSet)
    {
        // The array is sized to the set, and its order follows the set's iteration order.
        String[] stringArray = new String[stringSet.size()];

        int i = 0;
        for (String str : stringSet)
        {
            stringArray[i++] = str;
        }

        return stringArray;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public String getFCMData( String dataKey )
    {
        // Looks up the key in whichever bundle was last stored in m_fcm_msg_data.
        return m_fcm_msg_data.getString(dataKey);
    }

    public native void nativeOnTokenRefresh(boolean registration_succeded, String registration_token);
    /**
     * Returns whether native code accepted the message; only the call in onResume uses the result.
     */
    public native boolean nativeTryToProcessFCM(String notification_keys[], boolean is_activation);
}
