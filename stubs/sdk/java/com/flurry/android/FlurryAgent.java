// Stand-in for the Flurry analytics SDK (the served versions lack these members); see README.
// Nothing is sent: sessions and events are kept in memory and written to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    private static String s_apiKey = null;
    private static String s_versionName = null;
    private static int s_openSessions = 0;
    private static final List<String> s_events = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String api_key) { s_apiKey = api_key; }
    public static void setVersionName(String version_name) { s_versionName = version_name; }

    public static synchronized void onStartSession(Context context, String api_key)
    {
        s_openSessions++;
        Log.d(TAG, "session start " + api_key + " version " + s_versionName);
    }

    public static synchronized void onEndSession(Context context)
    {
        s_openSessions = Math.max(0, s_openSessions - 1);
    }

    public static void onEvent(String event_name, Map<String, String> parameters)
    {
        String event = event_name + " " + parameters;
        s_events.add(event);
        Log.d(TAG, event);
    }

    /** What was logged, "name {key=value, ...}" an event, oldest first. */
    public static List<String> getLoggedEvents() { return s_events; }
    public static int getOpenSessions() { return s_openSessions; }
    public static String getVersionName() { return s_versionName; }
}
