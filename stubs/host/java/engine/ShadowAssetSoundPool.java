// Stand-in for the device's sound output: Robolectric's SoundPool loads no file descriptor and
// gives every stream the same id. Here each loaded asset gets its own sound id, each play its own
// stream id, and the plays and stops are recorded, naming the sound by its asset's offset.
package engine;

import android.media.SoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool
{
    /** "play offset=O gain=G loop=L rate=R stream=S" or "stop stream=S", oldest first. */
    public static final List<String> events = new ArrayList<String>();

    /** How many sounds were loaded. */
    public static volatile int loaded = 0;

    private final Map<Integer, Long> m_offsets = new HashMap<Integer, Long>();
    private int m_lastStream = 0;

    @Implementation
    protected int _load(FileDescriptor fd, long offset, long length, int priority)
    {
        loaded++;
        m_offsets.put(m_offsets.size() + 1, offset);
        return m_offsets.size();
    }

    @Override
    @Implementation
    protected int _play(int sound_id, float left, float right, int priority, int loop, float rate, int player_id)
    {
        int stream = ++m_lastStream;
        synchronized(events)
        {
            events.add("play offset=" + m_offsets.get(sound_id) + " gain=" + left + " loop=" + loop + " rate=" + rate + " stream=" + stream);
        }
        return stream;
    }

    @Implementation
    protected void stop(int stream)
    {
        synchronized(events)
        {
            events.add("stop stream=" + stream);
        }
    }
}
