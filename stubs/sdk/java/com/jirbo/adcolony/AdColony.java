// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
// No ad network is reached: the configured zones are active at once, and a played rewarded video
// gives the reward set with setReward.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AdColony
{
    private static final Set<String> s_zones = new HashSet<String>();
    private static final List<AdColonyAdAvailabilityListener> s_availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    private static final List<AdColonyV4VCListener> s_v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    private static boolean s_paused = false;
    private static AdColonyV4VCReward s_reward = new AdColonyV4VCReward(true, 5, "coins");

    /** The outcome of the next rewarded videos. */
    public static void setReward(boolean success, int amount, String name)
    {
        s_reward = new AdColonyV4VCReward(success, amount, name);
    }

    public static void configure(Activity activity, String client_options, String app_id, String... zone_ids)
    {
        s_zones.clear();
        s_availabilityListeners.clear();
        s_v4vcListeners.clear();
        for(String zone_id : zone_ids)
        {
            if(zone_id != null)
                s_zones.add(zone_id);
        }
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
    {
        s_availabilityListeners.add(listener);
        for(String zone_id : s_zones)
            listener.onAdColonyAdAvailabilityChange(true, zone_id);
    }

    public static void addV4VCListener(AdColonyV4VCListener listener)
    {
        s_v4vcListeners.add(listener);
    }

    /** "active" for a configured zone while not paused, else "unknown" or "off". */
    public static String statusForZone(String zone_id)
    {
        if(!s_zones.contains(zone_id))
            return "unknown";
        return s_paused ? "off" : "active";
    }

    public static void pause() { s_paused = true; }
    public static void resume(Activity activity) { s_paused = false; }
    public static boolean onBackPressed() { return false; }

    static void reward(String zone_id)
    {
        for(AdColonyV4VCListener listener : s_v4vcListeners)
            listener.onAdColonyV4VCReward(s_reward);
    }
}
