// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of AdColonySDKSupport.
package engine;

import com.selnedor.ads.AdColonySDKSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * No AdColony engine code runs: each method only records its call in NativeEngine, with the real
 * ad object as receiver.
 */
@Implements(AdColonySDKSupport.class)
public class ShadowAdColonySDKSupport
{
    @RealObject
    private AdColonySDKSupport m_real;

    @Implementation
    protected void nativeSetAdColony(String app_id, String... zone_ids)
    {
        NativeEngine.callOn(m_real, null, "nativeSetAdColony", app_id, zone_ids);
    }

    @Implementation
    protected void nativeAdColonyDidCompleteInterstitialVideo()
    {
        NativeEngine.callOn(m_real, null, "nativeAdColonyDidCompleteInterstitialVideo");
    }

    @Implementation
    protected void nativeAdColonyFailedInterstitialVideo()
    {
        NativeEngine.callOn(m_real, null, "nativeAdColonyFailedInterstitialVideo");
    }

    @Implementation
    protected void nativeAdColonyDidCompleteRewardedVideo(int reward_amt)
    {
        NativeEngine.callOn(m_real, null, "nativeAdColonyDidCompleteRewardedVideo", reward_amt);
    }

    @Implementation
    protected void nativeAdColonyFailedRewardedVideo()
    {
        NativeEngine.callOn(m_real, null, "nativeAdColonyFailedRewardedVideo");
    }
}
