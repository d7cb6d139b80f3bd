/*
 * Checks the audio and text services that a running bubble game activity gives its engine, and
 * reads back what the Robolectric shadows recorded. Sound-effect calls are matched against the
 * ordered event log kept by ShadowAssetSoundPool. Music is checked against the MediaPlayer
 * instances caught by a create listener, and text against the pixel buffers that rendering
 * returns. setUp clears the shared log before each game starts, so entries from earlier tests
 * never shift the indices read here.
 */
package com.selnedor.game.shared;

import android.graphics.Color;
import android.media.MediaPlayer;

import com.selnedor.GameHost;
import com.selnedor.bubbles.BubblesGameActivity;
import com.selnedor.game.util.ImageBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import engine.ShadowAssetSoundPool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioAndTextTest
{
    private BubblesGameActivity game;

    @Before
    public void setUp()
    {
        GameHost.prepareDevice();
        ShadowAssetSoundPool.events.clear();
        game = GameHost.startGame(BubblesGameActivity.class).get();
    }

    /**
     * Builds the log line the pool shadow should write for a play, using the asset's real start
     * offset so the expectation holds however the assets are packed; the asset path is given
     * without a leading slash.
     */
    private String played(String asset, String rest) throws Exception
    {
        return "play offset=" + game.getAssets().openFd(asset).getStartOffset() + " " + rest;
    }

    /**
     * Copies the log while holding its lock, so assertions read a snapshot that later pool events
     * cannot change.
     */
    private static List<String> sounds()
    {
        synchronized(ShadowAssetSoundPool.events)
        {
            return new ArrayList<String>(ShadowAssetSoundPool.events);
        }
    }

    @Test
    public void soundEffectsOfEveryFolderPlayAndStopByAssetPath() throws Exception
    {
        // Leading and trailing slashes are stripped from asset paths, so the stop below with a
        // trailing slash still matches this looping click.
        game.playSoundEffect("/engine_data/sounds/click.wav", true, 0.5f, 1.5f);
        game.playSoundEffect("/engine_data/sounds/none.wav", false, 1f, 1f);
        game.playSoundEffect("game_data/bubbles/sounds/pumpkins/pop.wav/", false, 1f, 1f);
        game.playSoundEffect("/app_data/sounds/bonus.wav", false, 0.25f, 0.5f);
        game.stopAllSoundEffectsWithName("/engine_data/sounds/click.wav/");

        // Plays are logged asynchronously, so the test waits for four entries: three plays and one
        // stop. The missing "none.wav" adds no entry and takes no stream id, so the next plays get
        // streams 2 and 3.
        GameHost.await(() -> sounds().size() == 4);
        assertEquals(played("engine_data/sounds/click.wav", "gain=0.5 loop=-1 rate=1.5 stream=1"), sounds().get(0));
        assertEquals(played("game_data/bubbles/sounds/pumpkins/pop.wav", "gain=1.0 loop=0 rate=1.0 stream=2"), sounds().get(1));
        assertEquals(played("app_data/sounds/bonus.wav", "gain=0.25 loop=0 rate=0.5 stream=3"), sounds().get(2));
        assertEquals("stop stream=1", sounds().get(3));
    }

    @Test
    public void musicPlaysPausesResumesAndStopsOnlyInFront()
    {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        game.setMusicVolume(0.5f);
        game.playBackgroundMusic("/game_data/bubbles/music/theme.wav", 0.8f, true);
        GameHost.await(game::isMusicActuallyPlaying);
        assertTrue(players.get(0).isLooping());
        // Left volume is the track volume times the music volume: 0.8 × 0.5 = 0.4.
        assertEquals(0.4f, org.robolectric.Shadows.shadowOf(players.get(0)).getLeftVolume(), 0.001f);

        game.pauseMusicPlayback();
        GameHost.await(() -> !game.isMusicActuallyPlaying());
        game.resumeMusicPlaybackIfPaused();
        GameHost.await(game::isMusicActuallyPlaying);
        // A track that cannot be found leaves the current music playing, as the check after
        // settling expects.
        game.playBackgroundMusic("/game_data/bubbles/music/no_such_track.wav", 1f, true);
        GameHost.settle();
        assertTrue(game.isMusicActuallyPlaying());
        game.stopBackgroundMusic();
        GameHost.await(() -> !game.isMusicActuallyPlaying());

        // With the app marked as not in front, a new track does not start and no second player is
        // created, so players still holds only the first one.
        GameActivityBase.appInFront = false;
        game.playBackgroundMusic("/game_data/bubbles/music/menu_theme.wav", 1f, false);
        GameHost.settle();
        assertFalse(game.isMusicActuallyPlaying());
        assertEquals(1, players.size());
    }

    /**
     * Native graphics mode makes glyphs rasterize into real pixels, so widths and colours can be
     * compared.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textRendersInItsColourAndGrowsWithIt()
    {
        BubblesGameActivity activity = Robolectric.buildActivity(BubblesGameActivity.class).setup().get();
        ImageBuffer short_text = activity.renderA8R8G8B8Text("Hi", 32f, Color.RED, true);
        ImageBuffer long_text = activity.renderA8R8G8B8Text("Hi there", 32f, Color.RED, true);
        assertTrue(long_text.width > short_text.width);
        assertEquals(short_text.height, long_text.height);
        // The buffer holds one int per pixel, width times height in all.
        assertEquals(short_text.width * short_text.height, short_text.pixels.length);
        boolean red_pixel = false;
        for(int pixel : short_text.pixels)
            red_pixel |= (pixel == Color.RED);
        assertTrue(red_pixel);
        // Empty text gives a zero-width buffer.
        assertEquals(0, activity.renderA8R8G8B8Text("", 32f, Color.RED, true).width);

        assertTrue(activity.canRenderSymbol('A'));
        assertTrue(java.util.Arrays.asList(activity.enumSysFontNames()).contains("DroidSansMono"));
        // The default typeface is proportional, so "iii" is narrower than "WWW"; once the
        // monospaced system font is selected, both widths are equal.
        assertTrue(activity.renderA8R8G8B8Text("iii", 20f, Color.BLACK, false).width
                   < activity.renderA8R8G8B8Text("WWW", 20f, Color.BLACK, false).width);
        activity.initRenderTypeface("DroidSansMono");
        assertEquals(activity.renderA8R8G8B8Text("iii", 20f, Color.BLACK, false).width,
                     activity.renderA8R8G8B8Text("WWW", 20f, Color.BLACK, false).width);
    }

    @Test
    public void onlyMusicAndSoundAssetsAreLookedUp() throws Exception
    {
        // Only sound and music files are found: the packed archive path gets false from
        // assetFileExists and null from getAssetFileDescriptor, and a found file's descriptor
        // starts at the same offset as the asset manager's.
        assertTrue(game.assetFileExists("/game_data/bubbles/music/theme.wav"));
        assertFalse(game.assetFileExists("/game_data/bubbles/music/missing.wav"));
        assertFalse(game.assetFileExists("/packed_data/game_data.zip"));
        assertEquals(game.getAssets().openFd("engine_data/sounds/menu.wav").getStartOffset(),
                     game.getAssetFileDescriptor("/engine_data/sounds/menu.wav").getStartOffset());
        assertNull(game.getAssetFileDescriptor("packed_data/game_data.zip"));
    }
}
