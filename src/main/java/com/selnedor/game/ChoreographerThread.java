package com.selnedor.game;

import android.opengl.GLSurfaceView;
import android.util.Log;

/**
 * Drives the GL view's rendering at the display's frame rate: one render request a frame while
 * rendering is not paused. The view is switched to render only when asked.
 */
public class ChoreographerThread extends Thread
{
    private static final long FRAME_INTERVAL_MS = 16;

    private final GLSurfaceView m_glSurfaceView;

    private volatile boolean m_paused = false;

    public ChoreographerThread(GLSurfaceView glSurfaceView)
    {
        super("ChoreographerThread");
        m_glSurfaceView = glSurfaceView;
        m_glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void run()
    {
        try
        {
            while(true)
            {
                if(!m_paused)
                    m_glSurfaceView.requestRender();
                sleep(FRAME_INTERVAL_MS);
            }
        }
        catch(InterruptedException e)
        {
            Log.i("ChoreographerThread", "stopped");
        }
    }

    public void pauseRendering()
    {
        m_paused = true;
    }

    public void resumeRendering()
    {
        m_paused = false;
    }
}
