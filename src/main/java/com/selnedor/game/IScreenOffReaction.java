package com.selnedor.game;

/**
 * Told by ScreenReceiver when the screen goes off.
 */
public interface IScreenOffReaction
{
    void onScreenOff();
}
