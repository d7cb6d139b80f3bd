// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

/** A rewarded video: once played, the V4VC listeners hear the reward that AdColony.setReward set. */
public class AdColonyV4VCAd extends AdColonyAd
{
    public AdColonyV4VCAd(String zone_id)
    {
        super(zone_id);
    }

    public AdColonyV4VCAd withConfirmationDialog() { return this; }
    public AdColonyV4VCAd withResultsDialog() { return this; }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener)
    {
        m_listener = listener;
        return this;
    }

    @Override
    protected void played()
    {
        AdColony.reward(m_zone_id);
    }
}
