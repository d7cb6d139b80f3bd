// Stand-in for the Chartboost SDK (not served), with the members the game calls; see README.
// No ad network is reached: an ad asked for is cached at once, and a shown ad runs through the
// delegate's callbacks. A shown ad stays on screen until back closes it.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost
{
    private static ChartboostDelegate s_delegate = new ChartboostDelegate() {};
    private static boolean s_autoCache = false;
    private static final Set<String> s_cachedInterstitials = new HashSet<String>();
    private static final Set<String> s_cachedRewardedVideos = new HashSet<String>();
    private static String s_shownLocation = null;
    private static boolean s_shownIsRewarded = false;
    /**
     * The SDK takes a rewarded video's amount from how the location is set up on the Chartboost
     * dashboard; this stub gives a fixed 10 unless setRewardAmount changes it.
     */
    private static int s_rewardAmount = 10;

    public static String appId = null;
    public static String appSignature = null;

    /** The reward a completed rewarded video gives; 0 plays the video without completing it. */
    public static void setRewardAmount(int reward)
    {
        s_rewardAmount = reward;
    }

    /**
     * The activity is ignored here, whereas the SDK uses it to start itself.
     */
    public static synchronized void startWithAppId(Activity activity, String id, String signature)
    {
        appId = id;
        appSignature = signature;
        s_cachedInterstitials.clear();
        s_cachedRewardedVideos.clear();
        s_shownLocation = null;
    }

    public static void setDelegate(ChartboostDelegate delegate) { s_delegate = delegate; }
    /**
     * This is a no-op here; in the SDK it chooses whether ads show in an activity of their own.
     */
    public static void setImpressionsUseActivities(boolean use_activities) {}
    public static void setAutoCacheAds(boolean auto_cache) { s_autoCache = auto_cache; }

    /**
     * These lifecycle calls are empty here, whereas the SDK uses them to follow the host activity
     * and its ads.
     */
    public static void onCreate(Activity activity) {}
    public static void onStart(Activity activity) {}
    public static void onResume(Activity activity) {}
    public static void onPause(Activity activity) {}
    public static void onStop(Activity activity) {}
    public static void onDestroy(Activity activity) {}

    public static synchronized boolean hasInterstitial(String location)
    {
        return s_cachedInterstitials.contains(location);
    }

    public static synchronized boolean hasRewardedVideo(String location)
    {
        return s_cachedRewardedVideos.contains(location);
    }

    public static synchronized void cacheInterstitial(String location)
    {
        if(s_delegate.shouldRequestInterstitial(location) && s_cachedInterstitials.add(location))
            s_delegate.didCacheInterstitial(location);
    }

    public static synchronized void cacheRewardedVideo(String location)
    {
        if(s_cachedRewardedVideos.add(location))
            s_delegate.didCacheRewardedVideo(location);
    }

    public static synchronized void showInterstitial(String location)
    {
        if(!s_cachedInterstitials.contains(location))
        {
            s_delegate.didFailToLoadInterstitial(location, com.chartboost.sdk.Model.CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        if(s_delegate.shouldDisplayInterstitial(location))
        {
            s_cachedInterstitials.remove(location);
            s_shownLocation = location;
            s_shownIsRewarded = false;
            s_delegate.didDisplayInterstitial(location);
        }
    }

    public static synchronized void showRewardedVideo(String location)
    {
        if(!s_cachedRewardedVideos.contains(location))
        {
            s_delegate.didFailToLoadRewardedVideo(location, com.chartboost.sdk.Model.CBError.CBImpressionError.NO_AD_FOUND);
            return;
        }
        if(s_delegate.shouldDisplayRewardedVideo(location))
        {
            s_cachedRewardedVideos.remove(location);
            s_shownLocation = location;
            s_shownIsRewarded = true;
            s_delegate.willDisplayVideo(location);
            s_delegate.didDisplayRewardedVideo(location);
            if(s_rewardAmount > 0)
                s_delegate.didCompleteRewardedVideo(location, s_rewardAmount);
        }
    }

    /**
     * Closes the ad on screen: true when there was one, so the back press is used up.
     */
    public static synchronized boolean onBackPressed()
    {
        String location = s_shownLocation;
        if(location == null)
            return false;

        s_shownLocation = null;
        if(s_shownIsRewarded)
        {
            s_delegate.didDismissRewardedVideo(location);
            s_delegate.didCloseRewardedVideo(location);
            if(s_autoCache)
                cacheRewardedVideo(location);
        }
        else
        {
            s_delegate.didDismissInterstitial(location);
            s_delegate.didCloseInterstitial(location);
            if(s_autoCache)
                cacheInterstitial(location);
        }
        return true;
    }
}
