// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of GameEngineActivity.
package engine;

import com.selnedor.game.ge.GameEngineActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameEngineActivity.class)
public class ShadowGameEngineActivity extends ShadowGameActivityBase
{
    @Implementation
    protected void nativeOnTokenRefresh(boolean registration_succeded, String registration_token)
    {
        NativeEngine.call(null, "nativeOnTokenRefresh", registration_succeded, registration_token);
    }

    /**
     * Gives false unless a test sets an answer, and processes no FCM data.
     */
    @Implementation
    protected boolean nativeTryToProcessFCM(String[] notification_keys, boolean is_activation)
    {
        return NativeEngine.<Boolean>call(false, "nativeTryToProcessFCM", notification_keys, is_activation);
    }
}
