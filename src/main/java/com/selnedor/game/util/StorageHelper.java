package com.selnedor.game.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Picks a storage root with at least necessary_space bytes free, preferring external cache.
 */
public class StorageHelper {
	private final long necessary_space;
	private final Context context;
	
	public StorageHelper(Context context, long necessary_space)
	{
		this.context = context;
		this.necessary_space = necessary_space;
	}
	
	/***
	 * Returns the size of space needed to be available on storage
	 */
	public final long getNecessarySpace() {
		return necessary_space;
	}
	
	/**
	 * Check if there is enough space on external storage.
	 * Internal memory is always available on Android. External can be absent
	 */
	public final boolean isEnoughSpaceOnExternalStorage()
	{
		// The comparison is strict: needing 100 bytes with exactly 100 free counts as not enough.
		return AvailableSpaceChecker.isSDCardAvailable() &&
				(necessary_space < AvailableSpaceChecker.getAvailableSpaceInBytes(AvailableSpaceChecker.StorageType.External));
	}
	
	/**
	 * Check if there is enough space on internal storage.
	 * Internal memory is always available on Android. External can be absent
	 */
	public final boolean isEnoughSpaceOnInternalStorage()
	{
		return (necessary_space < AvailableSpaceChecker.getAvailableSpaceInBytes(AvailableSpaceChecker.StorageType.Internal));
	}

	/**
	 * Returns true if storage has requested space.
	 * @return true if either in external or in internal necessary amount of space is available
	 */
	public final boolean isNecessarySpaceAvailable()
	{	
		return (isEnoughSpaceOnExternalStorage() || isEnoughSpaceOnInternalStorage());
	}

	/**
	 * Returns absolute path on internal storage
	 */
	public final String getPathOnInternalStorage()
	{
		return context.getFilesDir().getAbsolutePath();
	}
	
	/**
	 * Returns absolute path on external storage
	 */
	public final String getPathOnExternalStorage()
	{
		String ret_value = null;
		if(AvailableSpaceChecker.isSDCardAvailable())
		{
			// getExternalCacheDir() exists from API 8. Older devices get the same
			// Android/data/<package>/cache path built by hand.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			{
				File externalCacheDir = context.getExternalCacheDir();
				// getExternalCacheDir() can return null, in which case this method returns null.
				if(externalCacheDir != null)
					ret_value = externalCacheDir.getAbsolutePath();
			}
			else
			{
				String absolutePath = Environment.getExternalStorageDirectory().getAbsolutePath();
				ret_value = absolutePath +
								File.separator + "Android" +
								File.separator + "data" +
								File.separator + context.getPackageName() + 
								File.separator + "cache";
			}
		}
		
		return ret_value;
	}
	
	/***
	 * Returns path on storage with the necessary space available, or null if there is none.
	 * Prefer external storage to internal
	 */
	public final String getPathOnStorage()
	{
		String ret_value = null;
		if(isEnoughSpaceOnExternalStorage())
		{
			ret_value = getPathOnExternalStorage();
			// External storage reports enough space but has no usable path, so fall back to
			// internal if it has room.
			if(ret_value == null)
			{
				if(isEnoughSpaceOnInternalStorage())
				{
					ret_value = getPathOnInternalStorage();
				}
				else
				{
					ret_value = null;
				}
			}
		}
		else
		{
			if(isEnoughSpaceOnInternalStorage())
			{
				ret_value = getPathOnInternalStorage();
			}
		}
		
		return ret_value;
	}
	
	/***
	 * Returns StorageType by absolute path
	 */
	public final AvailableSpaceChecker.StorageType getStorageTypeByPath(String path)
	{
		// Returns null for a null path or one matching neither root. The match is exact apart from
		// case, so subdirectories never match.
		AvailableSpaceChecker.StorageType ret_value = null;
		
		if(path != null)
		{
			// The external path may be null; equalsIgnoreCase(null) is false.
			if(path.equalsIgnoreCase(getPathOnExternalStorage()))
			{
				ret_value = AvailableSpaceChecker.StorageType.External;
			}
			else if(path.equalsIgnoreCase(getPathOnInternalStorage()))
			{
				ret_value = AvailableSpaceChecker.StorageType.Internal;
			}			
		}
		return ret_value;
	}
}
