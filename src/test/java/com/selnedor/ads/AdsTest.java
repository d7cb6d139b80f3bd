/*
 * Drives BubblesGameActivity's Chartboost, AdColony, AdMob and Flurry integrations under
 * Robolectric. It checks both the state the SDK classes expose and the native engine calls that
 * NativeEngine records. setUp prepares the device, sets the rewards the SDKs will report, and
 * launches the game until it is ready. Callbacks posted to the UI thread only land after
 * GameHost.settle, so assertions on them follow a settle or an await.
 */
package com.selnedor.ads;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.purchase.InAppPurchase;
import com.jirbo.adcolony.AdColony;
import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;
import com.selnedor.game.util.BlockingUIThreadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdsTest
{
    /**
     * Kept so tests can drive the lifecycle steps (pause, resume, stop) that the SDK wrappers
     * react to.
     */
    private ActivityController<BubblesGameActivity> controller;
    private BubblesGameActivity game;

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
        // Set before the game starts, so a completed Chartboost video reports 10 and an AdColony
        // reward reports 5 coins.
        Chartboost.setRewardAmount(10);
        AdColony.setReward(true, 5, "coins");
        controller = GameHost.startGame(BubblesGameActivity.class);
        game = controller.get();
    }

    /**
     * Count of recorded calls to the named engine method.
     */
    private static int calls(String method)
    {
        return NativeEngine.calls(method).size();
    }

    @Test
    public void chartboostShowsCachedAdsAndRewardsCompletedVideo()
    {
        assertEquals("chartboost-app-id-placeholder", Chartboost.appId);
        assertEquals(Arrays.asList("chartboost-app-id-placeholder", "chartboost-signature-placeholder"),
                     NativeEngine.calls("nativeSetChartboost").get(0).args);
        // Launching the game has already cached an interstitial, so one is available before any
        // show.
        assertTrue(game.isChartBoostInterstitialAdAvailable());

        game.showChartBoostRewardedVideoAd();
        GameHost.settle();
        // The completion passes the reward amount from setUp, 10, as its single argument.
        assertEquals(Arrays.asList(10), NativeEngine.calls("nativeChartboostDidCompleteRewardedVideo").get(0).args);
        // Back closes the open video instead of leaving the activity, and at this point one
        // failed-reward call has also been recorded.
        game.onBackPressed();
        assertFalse(game.isFinishing());
        assertEquals(1, calls("nativeChartboostFailedRewardedVideo"));

        // shown, the interstitial is no longer cached: the next show caches one instead
        game.showChartBoostInterstitialAd();
        GameHost.settle();
        assertFalse(game.isChartBoostInterstitialAdAvailable());
        game.showChartBoostInterstitialAd();
        assertTrue(game.isChartBoostInterstitialAdAvailable());
    }

    @Test
    public void chartboostVideoClosedEarlyIsFailedReward()
    {
        // With a zero reward the video ends without completion, so only the failure callback
        // reaches the engine.
        Chartboost.setRewardAmount(0);
        game.showChartBoostRewardedVideoAd();
        GameHost.settle();
        game.onBackPressed();
        assertEquals(0, calls("nativeChartboostDidCompleteRewardedVideo"));
        assertEquals(1, calls("nativeChartboostFailedRewardedVideo"));
        // With the video already closed, this second back press reaches the activity and finishes
        // it.
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void adColonyRewardsAndFollowsActivityLifecycle()
    {
        // The receiver of the first nativeSetAdColony call is the wrapper the game made, so its
        // state can be checked directly.
        NativeEngine.Call set = NativeEngine.calls("nativeSetAdColony").get(0);
        assertEquals("app-adcolony-placeholder", set.args.get(0));
        AdColonySDKSupport adcolony = (AdColonySDKSupport) set.receiver;
        assertTrue(adcolony.isInterstitialVideoAdAvailable());
        // While the activity is paused, rewarded ads are unavailable; they become available again
        // on resume.
        controller.pause();
        assertFalse(adcolony.isRewardedVideoAdAvailable());
        controller.resume();
        assertTrue(adcolony.isRewardedVideoAdAvailable());

        adcolony.showRewardedAd();
        GameHost.settle();
        assertEquals("5 coins awarded!", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(5), NativeEngine.calls("nativeAdColonyDidCompleteRewardedVideo").get(0).args);

        // A reward reported as unsuccessful reaches the engine as a failed rewarded video, not as
        // a completion with amount 0.
        AdColony.setReward(false, 0, "coins");
        adcolony.showRewardedAd();
        GameHost.settle();
        assertEquals(1, calls("nativeAdColonyFailedRewardedVideo"));
    }

    @Test
    public void bannerAtTopFollowsEngine()
    {
        ViewGroup content = game.findViewById(android.R.id.content);
        // Child 2 of the content view is the banner, laid out at the top and centered
        // horizontally.
        AdView banner = (AdView) content.getChildAt(2);
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        // The game's request alone does not show the banner: with the engine's default answers it
        // stays gone.
        game.setBannerVisible(true);
        GameHost.settle();
        assertEquals(View.GONE, banner.getVisibility());

        // Once the engine answers that ads are enabled, a banner is due and the game is free, the
        // drawn frames make the banner visible; await gives the UI thread time to apply the
        // change.
        NativeEngine.answer("nativeAdsEnabled", true);
        NativeEngine.answer("nativeShouldShowBannerCurrently", true);
        NativeEngine.answer("nativeIsFree", true);
        GameHost.drawFrames(game, 3);
        GameHost.await(() -> banner.getVisibility() == View.VISIBLE);

        // disableAds hides the banner even though the engine still answers that it should show.
        game.disableAds();
        GameHost.settle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    /** A purchase an ad asks for, recording its resolutions. */
    private static class AdPurchase implements InAppPurchase
    {
        /**
         * Only Play Billing resolutions are recorded; recordResolution stays empty, so the list
         * shows which of the two the wrapper calls.
         */
        final List<Integer> resolutions = new ArrayList<Integer>();
        public String getProductId() { return "remove_ads"; }
        public void recordResolution(int resolution) {}
        public void recordPlayBillingResolution(int resolution) { resolutions.add(resolution); }
    }

    @Test
    public void adMobInterstitialsForNonEmptyIdsAndPurchasesAskedByAds() throws Exception
    {
        // With an empty third id no interstitial video ad is made, so its field stays null and
        // none is ever available.
        AdMobSDKSupport admob = new AdMobSDKSupport(game, "banner-id", "interstitial-id", "");
        assertEquals(Arrays.asList("banner-id", "interstitial-id", ""), NativeEngine.calls("nativeSetAdMob").get(0).args);
        assertNull(admob.m_interstitial_video_ad);
        assertFalse(admob.isInterstitialAdAvailable());
        // Starts as true, so false can only come from the other thread's call; await keeps running
        // the main looper so any work that thread posts to the UI thread can finish.
        final boolean[] from_thread = {true};
        Thread engine_thread = new Thread(() -> from_thread[0] = admob.isInterstitialVideoAdAvailable());
        engine_thread.start();
        GameHost.await(() -> !engine_thread.isAlive());
        assertFalse(from_thread[0]);
        // A callable that throws makes execute return the default it was given.
        assertEquals("fallback", new BlockingUIThreadTask<String>(game, "fallback", () -> { throw new IllegalStateException(); }).execute());

        // Closing and failing to load each reach the engine exactly once, through separate native
        // methods.
        admob.m_interstitial_ad.getAdListener().onAdClosed();
        admob.m_interstitial_ad.getAdListener().onAdFailedToLoad(3);
        assertEquals(1, calls("nativeAdMobDidCompleteInterstitialAd"));
        assertEquals(1, calls("nativeAdMobFailedInterstitialAd"));

        AdPurchase purchase = new AdPurchase();
        // A purchase requested by an ad opens a dialog and reports the product id together with
        // the failure state to the engine.
        admob.m_interstitial_ad.getInAppPurchaseListener().onInAppPurchaseRequested(purchase);
        GameHost.settle();
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("remove_ads", AdMobSDKSupport.IAP_FAILURE), NativeEngine.calls("nativeOnPurchaseStateChanged").get(0).args);
        // Only the first recorded result reaches the purchase; the later success is not passed on.
        admob.recordPurchaseResult(AdMobSDKSupport.IAP_FAILURE);
        admob.recordPurchaseResult(AdMobSDKSupport.IAP_SUCCESS);
        assertEquals(Arrays.asList(AdMobSDKSupport.IAP_FAILURE), purchase.resolutions);
    }

    @Test
    public void analyticsEventsAndSessionsReachFlurry()
    {
        // Offsets past the events already logged at startup, so the two new entries can be checked
        // by position.
        int events = FlurryAgent.getLoggedEvents().size();
        game.logAnalyticsEvent("level_won", "level", "3", "stars", "2");
        // This form takes "key:value" strings and splits each at the colon into the same map
        // shape.
        game.logAnalitycsEvent("shop", "item:bomb");
        assertEquals("level_won {level=3, stars=2}", FlurryAgent.getLoggedEvents().get(events));
        assertEquals("shop {item=bomb}", FlurryAgent.getLoggedEvents().get(events + 1));
        assertEquals("2.6.4", FlurryAgent.getVersionName());

        // Pausing and stopping the activity closes exactly one Flurry session.
        int sessions = FlurryAgent.getOpenSessions();
        controller.pause().stop();
        assertEquals(sessions - 1, FlurryAgent.getOpenSessions());
    }
}
