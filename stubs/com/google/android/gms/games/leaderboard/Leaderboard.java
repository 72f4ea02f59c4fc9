// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// a leaderboard, known by its id.
package com.google.android.gms.games.leaderboard;

public class Leaderboard {
    private final String m_id;

    public Leaderboard(String id) {
        m_id = id;
    }

    public String getLeaderboardId() {
        return m_id;
    }
}
