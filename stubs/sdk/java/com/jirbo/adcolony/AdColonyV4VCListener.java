// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
