// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd
{
    public AdColonyVideoAd(String zone_id)
    {
        super(zone_id);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener)
    {
        m_listener = listener;
        return this;
    }
}
