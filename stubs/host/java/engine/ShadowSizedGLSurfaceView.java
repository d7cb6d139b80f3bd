// Stand-in for the device's display surface: Robolectric gives a GLSurfaceView no surface, and
// its holder's frame is null. Here the frame is the size that setFixedSize asked for, as on a device.
package engine;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowSizedGLSurfaceView extends ShadowGLSurfaceView
{
    public static class SizedSurfaceHolder extends FakeSurfaceHolder
    {
        private final Rect m_frame = new Rect();

        @Override
        public void setFixedSize(int width, int height)
        {
            m_frame.set(0, 0, width, height);
        }

        @Override
        public Rect getSurfaceFrame()
        {
            return new Rect(m_frame);
        }
    }

    private final SizedSurfaceHolder m_holder = new SizedSurfaceHolder();

    @Override
    @Implementation
    protected SurfaceHolder getHolder()
    {
        return m_holder;
    }
}
