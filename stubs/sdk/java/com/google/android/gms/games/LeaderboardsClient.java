// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

public class LeaderboardsClient
{
    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    /**
     * Firebase's Play Games client sends the score to Google's servers; this stub only keeps it in
     * PlayGames.
     */
    public void submitScore(String leaderboard_id, long score)
    {
        if(!PlayGames.s_signedIn)
            return;
        if(!PlayGames.s_scores.containsKey(leaderboard_id))
            PlayGames.s_scores.put(leaderboard_id, new ArrayList<Long>());
        PlayGames.s_scores.get(leaderboard_id).add(score);
    }

    public Task<Intent> getLeaderboardIntent(String leaderboard_id)
    {
        return new Task<Intent>(new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboard_id));
    }

    public Task<Intent> getAllLeaderboardsIntent()
    {
        return new Task<Intent>(new Intent(ACTION_VIEW_LEADERBOARD));
    }
}
