// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class GamesSignInClient
{
    /** Signs the player in unless PlayGames.setSignInAvailable(false) was called. */
    public Task<AuthenticationResult> signIn()
    {
        PlayGames.s_signedIn = PlayGames.s_signInAvailable;
        return new Task<AuthenticationResult>(new AuthenticationResult(PlayGames.s_signedIn));
    }
}
