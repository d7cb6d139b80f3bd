// Stand-in for the AdColony SDK (not served), with the members the game calls; see README.
package com.jirbo.adcolony;

/** The outcome of a rewarded video: whether it was earned, how much, and of what. */
public class AdColonyV4VCReward
{
    private final boolean m_success;
    private final int m_amount;
    private final String m_name;

    AdColonyV4VCReward(boolean success, int amount, String name)
    {
        m_success = success;
        m_amount = amount;
        m_name = name;
    }

    public boolean success() { return m_success; }
    public int amount() { return m_amount; }
    public String name() { return m_name; }
}
