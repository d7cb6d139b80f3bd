/*
 * Forwards only the screen-off action to the reaction given at construction; any other broadcast
 * it receives is ignored.
 */
package com.selnedor.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the screen-off broadcast on to its reaction.
 */
public class ScreenReceiver extends BroadcastReceiver
{
    private final IScreenOffReaction m_reaction;

    public ScreenReceiver(IScreenOffReaction reaction)
    {
        m_reaction = reaction;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Calling equals on the constant makes an intent with no action give false rather than
        // fail.
        if(Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
        {
            m_reaction.onScreenOff();
        }
    }
}
