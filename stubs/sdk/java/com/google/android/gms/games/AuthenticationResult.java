// Stand-in for the Play Games client (sign-in is not rebuilt); see README.
package com.google.android.gms.games;

public class AuthenticationResult
{
    private final boolean m_authenticated;

    AuthenticationResult(boolean authenticated) { m_authenticated = authenticated; }

    public boolean isAuthenticated() { return m_authenticated; }
}
