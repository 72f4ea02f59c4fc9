// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// loaded scores, best first.
package com.google.android.gms.games.leaderboard;

import java.util.List;

public class LeaderboardScoreBuffer {
    private final List<LeaderboardScore> m_items;

    public LeaderboardScoreBuffer(List<LeaderboardScore> items) {
        m_items = items;
    }

    public int getCount() {
        return m_items.size();
    }

    public LeaderboardScore get(int i) {
        return m_items.get(i);
    }

    public void close() {
    }
}
