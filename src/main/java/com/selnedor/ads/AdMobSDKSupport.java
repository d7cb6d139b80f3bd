/*
 * Drives two AdMob interstitial slots, a plain one and a video one, and hands purchase requests
 * from the plain slot to the game. The constructor builds a slot only when its unit id is non-null
 * and non-empty, starts its first load, and wires listeners. When an ad closes, its slot reloads
 * and native code is told the ad completed; when a load fails, native code is told it failed. A
 * purchase request raised by the plain ad is held in m_iap_purchase until recordPurchaseResult
 * resolves it. The banner id is only stored and passed to native code with the others.
 */
package com.selnedor.ads;

import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.google.android.gms.ads.purchase.InAppPurchaseListener;
import com.selnedor.game.shared.GameActivityBase;
import com.selnedor.game.util.BlockingUIThreadTask;

import java.util.concurrent.Callable;

@SuppressWarnings("unused")
public class AdMobSDKSupport {
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = "AdMobSDKSupport";
    public static final String RESOURCE_TYPE = "string";
    public static final String R_BANNER_AD_UNIT_ID = "admob_banner_ad_unit_id";
    public static final String R_INTERSTITIAL_AD_UNIT_ID = "admob_interstitial_ad_unit_id";
    public static final String R_INTERSTITIAL_VIDEO_AD_UNIT_ID = "admob_interstitial_video_ad_unit_id";
    /**
     * Indexes into AD_UNIT_IDs, in the order the constructor fills it: banner 0, interstitial 1,
     * interstitial video 2.
     */
    public static final int BannerAd_Type = 0;
    public static final int InterstitialAd_Type = 1;
    public static final int InterstitialVideoAd_Type = 2;
////////////////////////////////////////////////////////////////////////////////////////////////////
    public static final int IAP_FAILURE = 0;
    public static final int IAP_SUCCESS = 1;
    public static final int IAP_CANCELED = 2;
    public static final int IAP_INVALID_PRODUCT = 3;
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private final GameActivityBase m_game_activity;

    private final String[] AD_UNIT_IDs;

    /**
     * Each slot stays null when its unit id is null or empty. Every use outside the constructor
     * checks for null first, through requestNewAd or the availability checks.
     */
    InterstitialAd m_interstitial_ad = null;
    InterstitialAd m_interstitial_video_ad = null;

