/*
 * Reports free bytes or whole megabytes for either storage, from StatFs block counts on the
 * external storage directory or the data directory.
 */
package com.selnedor.game.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free space on the SD card (external storage) and in the phone's internal storage.
 */
public final class AvailableSpaceChecker
{
    public enum StorageType
    {
        External,
        Internal,
    }

    private static final long BYTES_IN_MB = 1024 * 1024;

    public static boolean isSDCardAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 0 for an SD card that is not mounted.
     */
    public static long getAvailableSpaceInBytes(StorageType storage_type)
    {
        if(storage_type == StorageType.External && !isSDCardAvailable())
        {
            return 0;
        }

        String path = (storage_type == StorageType.External) ? Environment.getExternalStorageDirectory().getPath()
                                                             : Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        // Both factors are widened before multiplying: 1,000,000 blocks of 4096 bytes is
        // 4,096,000,000, past the int range.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }

    public static long getAvailableSpaceInMB(StorageType storage_type)
    {
        return Bytes2MB(getAvailableSpaceInBytes(storage_type));
    }

    public static long Bytes2MB(long bytes)
    {
        // Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1, and anything under
        // 1,048,576 gives 0.
        return bytes / BYTES_IN_MB;
    }
}
