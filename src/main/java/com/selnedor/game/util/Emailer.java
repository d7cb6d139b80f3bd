package com.selnedor.game.util;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selnedor.game.shared.GameActivityBase;

import java.io.File;
import java.util.ArrayList;

public final class Emailer {

	private final static String TAG = "Emailer";
	private final GameActivityBase m_owner_activity;
	
	public Emailer(GameActivityBase owner)
	{
		m_owner_activity = owner;
	}
	
	public final void send(String[] os_recipients, String subject, String os_msgText, String[] attachments)
	{	
		ArrayList<Uri> attachments_list = new ArrayList<Uri>();
		
		for(String attached : attachments)
		{
			// Null entries are skipped, so they add no attachment.
			if(attached != null)
			{
				String replacement_path = m_owner_activity.getGameDataPath();
				if(m_owner_activity.getWritablePath().equalsIgnoreCase(replacement_path))
				{
					replacement_path = m_owner_activity.getGameExternalStorageDataPath();
					File path = new File(replacement_path);
					path.mkdirs();
				}
				
				String target = attached.replace(m_owner_activity.getWritablePath(), replacement_path);
				// The file is moved, not copied, so it no longer exists under the writable path
				// afterwards.
				FileUtil.move(attached, target);
				attachments_list.add(Uri.parse("file://" + target));
			}
		}
		
		this.send(os_recipients, subject, os_msgText, attachments_list);
	}
	
	public final void send(String[] os_recipients, String subject, String os_msgText, ArrayList<Uri> attachments)
	{
		// Neither check throws: a missing owner or an empty recipient list is only logged, and no
		// intent is started.
		if(m_owner_activity == null)
		{
			Log.e(TAG, "Owner activity is null, no execution context available!");
		}
		else if(os_recipients.length == 0)
		{
			Log.e(TAG, "No recipients specified");
		}
		else 
		{
			Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);  
		    
			emailIntent.setType("text/plain");
		    emailIntent.putExtra(Intent.EXTRA_EMAIL, os_recipients);  
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);  
		    emailIntent.putExtra(Intent.EXTRA_TEXT, os_msgText);
		    emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
		    
		    m_owner_activity.startActivity(emailIntent);
		}
	}
}
