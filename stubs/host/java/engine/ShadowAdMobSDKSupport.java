// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of AdMobSDKSupport.
package engine;

import com.selnedor.ads.AdMobSDKSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Each method only records its call, with the real object as receiver. No engine code runs.
 */
@Implements(AdMobSDKSupport.class)
public class ShadowAdMobSDKSupport
{
    @RealObject
    private AdMobSDKSupport m_real;

    @Implementation
    protected void nativeSetAdMob(String... ad_unit_ids)
    {
        NativeEngine.callOn(m_real, null, "nativeSetAdMob", ad_unit_ids);
    }

    @Implementation
    protected void nativeAdMobDidCompleteInterstitialAd()
    {
        NativeEngine.callOn(m_real, null, "nativeAdMobDidCompleteInterstitialAd");
    }

    @Implementation
    protected void nativeAdMobFailedInterstitialAd()
    {
        NativeEngine.callOn(m_real, null, "nativeAdMobFailedInterstitialAd");
    }

    @Implementation
    protected void nativeAdMobDidCompleteInterstitialVideo()
    {
        NativeEngine.callOn(m_real, null, "nativeAdMobDidCompleteInterstitialVideo");
    }

    @Implementation
    protected void nativeAdMobFailedInterstitialVideo()
    {
        NativeEngine.callOn(m_real, null, "nativeAdMobFailedInterstitialVideo");
    }
}
