// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
    void onAdColonyAdAvailabilityChange(boolean available, String zone_id);
}
