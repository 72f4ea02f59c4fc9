// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// incremental achievements of the local player, kept in memory; steps only go up.
package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    private static final Map<String, Integer> s_steps = new LinkedHashMap<>();

    public void setSteps(String id, int numSteps) {
        synchronized (s_steps) {
            s_steps.merge(id, numSteps, Math::max);
        }
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        ArrayList<Achievement> achievements = new ArrayList<>();
        synchronized (s_steps) {
            s_steps.forEach((id, steps) -> achievements.add(new Achievement(id, steps)));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(achievements)));
    }
}
