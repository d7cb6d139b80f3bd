/*
 * Moves files, given as paths or File objects, by trying a rename first and falling back to a
 * buffered byte copy followed by deleting the source; I/O failures are logged and reported as
 * false rather than thrown.
 */
package com.selnedor.game.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtil
{
    private static final String TAG = "FileUtil";

    public static boolean move(String source, String target)
    {
        return move(new File(source), new File(target));
    }

    /**
     * Renames the file, or copies and deletes it where a rename is not possible (another file
     * system). An existing target is replaced; the target's folders are made.
     */
    public static boolean move(File source, File target)
    {
        // Moving a path onto an equal path succeeds at once; without this check the delete below
        // would remove the source itself.
        if(source.equals(target))
            return true;

        File parent = target.getParentFile();
        if(parent != null)
            parent.mkdirs();

        // Clears an existing target so the rename can take its place; when there is no target this
        // does nothing.
        target.delete();
        if(source.renameTo(target))
            return true;

        try
        {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(target);
            try
            {
                // Copies in 8 KiB chunks; read returns -1 only at end of file and may fill less
                // than the buffer, so only count bytes are written each time.
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            }
            finally
            {
                in.close();
                out.close();
            }
            // After a copy the result is whether the source could be deleted; the copied target
            // stays either way.
            return source.delete();
        }
        catch(IOException e)
        {
            Log.e(TAG, "move " + source + " -> " + target + ": " + e.getMessage());
            return false;
        }
    }
}
