// Stand-in for Play Games Services v2 (com.google.android.gms:play-services-games-v2, not served):
// the local player's submitted scores, kept in memory with the time of each submission.
package com.google.android.gms.games;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    /** Leaderboard id to its submissions, each {score, time in ms}. */
    private static final Map<String, List<long[]>> s_scores = new LinkedHashMap<>();

    public static class LeaderboardScores {
        private final Leaderboard m_leaderboard;
        private final LeaderboardScoreBuffer m_scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            m_leaderboard = leaderboard;
            m_scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return m_leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return m_scores;
        }
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (s_scores) {
            s_scores.computeIfAbsent(leaderboardId, id -> new ArrayList<>())
                    .add(new long[]{score, System.currentTimeMillis()});
        }
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        ArrayList<Leaderboard> boards = new ArrayList<>();
        synchronized (s_scores) {
            // Only boards that have had a submission are listed here, unlike Play Games, which
            // loads every leaderboard set up for the game.
            s_scores.keySet().forEach(id -> boards.add(new Leaderboard(id)));
        }
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(boards)));
    }

    /** The player's best in the span, or null data when the player has no score there. */
    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(
            String leaderboardId, int span, int leaderboardCollection) {
        Long best = best(leaderboardId, span);
        return Tasks.forResult(new AnnotatedData<>(best == null ? null : new LeaderboardScore(best)));
    }

    /** With one player on the board, the top scores hold at most that player's best. */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span,
            int leaderboardCollection, int maxResults) {
        ArrayList<LeaderboardScore> top = new ArrayList<>();
        Long best = best(leaderboardId, span);
        if (best != null && maxResults > 0)
            top.add(new LeaderboardScore(best));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(
                new Leaderboard(leaderboardId), new LeaderboardScoreBuffer(top))));
    }

    private static Long best(String leaderboardId, int span) {
        long since = 0;
        // The daily span starts at local midnight in this stub, while Play Games resets daily
        // boards at midnight Pacific time. Any other span, weekly included, counts every
        // submission.
        if (span == LeaderboardVariant.TIME_SPAN_DAILY) {
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            since = day.getTimeInMillis();
        }
        Long best = null;
        synchronized (s_scores) {
            for (long[] s : s_scores.getOrDefault(leaderboardId, new ArrayList<>()))
                if (s[1] >= since && (best == null || s[0] > best))
                    best = s[0];
        }
        return best;
    }
}
