// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// an incremental achievement of the local player.
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String m_id;
    private final int m_steps;

    public Achievement(String id, int steps) {
        m_id = id;
        m_steps = steps;
    }

    public String getAchievementId() {
        return m_id;
    }

    public int getType() {
        return TYPE_INCREMENTAL;
    }

    public int getCurrentSteps() {
        return m_steps;
    }

    public int getState() {
        return STATE_REVEALED;
    }
}
