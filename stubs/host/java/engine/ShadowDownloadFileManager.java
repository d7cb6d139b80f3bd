// Stand-in for the native engine (libspookygame, C++, not rebuilt): the native methods of DownloadFileManager.
package engine;

import com.selnedor.game.util.DownloadFileManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Download results are only recorded, with no receiver. No engine code runs.
 */
@Implements(DownloadFileManager.class)
public class ShadowDownloadFileManager
{
    @Implementation
    protected void nativeOnOneDownloadSucceeded(long download_id, String remote_fname, String local_fname)
    {
        NativeEngine.call(null, "nativeOnOneDownloadSucceeded", download_id, remote_fname, local_fname);
    }

    @Implementation
    protected void nativeOnOneDownloadFailed(long download_id, String remote_fname, String local_fname)
    {
        NativeEngine.call(null, "nativeOnOneDownloadFailed", download_id, remote_fname, local_fname);
    }
}
