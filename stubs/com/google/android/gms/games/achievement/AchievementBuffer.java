// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// the loaded achievements.
package com.google.android.gms.games.achievement;

import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
    private final List<Achievement> m_items;

    public AchievementBuffer(List<Achievement> items) {
        m_items = items;
    }

    @Override
    public Iterator<Achievement> iterator() {
        return m_items.iterator();
    }

    public void release() {
    }
}
