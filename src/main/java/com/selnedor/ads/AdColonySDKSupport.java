/*
 * Connects the game activity to the AdColony SDK for one interstitial zone and one rewarded zone.
 * The constructor configures the SDK with the app id and both zone ids, registers this object for
 * availability and reward callbacks, and passes the same ids to native code. The activity forwards
 * its pause, resume and back events through the matching methods. Availability checks and show
 * requests pick a zone by indexing ZONE_IDs with the type constants. Show requests are posted to
 * the UI thread, and the reward outcome goes back to native code through the native methods.
 */
package com.selnedor.ads;

import android.widget.Toast;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.selnedor.game.shared.GameActivityBase;

/**
 * Acts as its own SDK listener, so every ad built in the show methods reports back to this
 * instance.
 */
@SuppressWarnings("unused")
public class AdColonySDKSupport implements AdColonyAdAvailabilityListener, 
                                            AdColonyV4VCListener,
                                            AdColonyAdListener {
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final String RESOURCE_TYPE = "string";
    /**
     * Names of string resources, all of RESOURCE_TYPE, that hold the ids this class is built with.
     */
    public static final String R_APP_ID = "app_adcolony_app_id";
    public static final String R_INTERSTITIAL_ZONE_ID = "app_adcolony_interstitial_zone_id";
    public static final String R_REWARDED_ZONE_ID = "app_adcolony_rewarded_zone_id";
    /**
     * The type constants double as indexes into ZONE_IDs: 0 picks the interstitial zone and 1 the
     * rewarded zone.
     */
    public static final int InterstitialAd_Type = 0;
    public static final int RewardedAd_Type = 1;
////////////////////////////////////////////////////////////////////////////////////////////////////
    private final GameActivityBase m_game_activity;

    private final String APP_ID;
    private final String[] ZONE_IDs;
////////////////////////////////////////////////////////////////////////////////////////////////////
    public AdColonySDKSupport(GameActivityBase game_activity,
                              String app_id,
                              String interstitial_zone_id,
                              String rewarded_video_zone_id) {
        m_game_activity = game_activity;

        APP_ID = app_id;
        // The order here must match the type constants. The same array goes to the SDK and to
        // native code, so both sides see index 0 as interstitial and index 1 as rewarded.
        ZONE_IDs = new String[] {interstitial_zone_id, rewarded_video_zone_id};

        // The option string is passed verbatim. The zone array passed here is the one later
        // indexed by the type constants.
        AdColony.configure(m_game_activity, "version:1.0,store:google", APP_ID, ZONE_IDs);
        AdColony.addAdAvailabilityListener(this);
        AdColony.addV4VCListener( this );
        // Native code gets the identical app id and zone list, in the same order as the SDK.
        nativeSetAdColony(APP_ID, ZONE_IDs);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void pause() {
        AdColony.pause();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void resume() {
        // Resume needs the activity again, unlike pause.
        AdColony.resume(m_game_activity);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void backPressed() {
        // The activity calls this before its own back handling.
        AdColony.onBackPressed();
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdColonyAdAvailabilityChange( boolean available, String zone_id ) {
        // Not doing anything with this
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Not doing anything with this
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        // Not doing anything with this
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onAdColonyV4VCReward( AdColonyV4VCReward reward ) {
        // A failed reward only notifies native code and shows no toast. On success, an amount of 5
        // and a name of "Coins" give the toast "5 Coins awarded!", and then native code receives
        // 5.
        if ( reward.success() ) {
            int amount = reward.amount();
            String name = reward.name();
            Toast.makeText( m_game_activity,
                            amount + " " + name + " awarded!",
                            Toast.LENGTH_LONG).show();
            // Only the amount crosses to native code; the reward name is used just for the toast.
            this.nativeAdColonyDidCompleteRewardedVideo(amount);
        } else {
            this.nativeAdColonyFailedRewardedVideo();
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isAdAvailable(String zone_id) {
        // A zone counts as available only when its status string is exactly "active"; any other
        // status gives false.
        return AdColony.statusForZone(zone_id).equals("active");
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isInterstitialVideoAdAvailable() {
        return isAdAvailable(ZONE_IDs[InterstitialAd_Type]);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isRewardedVideoAdAvailable() {
        return isAdAvailable(ZONE_IDs[RewardedAd_Type]);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showInterstitialAd() {
        // Posts the work and returns at once, so the ad appears later on the UI thread rather than
        // during this call.
        m_game_activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // A null interstitial zone id makes the request do nothing, with no callback.
                    if (ZONE_IDs[InterstitialAd_Type] != null) {
                        AdColonyVideoAd ad = new AdColonyVideoAd(ZONE_IDs[InterstitialAd_Type])
                                .withListener(AdColonySDKSupport.this);
                        ad.show();
                    }
                }
            }
        );
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showRewardedAd() {
        m_game_activity.runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    // The rewarded ad shows a confirmation dialog before the video and a results
                    // dialog after it. The reward itself arrives through onAdColonyV4VCReward, via
                    // the V4VC listener added in the constructor.
                    AdColonyV4VCAd ad = new AdColonyV4VCAd( ZONE_IDs[RewardedAd_Type] )
                            .withConfirmationDialog()
                            .withResultsDialog()
                            .withListener(AdColonySDKSupport.this);
                    ad.show();
                }
            }
        );
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public native void nativeSetAdColony            ( String app_id, String... zone_ids );
    /**
     * Implemented in native code; reward_amt carries the amount reported by the SDK reward.
     */
    public native void nativeAdColonyDidCompleteInterstitialVideo();
    public native void nativeAdColonyFailedInterstitialVideo();
    public native void nativeAdColonyDidCompleteRewardedVideo       ( int reward_amt );
    public native void nativeAdColonyFailedRewardedVideo       ();
////////////////////////////////////////////////////////////////////////////////////////////////////
}