    /**
     * The purchase awaiting a billing result. It is non-null from the purchase request until
     * recordPurchaseResult clears it.
     */
    private InAppPurchase m_iap_purchase = null;
////////////////////////////////////////////////////////////////////////////////////////////////////
    public AdMobSDKSupport(GameActivityBase game_activity,
                           String banner_ad_unit_id,
                           String interstitial_ad_unit_id,
                           String interstitial_video_ad_unit_id) {
        m_game_activity = game_activity;

        // Kept in index order for the native call at the end of the constructor, including ids
        // that are null or empty.
        AD_UNIT_IDs = new String[] {banner_ad_unit_id,
                                    interstitial_ad_unit_id,
                                    interstitial_video_ad_unit_id};

        // An empty id is treated like null, so a resource string of "" leaves this slot unbuilt.
        if ( (interstitial_ad_unit_id != null) && (!interstitial_ad_unit_id.isEmpty()) ) {
            //--------------------------------------------------------------------------------------
            // Create an interstitial ad.
            //--------------------------------------------------------------------------------------
            m_interstitial_ad = new InterstitialAd( m_game_activity );
            m_interstitial_ad.setAdUnitId( interstitial_ad_unit_id );
            m_interstitial_ad.setAdListener( new AdListener() {
                //----------------------------------------------------------------------------------
                @Override
                public void onAdClosed() {
                    // Loading the next ad starts before native code is told the current one
                    // completed, so a fresh ad is already on its way.
                    requestNewAd( m_interstitial_ad );
                    AdMobSDKSupport.this.nativeAdMobDidCompleteInterstitialAd();
                    super.onAdClosed();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdFailedToLoad( int errorCode ) {
                    // No reload is requested here. Loads start only in the constructor and after a
                    // close, so this slot stays unloaded until one of those happens.
                    AdMobSDKSupport.this.nativeAdMobFailedInterstitialAd();
                    super.onAdFailedToLoad(errorCode);
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
                //----------------------------------------------------------------------------------
            } );
            // Only the plain interstitial gets a purchase listener; the video slot has none.
            m_interstitial_ad.setInAppPurchaseListener( new InAppPurchaseListener() {
                //----------------------------------------------------------------------------------
                @Override
                public void onInAppPurchaseRequested( InAppPurchase inAppPurchase ) {
                    // The purchase is stored before the game is asked to buy, so a result recorded
                    // later can find it. A second request before resolution replaces the first.
                    m_iap_purchase = inAppPurchase;
                    m_game_activity.requestPurchase( inAppPurchase.getProductId() );
                }
                //----------------------------------------------------------------------------------
            } );
            // First load for this slot; later loads happen only after a close.
            requestNewAd( m_interstitial_ad );
        }

        if ( (interstitial_video_ad_unit_id != null) && (!interstitial_video_ad_unit_id.isEmpty()) ) {
            //--------------------------------------------------------------------------------------
            // Create an interstitial video ad.
            //--------------------------------------------------------------------------------------
            m_interstitial_video_ad = new InterstitialAd(m_game_activity);
            m_interstitial_video_ad.setAdUnitId(interstitial_video_ad_unit_id);
            // Same lifecycle as the plain slot, but it reports through the video native callbacks.
            m_interstitial_video_ad.setAdListener(new AdListener() {
                //----------------------------------------------------------------------------------
                @Override
                public void onAdClosed() {
                    requestNewAd(m_interstitial_video_ad);
                    AdMobSDKSupport.this.nativeAdMobDidCompleteInterstitialVideo();
                    super.onAdClosed();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdMobSDKSupport.this.nativeAdMobFailedInterstitialVideo();
                    super.onAdFailedToLoad(errorCode);
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }
                //----------------------------------------------------------------------------------
                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
                //----------------------------------------------------------------------------------
            } );
            requestNewAd( m_interstitial_video_ad );
        }

        // Native code receives all three ids, null or empty ones included, so its indexes line up
        // with the type constants.
        nativeSetAdMob(AD_UNIT_IDs);
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    private void requestNewAd(InterstitialAd interstitial_ad) {
        // A null slot is one that was never configured, so the call does nothing.
        if (interstitial_ad != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial_ad.loadAd( adRequest );
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isWaitingForPurchaseResult() {
        // True between a purchase request from an ad and the matching recordPurchaseResult call.
        return m_iap_purchase != null;
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void recordPurchaseResult( int result ) {
        // A call with no pending purchase is ignored. Clearing the field after recording means
        // each purchase gets one result, and later calls do nothing.
        if ( m_iap_purchase != null ) {
            m_iap_purchase.recordPlayBillingResolution( result );
            m_iap_purchase = null;
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isInterstitialAdAvailable() {
        // The loaded check is wrapped in a Callable and handed to BlockingUIThreadTask along with
        // the activity and false. execute() returns the Boolean result, and a missing slot gives
        // false.
        return ( new BlockingUIThreadTask<>(m_game_activity, false, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ( m_interstitial_ad != null ) && m_interstitial_ad.isLoaded();
            }
        } ).execute() );
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public boolean isInterstitialVideoAdAvailable() {
        return ( new BlockingUIThreadTask<>(m_game_activity, false, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return ( m_interstitial_video_ad != null ) && m_interstitial_video_ad.isLoaded();
            }
        } ).execute() );
    }
////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showInterstitialAd() {
        Log.d( TAG, "showInterstitialAd()" );
        m_game_activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                // When the ad is not loaded nothing happens, and no native callback fires for the
                // request.
                if ( isInterstitialAdAvailable() ) {
                    m_interstitial_ad.show();
                }
            }
        } );
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public void showInterstitialVideoAd() {
        Log.d( TAG, "showInterstitialVideoAd()" );
        m_game_activity.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                if ( isInterstitialVideoAdAvailable() ) {
                    m_interstitial_video_ad.show();
                }
            }
        } );
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    public native void nativeSetAdMob(String... ad_unit_ids);

    /**
     * Implemented in native code; each pair reports completion and load failure for one slot.
     */
    public native void nativeAdMobDidCompleteInterstitialAd();

    public native void nativeAdMobFailedInterstitialAd();

    public native void nativeAdMobDidCompleteInterstitialVideo();

    public native void nativeAdMobFailedInterstitialVideo();
////////////////////////////////////////////////////////////////////////////////////////////////////
} // END AdMobSDKSupport
