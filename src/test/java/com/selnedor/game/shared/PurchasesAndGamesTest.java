/*
 * Covers in-app purchases and game services in the bubble game. Purchase outcomes are read from
 * the engine's nativeOnPurchaseStateChanged calls, each holding a product id and a state. Scores,
 * leaderboards and achievements are checked against what PlayGames recorded and against the
 * activities the game starts. setUp allows sign-in before the game starts, then settles so sign-in
 * has finished before each test runs.
 */
package com.selnedor.game.shared;

import android.app.AlertDialog;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.selnedor.GameHost;
import com.selnedor.ads.AdMobSDKSupport;
import com.selnedor.bubbles.BubblesGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;

import engine.NativeEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchasesAndGamesTest
{
    /**
     * A game mode key that the activity maps to the leaderboard id checked below.
     */
    private static final String LEADERBOARD_MODE = "com.selnedor.bubbleshootix.shooter_game_mode.0.leaderboard";

    private BubblesGameActivity game;

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
        PlayGames.setSignInAvailable(true);
        game = GameHost.startGame(BubblesGameActivity.class).get();
        GameHost.settle();
    }

    /**
     * Arguments of the index-th purchase state report, in arrival order.
     */
    private static Object purchaseState(int index)
    {
        return NativeEngine.calls("nativeOnPurchaseStateChanged").get(index).args;
    }

    @Test
    public void purchaseWithoutBillingShowsNotSupportedAndFails()
    {
        // Without billing, a request shows the not-supported dialog and reports failure at once.
        // The negative button opens a help page, and the price falls back to "0.00".
        assertFalse(game.isInAppPurchasesSupported());
        game.requestPurchase("coins_100");
        GameHost.settle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Purchases not supported", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("coins_100", AdMobSDKSupport.IAP_FAILURE), purchaseState(0));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        GameHost.settle();
        Intent help = shadowOf(game).getNextStartedActivity();
        assertEquals("https://help.example/purchases", help.getDataString());
        assertEquals("0.00", game.getProductPrice("coins_100"));
    }

    @Test
    public void purchaseNotVerifiedIsNotReportedBoughtAndUnreachableStoreFails() throws Exception
    {
        // The purchase carries a signature the game does not accept, so it is reported as failed
        // even though billing answered OK.
        Purchase forged = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.selnedor.bubbleshootix\","
                + "\"productId\":\"remove_ads\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"token\"}", "Zm9yZ2Vk");
        game.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                                Collections.singletonList(forged));
        assertEquals(Arrays.asList("remove_ads", AdMobSDKSupport.IAP_FAILURE), purchaseState(0));

        // the engine's flag on, the store still answers nothing: the purchase fails
        game.setInAppPurchasesSupported(true);
        game.requestPurchase("coins_100");
        // Waits for a second state report, since the store's answer comes back asynchronously.
        GameHost.await(() -> NativeEngine.calls("nativeOnPurchaseStateChanged").size() == 2);
        assertEquals(Arrays.asList("coins_100", AdMobSDKSupport.IAP_FAILURE), purchaseState(1));
    }

    @Test
    public void signedInPlayerSubmitsScoresAndOpensLeaderboards()
    {
        // Counts are taken against what the record held before, so only this test's submissions
        // are checked.
        int before = PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size();
        game.initScore(LEADERBOARD_MODE, 1200, 0f);
        game.submitScore();
        assertEquals(Long.valueOf(1200), PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").get(before));
        // A zero score is not submitted, so the count grows by one in all.
        game.initScore(LEADERBOARD_MODE, 0, 0f);
        game.submitScore();
        assertEquals(before + 1, PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size());

        // The leaderboard screen opens on the id mapped to the current mode.
        game.showLeaderboards();
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals("LEADERBOARD_PLACEHOLDER_ID", screen.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));

        // An achievement unlocks only at 100 percent; 50 leaves it locked.
        game.m_achievement_ids.put("first_win", "ACHIEVEMENT_FIRST_WIN");
        game.submitAchievement("first_win", 50.0);
        assertFalse(PlayGames.getUnlockedAchievements().contains("ACHIEVEMENT_FIRST_WIN"));
        game.submitAchievement("first_win", 100.0);
        assertTrue(PlayGames.getUnlockedAchievements().contains("ACHIEVEMENT_FIRST_WIN"));
    }

    @Test
    public void unmappedModeSubmitsNothingAndShowsAllLeaderboards()
    {
        int before = PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size();
        // A mode with no mapping submits nothing, and showScore opens the all-leaderboards screen
        // without an id extra.
        game.initScore("endless_mode", 99, 0f);
        game.submitScore();
        assertEquals(before, PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size());

        game.showScore(1, 0);
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(LeaderboardsClient.ACTION_VIEW_LEADERBOARD, screen.getAction());
        assertNull(screen.getStringExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID));
    }

    @Test
    public void playerNotSignedInSendsNothing()
    {
        // With sign-in unavailable before a new activity starts, both submitting and showing do
        // nothing and no activity is started.
        PlayGames.setSignInAvailable(false);
        BubblesGameActivity offline = GameHost.startGame(BubblesGameActivity.class).get();
        int before = PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size();
        offline.initScore(LEADERBOARD_MODE, 500, 0f);
        offline.submitScore();
        offline.showLeaderboards();
        assertEquals(before, PlayGames.getSubmittedScores("LEADERBOARD_PLACEHOLDER_ID").size());
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
