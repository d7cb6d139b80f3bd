// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
    void onAdColonyAdAttemptFinished(AdColonyAd ad);

    void onAdColonyAdStarted(AdColonyAd ad);
}
