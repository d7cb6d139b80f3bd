// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.games;

public class AchievementsClient
{
    public void unlock(String achievement_id)
    {
        if(PlayGames.s_signedIn)
            PlayGames.s_unlocked.add(achievement_id);
    }
}
