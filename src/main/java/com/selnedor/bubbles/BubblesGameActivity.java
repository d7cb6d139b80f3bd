/*
 * Game activity for the bubble game built on the shared GameActivity. It creates the AdColony
 * helper once the base activity is set up and forwards pause, resume and back-press events to it.
 * It also lists the sound folders, the music folder, Google sign-in permission, one leaderboard
 * mapping and an empty achievement map for the base class to use.
 */
package com.selnedor.bubbles;

import android.os.Bundle;

import com.selnedor.ads.AdColonySDKSupport;
import com.selnedor.game.GameActivity;

public class BubblesGameActivity extends GameActivity {
    //###############################################################################################
    private AdColonySDKSupport m_AdColony = null;
    //###############################################################################################
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        // The base setup runs before the helper is built, because the helper configures the SDK
        // with this activity.
        super.onCreate( savedInstanceState );
        // The app and zone ids come from string resources, in the interstitial-then-rewarded order
        // the helper expects.
        m_AdColony = new AdColonySDKSupport(this,
                                            getString(R.string.app_adcolony_app_id),
                                            getString(R.string.app_adcolony_interstitial_zone_id),
                                            getString(R.string.app_adcolony_rewarded_zone_id));
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onPause() {
        super.onPause();
        // m_AdColony is set in onCreate, which runs before onPause and onResume, so it is not null
        // here.
        m_AdColony.pause();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        m_AdColony.resume();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // AdColony gets the back press before the default back handling runs.
        m_AdColony.backPressed();
        super.onBackPressed();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void fillSoundsMap() {
        // The base sounds are loaded first, then the engine folder and one folder per bubble
        // theme.
        super.fillSoundsMap();

        this.fillSoundMap("/engine_data/sounds/");
        this.fillSoundMap("/game_data/bubbles/sounds/classic/");
        this.fillSoundMap("/game_data/bubbles/sounds/jewels/");
        this.fillSoundMap("/game_data/bubbles/sounds/pumpkins/");
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void preloadAllMusic() {
        this.loadBackgroundMusic("/game_data/bubbles/music");
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected boolean isGoogleSignInAllowed() {
        return( true );
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void initLeaderboards() {
        super.initLeaderboards();
        // Clearing first drops any entries the base class added, so exactly one leaderboard
        // remains. It maps the game-mode key to its string-resource id.
        m_leaderboard_ids.clear();
        m_leaderboard_ids.put("com.selnedor.bubbleshootix.shooter_game_mode.0.leaderboard",
                        getString(R.string.leaderboard_bubble_shootix));
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void initAchivements() {
        // Leaves the achievement map empty, so this game has no achievements.
        m_achievement_ids.clear();
    }
    //---------------------------------------------------------------------------------------------
}
