// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// one score on a leaderboard.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
    private final long m_raw;

    public LeaderboardScore(long raw) {
        m_raw = raw;
    }

    public long getRawScore() {
        return m_raw;
    }
}
