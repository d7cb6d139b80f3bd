// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of GameActivityBase.
package engine;

import android.content.res.AssetManager;
import com.selnedor.game.shared.GameActivityBase;
import org.robolectric.shadows.ShadowActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No method here runs engine code. Each one records its name and arguments in NativeEngine with no
 * receiver, then returns the value a test set, or else false, 0 or an empty String[].
 */
@Implements(GameActivityBase.class)
public class ShadowGameActivityBase extends ShadowActivity
{
    @Implementation
    protected void nativeInit(AssetManager asset_manager, String data_path, String writable_path, String currentLocale, String package_list, int maxDisplaySide)
    {
        // Loads nothing from the asset manager or the paths. It only records what it was given.
        NativeEngine.call(null, "nativeInit", asset_manager, data_path, writable_path, currentLocale, package_list, maxDisplaySide);
    }

    @Implementation
    protected void nativeOnGameActivityDestroy()
    {
        NativeEngine.call(null, "nativeOnGameActivityDestroy");
    }

    @Implementation
    protected void nativeSleep(long millis, boolean sleeping)
    {
        NativeEngine.call(null, "nativeSleep", millis, sleeping);
    }

    @Implementation
    protected void nativeInitGL(int width, int height)
    {
        NativeEngine.call(null, "nativeInitGL", width, height);
    }

    @Implementation
    protected void nativeOnSizeChanged(int width, int height)
    {
        NativeEngine.call(null, "nativeOnSizeChanged", width, height);
    }

    @Implementation
    protected void nativeDrawFrame()
    {
        NativeEngine.call(null, "nativeDrawFrame");
    }

    @Implementation
    protected void nativeYield()
    {
        NativeEngine.call(null, "nativeYield");
    }

    @Implementation
    protected void nativeStop()
    {
        NativeEngine.call(null, "nativeStop");
    }

    @Implementation
    protected void nativePause(boolean isScreenOn)
    {
        NativeEngine.call(null, "nativePause", isScreenOn);
    }

    @Implementation
    protected void nativeResume()
    {
        NativeEngine.call(null, "nativeResume");
    }

    @Implementation
    protected void nativeAccelerated(float x, float y, float z)
    {
        NativeEngine.call(null, "nativeAccelerated", x, y, z);
    }

    @Implementation
    protected void nativeAddPearls(int pearls)
    {
        NativeEngine.call(null, "nativeAddPearls", pearls);
    }

    @Implementation
    protected void nativeSetChallengeMode(boolean enabled)
    {
        NativeEngine.call(null, "nativeSetChallengeMode", enabled);
    }

    @Implementation
    protected boolean nativeStartSkillzGame(String card_id, int wager)
    {
        // A Skillz game never starts unless a test sets true as the answer for this name.
        return NativeEngine.<Boolean>call(false, "nativeStartSkillzGame", card_id, wager);
    }

    @Implementation
    protected void nativeAbandonSkillzGame()
    {
        NativeEngine.call(null, "nativeAbandonSkillzGame");
    }

    @Implementation
    protected void nativeChartboostFailedRewardedVideo()
    {
        NativeEngine.call(null, "nativeChartboostFailedRewardedVideo");
    }

    @Implementation
    protected void nativeChartboostDidCompleteRewardedVideo(int reward)
    {
        NativeEngine.call(null, "nativeChartboostDidCompleteRewardedVideo", reward);
    }

    @Implementation
    protected String[] nativeGetInAppProductsSKUs()
    {
        // With no answer set, the product list is empty, not null.
        return NativeEngine.<String[]>call(new String[0], "nativeGetInAppProductsSKUs");
    }

    @Implementation
    protected boolean nativeIsInAppProductConsumable(String productId)
    {
        return NativeEngine.<Boolean>call(false, "nativeIsInAppProductConsumable", productId);
    }

    @Implementation
    protected boolean nativeIsExitButtonEnabled()
    {
        return NativeEngine.<Boolean>call(false, "nativeIsExitButtonEnabled");
    }

    @Implementation
    protected boolean nativeMenuBack()
    {
        return NativeEngine.<Boolean>call(false, "nativeMenuBack");
    }

    @Implementation
    protected void nativeContextMenu()
    {
        NativeEngine.call(null, "nativeContextMenu");
    }

    @Implementation
    protected int nativeGetAssetsUnpackedSize()
    {
        // Unpacked size and file count are 0 unless a test sets them.
        return NativeEngine.<Integer>call(0, "nativeGetAssetsUnpackedSize");
    }

    @Implementation
    protected int nativeGetAssetsFileNumber()
    {
        return NativeEngine.<Integer>call(0, "nativeGetAssetsFileNumber");
    }

    @Implementation
    protected String[] nativeGetRegisteredNotificationTypes()
    {
        return NativeEngine.<String[]>call(new String[0], "nativeGetRegisteredNotificationTypes");
    }

    @Implementation
    protected boolean nativeAdsEnabled()
    {
        return NativeEngine.<Boolean>call(false, "nativeAdsEnabled");
    }

    @Implementation
    protected boolean nativeIsFree()
    {
        return NativeEngine.<Boolean>call(false, "nativeIsFree");
    }

    @Implementation
    protected boolean nativeShouldShowBannerCurrently()
    {
        return NativeEngine.<Boolean>call(false, "nativeShouldShowBannerCurrently");
    }

    @Implementation
    protected boolean nativeIsUserPlaying()
    {
        return NativeEngine.<Boolean>call(false, "nativeIsUserPlaying");
    }

    @Implementation
    protected void nativeSendEvent(int eventType, int pointerId, float x, float y)
    {
        NativeEngine.call(null, "nativeSendEvent", eventType, pointerId, x, y);
    }

    @Implementation
    protected void nativeSetChartboost(String id, String signature)
    {
        NativeEngine.call(null, "nativeSetChartboost", id, signature);
    }

    @Implementation
    protected void nativeOnJSONPostRequestCompleted(boolean success, String result)
    {
        NativeEngine.call(null, "nativeOnJSONPostRequestCompleted", success, result);
    }

    @Implementation
    protected void nativeOnScoreloopTOSAccepted()
    {
        NativeEngine.call(null, "nativeOnScoreloopTOSAccepted");
    }

    @Implementation
    protected void nativeOnPurchaseStateChanged(String productId, int state)
    {
        NativeEngine.call(null, "nativeOnPurchaseStateChanged", productId, state);
    }

    @Implementation
    protected void nativeOnPearlsLoadedSuccessfully(int pearls)
    {
        NativeEngine.call(null, "nativeOnPearlsLoadedSuccessfully", pearls);
    }

    @Implementation
    protected void nativeOnPearlsSavedSuccessfully(int pearls)
    {
        NativeEngine.call(null, "nativeOnPearlsSavedSuccessfully", pearls);
    }

    @Implementation
    protected void nativeOnFailedToSavePearlsToServer()
    {
        NativeEngine.call(null, "nativeOnFailedToSavePearlsToServer");
    }
}
