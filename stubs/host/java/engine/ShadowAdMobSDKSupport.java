// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of AdMobSDKSupport.
package engine;

import com.selnedor.ads.AdMobSDKSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdMobSDKSupport.class)
public class ShadowAdMobSDKSupport
{
    @Implementation
    protected void nativeSetAdMob(String... ad_unit_ids)
    {
        NativeEngine.call(null, "nativeSetAdMob", ad_unit_ids);
    }

    @Implementation
    protected void nativeAdMobDidCompleteInterstitialAd()
    {
        NativeEngine.call(null, "nativeAdMobDidCompleteInterstitialAd");
    }

    @Implementation
    protected void nativeAdMobFailedInterstitialAd()
    {
        NativeEngine.call(null, "nativeAdMobFailedInterstitialAd");
    }

    @Implementation
    protected void nativeAdMobDidCompleteInterstitialVideo()
    {
        NativeEngine.call(null, "nativeAdMobDidCompleteInterstitialVideo");
    }

    @Implementation
    protected void nativeAdMobFailedInterstitialVideo()
    {
        NativeEngine.call(null, "nativeAdMobFailedInterstitialVideo");
    }
}
