// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of AdColonySDKSupport.
package engine;

import com.selnedor.ads.AdColonySDKSupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdColonySDKSupport.class)
public class ShadowAdColonySDKSupport
{
    @Implementation
    protected void nativeSetAdColony(String app_id, String... zone_ids)
    {
        NativeEngine.call(null, "nativeSetAdColony", app_id, zone_ids);
    }

    @Implementation
    protected void nativeAdColonyDidCompleteInterstitialVideo()
    {
        NativeEngine.call(null, "nativeAdColonyDidCompleteInterstitialVideo");
    }

    @Implementation
    protected void nativeAdColonyFailedInterstitialVideo()
    {
        NativeEngine.call(null, "nativeAdColonyFailedInterstitialVideo");
    }

    @Implementation
    protected void nativeAdColonyDidCompleteRewardedVideo(int reward_amt)
    {
        NativeEngine.call(null, "nativeAdColonyDidCompleteRewardedVideo", reward_amt);
    }

    @Implementation
    protected void nativeAdColonyFailedRewardedVideo()
    {
        NativeEngine.call(null, "nativeAdColonyFailedRewardedVideo");
    }
}
