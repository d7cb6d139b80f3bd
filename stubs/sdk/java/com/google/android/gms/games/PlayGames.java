// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
// No games server is reached: the player signs in at once, and the scores and achievements sent
// are kept here.
package com.google.android.gms.games;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PlayGames
{
    static boolean s_signInAvailable = true;
    static boolean s_signedIn = false;
    static final Map<String, List<Long>> s_scores = new HashMap<String, List<Long>>();
    static final Set<String> s_unlocked = new HashSet<String>();

    public static GamesSignInClient getGamesSignInClient(Activity activity) { return new GamesSignInClient(); }
    public static LeaderboardsClient getLeaderboardsClient(Activity activity) { return new LeaderboardsClient(); }
    public static AchievementsClient getAchievementsClient(Activity activity) { return new AchievementsClient(); }

    /** Whether the next sign-ins succeed. */
    public static void setSignInAvailable(boolean available) { s_signInAvailable = available; }

    /** The scores sent to a leaderboard, oldest first. */
    public static List<Long> getSubmittedScores(String leaderboard_id)
    {
        return s_scores.containsKey(leaderboard_id) ? s_scores.get(leaderboard_id) : new ArrayList<Long>();
    }

    public static Set<String> getUnlockedAchievements() { return s_unlocked; }
}
