package com.selnedor.game;

import com.selnedor.game.shared.GameAppBase;

/**
 * The Application of every game: gives the game activities the server salt and the store key.
 */
public abstract class GameApp extends GameAppBase
{
    public String getSALT()
    {
        return APP_SECRET;
    }

    // Declared again here so that GameActivity, in this package, may read the key.
    @Override
    protected abstract String publicKey();
}
