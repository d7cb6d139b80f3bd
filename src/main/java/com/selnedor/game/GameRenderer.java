/*
 * Adapts GLSurfaceView's renderer callbacks: each frame is drawn by the supplied painter, surface
 * size changes are stored for getWidth and getHeight, and the GL thread's priority is raised when
 * the surface is created.
 */
package com.selnedor.game;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer
{
    private Activity            m_activity = null;
    private final IFramePainter m_painter;

    private int                 m_width = 0;
    private int                 m_height = 0;

    public GameRenderer(Activity activity, IFramePainter painter)
    {
        m_activity = activity;
        m_painter = painter;
    }

    public void step()
    {

    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if(!m_painter.drawFrame())
        {

        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Written on the GL thread at each size change; both stay 0 until the first change.
        m_width = width;
        m_height = height;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        // These callbacks run on the GL rendering thread, so only that thread's priority is
        // raised.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }

    public int getWidth() { return m_width; }
    public int getHeight() { return m_height; }
}
