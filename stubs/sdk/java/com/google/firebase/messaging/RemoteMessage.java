// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService and README).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A push message read from the bundle it arrives in: "from", the notification's
 * "gcm.notification.title" and "gcm.notification.body", and every other key as data.
 */
public class RemoteMessage
{
    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    public static class Notification
    {
        private final String m_title;
        private final String m_body;

        Notification(String title, String body)
        {
            m_title = title;
            m_body = body;
        }

        public String getTitle() { return m_title; }
        public String getBody() { return m_body; }

        @Override
        public String toString() { return "Notification(" + m_title + ", " + m_body + ")"; }
    }

    private final String m_from;
    private final Map<String, String> m_data = new HashMap<String, String>();
    private final Notification m_notification;

    public RemoteMessage(Bundle bundle)
    {
        m_from = bundle.getString("from");
        for(String key : bundle.keySet())
        {
            // Firebase also leaves out collapse_key, message_type and every other gcm. key; this
            // stub keeps those keys as data.
            if(!key.equals("from") && !key.startsWith(NOTIFICATION_PREFIX) && !key.startsWith("google."))
                m_data.put(key, bundle.getString(key));
        }
        String title = bundle.getString(NOTIFICATION_PREFIX + "title");
        String body = bundle.getString(NOTIFICATION_PREFIX + "body");
        m_notification = (title != null || body != null) ? new Notification(title, body) : null;
    }

    public String getFrom() { return m_from; }
    public Map<String, String> getData() { return m_data; }
    public Notification getNotification() { return m_notification; }
}
