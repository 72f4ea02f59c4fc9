// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// the answer of a sign-in check.
package com.google.android.gms.games;

public class AuthenticationResult {
    private final boolean m_authenticated;

    AuthenticationResult(boolean authenticated) {
        m_authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return m_authenticated;
    }
}
