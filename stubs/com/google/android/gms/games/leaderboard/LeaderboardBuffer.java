// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// the leaderboards the local player has scores on.
package com.google.android.gms.games.leaderboard;

import java.util.Iterator;
import java.util.List;

public class LeaderboardBuffer implements Iterable<Leaderboard> {
    private final List<Leaderboard> m_items;

    public LeaderboardBuffer(List<Leaderboard> items) {
        m_items = items;
    }

    @Override
    public Iterator<Leaderboard> iterator() {
        return m_items.iterator();
    }

    public void release() {
    }
}
