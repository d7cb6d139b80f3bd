// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

/**
 * An ad of one zone. show() plays it when its zone is active: the listener hears it start and
 * finish; nothing is played otherwise and the listener hears only the finished attempt.
 */
public abstract class AdColonyAd
{
    protected final String m_zone_id;
    protected AdColonyAdListener m_listener = null;
    private boolean m_shown = false;

    protected AdColonyAd(String zone_id)
    {
        m_zone_id = zone_id;
    }

    public boolean shown() { return m_shown; }

    public void show()
    {
        m_shown = "active".equals(AdColony.statusForZone(m_zone_id));
        if(m_shown && m_listener != null)
            m_listener.onAdColonyAdStarted(this);
        if(m_shown)
            played();
        if(m_listener != null)
            m_listener.onAdColonyAdAttemptFinished(this);
    }

    protected void played()
    {
    }
}
