/*
 * Wraps the Android DownloadManager so that native code can download files into the game's
 * writable path and learn the result of each one. enqueueDownload rewrites the target from the
 * writable path to a replacement root and moves any existing file aside to ".old". It then
 * enqueues the request and records which thread should run the callback. A receiver, registered
 * between onResume and onPause, handles the completion broadcasts. On success it deletes the
 * backup and moves the file back under the writable path; on failure it restores the backup. In
 * both cases the matching native callback runs on the recorded thread. The download-id map is the
 * state that enqueueDownload and the receiver share.
 */
package com.selnedor.game.util;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.selnedor.game.shared.GameActivityBase;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadFileManager {
	static {
		System.loadLibrary("spookygame");
	}


	/**
	 * Selects where the native callback runs: the GL surface, the UI thread, or directly inside
	 * onReceive for ETT_DEFAULT.
	 */
	public enum ExecThreadType {
		ETT_DEFAULT,
		ETT_UI_THREAD,
		ETT_GL_THREAD,
	}

	native void nativeOnOneDownloadSucceeded(long download_id, final String remote_fname, final String local_fname);
	native void nativeOnOneDownloadFailed(long download_id, final String remote_fname, final String local_fname);
	
	public DownloadFileManager(final GameActivityBase activity)
	{
		m_activity = activity;
		m_request_args_map = new ConcurrentHashMap<Long, ExecThreadType>();
		// Downloads land under a root that differs from the writable path. If the game data path
		// equals the writable path, the external storage data path is used instead and created.
		// enqueueDownload refuses to run when the two roots still match.
		m_replacement_path = m_activity.getGameDataPath();
		if(m_activity.getWritablePath().equalsIgnoreCase(m_replacement_path))
		{
			m_replacement_path = m_activity.getGameExternalStorageDataPath();
			File path = new File(m_replacement_path);
			path.mkdirs();
		}
		
		m_download_manager = (DownloadManager) m_activity.getSystemService(Context.DOWNLOAD_SERVICE);
		m_download_receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
		        	// The id is 0 when the broadcast carries no id extra.
		        	final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		        	DownloadManager.Query query = new DownloadManager.Query();
		        	query.setFilterById(downloadId);
		        	Cursor c = m_download_manager.query(query);
		        	if (c.moveToFirst()) 
		        	{
		        		ExecThreadType exec_thread_type = ExecThreadType.ETT_DEFAULT;
		        		// Removing the entry means each id's thread choice is used once. Ids that
		        		// were never recorded, or were already handled, fall back to ETT_DEFAULT.
		        		if(m_request_args_map.containsKey(downloadId))
		        		{
		        			exec_thread_type = m_request_args_map.remove(downloadId);
		        		}
		        		
		        		Log.d("DownloadFileManager", "Callback is going to run on " + exec_thread_type + " thread.");
		        				
		        		int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
		        		final String uri_local_file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
		        		final String uri_remote_file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
		        		
		        		// For any status other than successful or failed, neither callback runs,
		        		// and the id stays in the map.
		        		if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) 
		        		{
		        			Log.d("DownloadFileManager", "download succeeded: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
		        			File local_file = null;
		        			try
							{
							    // COLUMN_LOCAL_URI holds a URI string, so it is parsed to get the
							    // file-system path.
							    local_file = new File(Uri.parse(uri_local_file).getPath());
							}catch (Exception e)
							{
								Log.e("Exception", e.getMessage());
							}

		        			if(local_file != null)
		        			{
		        				try
								{
									// The new file arrived intact, so the copy set aside by
									// enqueueDownload is no longer needed.
									File backup = new File(local_file.getAbsolutePath() + ".old");
									if(backup.exists())
									{
										backup.delete();
									}
								}catch (Exception e)
								{
									Log.e("Exception", e.getMessage());
								}
		        		
			    				// Reverses the rewrite done in enqueueDownload. For example, with
			    				// replacement root "/ext/data" and writable path "/int/data",
			    				// "/ext/data/a/b.dat" becomes "/int/data/a/b.dat". The match is a
			    				// plain, case-sensitive substring replace.
			    				final String local_fname = local_file.getAbsolutePath().replace(m_replacement_path, m_activity.getWritablePath());
			    				
			    				
			    				FileUtil.move(local_file.getAbsolutePath(), local_fname);
			    				Log.d("DownloadFileManager", "download succeeded: " + local_fname);
								
								// The anonymous Runnables capture the final id, remote URI and
								// moved path, so the callback gets the final location under the
								// writable path.
								switch (exec_thread_type) {
								case ETT_GL_THREAD:
									m_activity.runOnGlSurface(new Runnable() {
										
										@Override
										public void run() {
							    			nativeOnOneDownloadSucceeded(downloadId, uri_remote_file, local_fname);
											
										}
									});
									break;
								case ETT_UI_THREAD:
									m_activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
							    			nativeOnOneDownloadSucceeded(downloadId, uri_remote_file, local_fname);
											
										}
									});
									break;
								default:
									nativeOnOneDownloadSucceeded(downloadId, uri_remote_file, local_fname);
									break;
								}
		        			}
						} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex))
		        		{
							// On failure, the previous version saved as ".old" is moved back over
							// the target, so the game keeps its old file.
							File local_file = null;
		        			try
							{
							    local_file = new File(Uri.parse(uri_local_file).getPath());
							}catch (Exception e)
							{
								Log.e("Exception", e.getMessage());
							}
		        			// The failure callback gets the path under the download root, not the writable path,
		        			// and an empty path when the download failed before a local file was assigned.
		        			final String local_file_path = (local_file != null) ? local_file.getAbsolutePath() : "";
		        			if(local_file != null)
		        			{
		        				Log.d("DownloadFileManager", "download failed: " + local_file.getAbsolutePath());

		        				try
								{
									File backup = new File(local_file.getAbsolutePath() + ".old");
									if(backup.exists())
									{
										FileUtil.move(backup, local_file);
									}
								}catch (Exception e)
								{
									Log.e("Exception", e.getMessage());
								}
		        			}
		        			
		        			// Same thread dispatch as on success, but with the path under the
		        			// download root.
		        			switch (exec_thread_type) {
		        			case ETT_GL_THREAD:
		        				m_activity.runOnGlSurface(new Runnable() {
		        					
		        					@Override
		        					public void run() {
		        						nativeOnOneDownloadFailed(downloadId, uri_remote_file, local_file_path);	
		        						}
		        				});
		        				break;
		        			case ETT_UI_THREAD:
		        				m_activity.runOnUiThread(new Runnable() {
		        					
		        					@Override
		        					public void run() {
		        						nativeOnOneDownloadFailed(downloadId, uri_remote_file, local_file_path);	
		        						}
		        				});
		        				break;
		        			default:
		        				nativeOnOneDownloadFailed(downloadId, uri_remote_file, local_file_path);
		        				break;
		        			}
		        		}
		        	}
		        	// The cursor is closed whether or not a row was found.
		        	c.close();
				}
		    }
		};
	}
	
	/**
	 * Completion broadcasts are only handled while registered. Downloads that finish while paused
	 * get no callback from this receiver.
	 */
	public void onResume()
	{
		m_activity.registerReceiver(m_download_receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Must pair with a prior onResume, because unregisterReceiver needs a registered receiver.
	 */
	public void onPause()
	{
		m_activity.unregisterReceiver(m_download_receiver);
	}
	
	/**
	 * Returns the DownloadManager id. It returns 0 when either name is empty or when the download
	 * root equals the writable path, and in those cases nothing is enqueued.
	 */
	public long enqueueDownload(String remote_fname, String local_fname, ExecThreadType exec_thread_type)
	{
		long download_id = 0;
		Log.d("DownloadFileManager::enqueueDownload", remote_fname + " -> " + local_fname);
		if(!remote_fname.isEmpty() && !local_fname.isEmpty())
		{
			if(m_activity.getWritablePath().equalsIgnoreCase(m_replacement_path))
			{
				Log.e("DownloadFileManager::enqueueDownload", "writable path == game data path. Path must be on external storage");
			}
			else
			{
				// Moves the target under the replacement root. The receiver later maps it back
				// with the inverse replace.
				local_fname = local_fname.replace(m_activity.getWritablePath(), m_replacement_path);
				File file = new File(local_fname);
				
				if(file.getParent() != null)
				{
					// Creates missing parent directories so the download manager can write the
					// destination.
					new File(file.getParent()).mkdirs();
				}
				
				// The destination has to be a file URI. toASCIIString escapes characters such as
				// spaces.
				Uri local_uri = Uri.parse(file.getAbsoluteFile().toURI().toASCIIString());
				Uri remote_uri = Uri.parse(remote_fname);
				
				if(file.exists())
				{
					// An existing file is kept as ".old": the receiver deletes it on success and
					// restores it on failure.
					FileUtil.move(local_fname, local_fname + ".old");
				}
				
	
			    DownloadManager.Request request = new DownloadManager.Request(remote_uri);
			    // Allows Wi-Fi or mobile data, but not while roaming.
			    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
			    request.setAllowedOverRoaming(false);
			    request.setDestinationUri(local_uri);
			    request.setVisibleInDownloadsUi(false);
			    
			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			    {
			    	// Hiding the notification is only possible from API 11 on, so older devices
			    	// keep the default notification.
			    	request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
			    }
			
			    download_id = m_download_manager.enqueue(request);
			    
			    // The receiver reads and removes this entry when the id completes.
			    m_request_args_map.put(download_id, exec_thread_type);
			    Log.d("DownloadFileManager", "start download of " + remote_uri.toString());
			}

		}
		
		return download_id;
	}
	
	
	private BroadcastReceiver m_download_receiver;
	private String m_replacement_path;
	private final GameActivityBase m_activity;
	private DownloadManager m_download_manager;
	/**
	 * Concurrent map because enqueueDownload and the receiver may run on different threads.
	 */
	private ConcurrentHashMap<Long, ExecThreadType> m_request_args_map;
}
