/*
 * Runs a single worker that executes queued tasks one after another, so all SoundPool and
 * MediaPlayer work, and every map and music field it touches, happens on this thread in call
 * order. Public methods only wrap their work in a task and return. soundLoad or musicLoad must be
 * queued before soundPlay or musicPlay, or the name is unknown; because the queue keeps order, a
 * play call made right after a load finds the path. Sounds map a trimmed asset path to a SoundPool
 * id and the streams it started, while music keeps the path and one current player. The reset task
 * is the last task the thread runs.
 */
package com.selnedor.game;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.selnedor.game.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plays the game's sound effects (a SoundPool) and its background music (a MediaPlayer) from the
 * assets. Every call is queued to this thread, so callers never wait for a file. Sounds and music
 * are named by their asset path; leading and trailing separators do not count.
 */
public class AudioPoolThread extends Thread
{
    private static final String TAG = "AudioPoolThread";
    private static final int MAX_STREAMS = 8;

    /**
     * Filled from any thread; run takes one task at a time and blocks while the queue is empty.
     */
    private final BlockingQueue<Runnable> m_tasks = new LinkedBlockingQueue<Runnable>();
    /**
     * Cleared only by the reset task; volatile so that post on other threads sees it and drops
     * later tasks.
     */
    private volatile boolean m_running = true;

    private final SoundPool m_soundPool = new SoundPool(MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
    private final Map<String, Integer> m_soundIds = new HashMap<String, Integer>();
    /**
     * Stream ids started for each sound path, so soundStop can stop every instance it knows of,
     * including looping ones.
     */
    private final Map<String, List<Integer>> m_soundStreams = new HashMap<String, List<Integer>>();

    /**
     * Maps each known music path to the AssetManager of the context that loaded it, which
     * musicPlay opens the file through.
     */
    private final Map<String, AssetManager> m_musicFiles = new HashMap<String, AssetManager>();
    /**
     * Volatile because isMusicPlaying reads it from the caller's thread; every write happens on
     * this thread.
     */
    private volatile MediaPlayer m_musicPlayer = null;
    private boolean m_musicPaused = false;
    /**
     * Per-track gain from musicPlay times the global volume from setMusicVolume gives the player's
     * volume, e.g. 0.5 × 0.8 = 0.4 on both channels.
     */
    private float m_musicGain = 1.0f;
    private float m_musicVolume = 1.0f;

    public AudioPoolThread()
    {
        super(TAG);
    }

    @Override
    public void run()
    {
        try
        {
            // The flag is checked only between tasks, so the reset task finishes before the thread
            // ends.
            while(m_running)
                m_tasks.take().run();
        }
        catch(InterruptedException e)
        {
            Log.w(TAG, "interrupted");
        }
    }

    private void post(Runnable task)
    {
        // After reset has run, tasks are dropped silently rather than queued to a thread that no
        // longer reads the queue.
        if(m_running)
            m_tasks.add(task);
    }

    /**
     * The asset path of each file of the asset folder.
     */
    private static List<String> listFolder(AssetManager assets, String folder)
    {
        List<String> paths = new ArrayList<String>();
        // With separators trimmed, "sfx/" and "sfx" list the same folder; an empty result lists
        // the asset root, whose names then get no prefix.
        String dir = StringUtils.trimPathSeparators(folder);
        try
        {
            for(String name : assets.list(dir))
                paths.add(dir.isEmpty() ? name : dir + "/" + name);
        }
        catch(IOException e)
        {
            // A folder that cannot be listed gives an empty list, so the caller loads nothing.
            Log.e(TAG, "cannot list " + dir + ": " + e.getMessage());
        }
        return paths;
    }

    public void soundLoad(final Context context, final String folder)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                AssetManager assets = context.getAssets();
                for(String path : listFolder(assets, folder))
                {
                    try
                    {
                        AssetFileDescriptor file = assets.openFd(path);
                        // The id is stored at once, while SoundPool may still be decoding the
                        // file; loading the same path again replaces its id in the map.
                        m_soundIds.put(path, m_soundPool.load(file, 1));
                        file.close();
                    }
                    catch(IOException e)
                    {
                        Log.e(TAG, "cannot load " + path + ": " + e.getMessage());
                    }
                }
                Log.d(TAG, m_soundIds.size() + " sounds loaded");
            }
        });
    }

    public void soundPlay(final String name, final boolean loop, final float gain, final float pitch)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                String path = StringUtils.trimPathSeparators(name);
                Integer sound_id = m_soundIds.get(path);
                if(sound_id == null)
                {
                    Log.w(TAG, "sound not loaded: " + name);
                    return;
                }

                // Both channels get gain; loop -1 repeats until stopped and 0 plays once. play
                // returns 0 when the sound could not start, for example while it is still loading,
                // and then nothing is recorded.
                int stream_id = m_soundPool.play(sound_id, gain, gain, 1, loop ? -1 : 0, pitch);
                if(stream_id != 0)
                {
                    if(!m_soundStreams.containsKey(path))
                        m_soundStreams.put(path, new ArrayList<Integer>());
                    m_soundStreams.get(path).add(stream_id);
                }
            }
        });
    }

    public void soundStop(final String name)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removing the list means a second soundStop for the same path does nothing until
                // the sound is played again.
                List<Integer> streams = m_soundStreams.remove(StringUtils.trimPathSeparators(name));
                if(streams != null)
                {
                    for(int stream_id : streams)
                        m_soundPool.stop(stream_id);
                }
            }
        });
    }

    public void musicLoad(final Context context, final String folder)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                for(String path : listFolder(context.getAssets(), folder))
                    m_musicFiles.put(path, context.getAssets());
            }
        });
    }

    /**
     * Stops the music that plays and starts the named one.
     */
    public void musicPlay(final String name, final float gain, final boolean looped)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                String path = StringUtils.trimPathSeparators(name);
                if(!m_musicFiles.containsKey(path))
                {
                    Log.w(TAG, "music not loaded: " + name);
                    return;
                }

                // Only one player exists at a time: the current one is stopped and released before
                // the new one is built.
                releaseMusic();

                MediaPlayer player = new MediaPlayer();
                try
                {
                    AssetFileDescriptor file = m_musicFiles.get(path).openFd(path);
                    player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    file.close();
                    player.setLooping(looped);
                    m_musicGain = gain;
                    player.setVolume(m_musicGain * m_musicVolume, m_musicGain * m_musicVolume);
                    // prepare is synchronous, so the file is read on this thread before start; on
                    // failure the new player is released and m_musicPlayer stays null, since
                    // releaseMusic has already cleared it.
                    player.prepare();
                    player.start();
                    m_musicPlayer = player;
                }
                catch(IOException e)
                {
                    Log.e(TAG, "cannot play " + name + ": " + e.getMessage());
                    player.release();
                }
            }
        });
    }

    public void musicPause()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // m_musicPaused marks only pauses made here, so musicResume does not restart a
                // track that ended or was stopped.
                if(m_musicPlayer != null && m_musicPlayer.isPlaying())
                {
                    m_musicPlayer.pause();
                    m_musicPaused = true;
                }
            }
        });
    }

    public void musicResume()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                if(m_musicPlayer != null && m_musicPaused)
                {
                    m_musicPlayer.start();
                    m_musicPaused = false;
                }
            }
        });
    }

    public void musicStop()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                releaseMusic();
            }
        });
    }

    public void setMusicVolume(final float volume)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                m_musicVolume = volume;
                // With no player the volume is only stored, and the next musicPlay applies it.
                if(m_musicPlayer != null)
                    m_musicPlayer.setVolume(m_musicGain * m_musicVolume, m_musicGain * m_musicVolume);
            }
        });
    }

    public boolean isMusicPlaying()
    {
        // Read once into a local so the null check and isPlaying use the same player while the
        // audio thread may replace it.
        MediaPlayer player = m_musicPlayer;
        return (player != null) && player.isPlaying();
    }

    /**
     * Releases the sounds and the music, then ends the thread.
     */
    public void reset()
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                releaseMusic();
                m_soundPool.release();
                m_soundIds.clear();
                m_soundStreams.clear();
                // The sound pool is released for good; any call made after this is dropped by
                // post, as the flag is now false.
                m_running = false;
            }
        });
    }

    private void releaseMusic()
    {
        MediaPlayer player = m_musicPlayer;
        // The field is cleared before stop and release, so isMusicPlaying on another thread stops
        // seeing the player first.
        m_musicPlayer = null;
        m_musicPaused = false;
        if(player != null)
        {
            player.stop();
            player.release();
        }
    }
}
