/*
 * Mirrors Play Games sign-in state, achievement progress and leaderboard scores into in-memory
 * maps, so callers can read them synchronously through the getters. The constructor starts a
 * silent authentication check, and explicit sign-in reports to the same completion listener. On
 * success that listener sets the authenticated flag, refreshes both caches and notifies native
 * code. The caches are filled from asynchronous success listeners, and each map is guarded by its
 * own lock object. Until authentication succeeds, submissions and cache refreshes return without
 * doing anything, except the per-leaderboard refresh.
 */
package com.pelroto.x_plane10;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class XPGameServicesManager {

    /**
     * Set only by the sign-in listener and never cleared in this class; the public methods read it
     * to decide whether to touch the clients.
     */
    private AtomicBoolean m_isAuthenticated = new AtomicBoolean(false);

    private final Object m_achievementLock = new Object();
    private final HashMap<String, Integer> m_achievementCache = new HashMap<>();

    /**
     * Current player's best raw score per leaderboard id, fed both by server loads and by local
     * submissions.
     */
    private final Object m_localPlayerScoreLock = new Object();
    private final HashMap<String, Long> m_localPlayerScoreCache = new HashMap<>();

    /**
     * Top public score of the daily time span, keyed by leaderboard id.
     */
    private final Object m_globalPlayerTodayBestScoreLock = new Object();
    private final HashMap<String, Long> m_globalPlayerTodayBestScoreCache = new HashMap<>();

    /**
     * Top public score over all time, keyed by leaderboard id.
     */
    private final Object m_globalPlayerAllTimeBestScoreLock = new Object();
    private final HashMap<String, Long> m_globalPlayerAllTimeBestScoreCache = new HashMap<>();

    private final GamesSignInClient m_gamesSignInClient;
    private final LeaderboardsClient m_leaderboardClient;
    private final AchievementsClient m_achievementClient;

    /**
     * Allows exactly one automatic interactive sign-in after a check reports the player is not
     * authenticated.
     */
    private boolean m_shouldPromptSignin = true;

    public XPGameServicesManager() {
        m_gamesSignInClient = PlayGames.getGamesSignInClient(XPlaneNativeActivity.getInstance());
        m_leaderboardClient = PlayGames.getLeaderboardsClient(XPlaneNativeActivity.getInstance());
        m_achievementClient = PlayGames.getAchievementsClient(XPlaneNativeActivity.getInstance());

        // The silent check's result goes to the same listener that handles explicit sign-in.
        m_gamesSignInClient.isAuthenticated().addOnCompleteListener(m_onSignInCompletion);
    }

    /**
     * Trace: the silent check succeeds but is not authenticated, so the prompt flag is cleared and
     * performSignIn() fires; if that also ends unauthenticated, the flag is now false and nothing
     * happens. A cancelled task goes to native code, while a failed task is ignored.
     */
    private final OnCompleteListener<AuthenticationResult> m_onSignInCompletion = task -> {
        if (task.isCanceled()) {
            nativeAuthenticationCancelledCallback();
            return;
        }

        if (task.isSuccessful()) {
            AuthenticationResult result = task.getResult();
            boolean authed = result.isAuthenticated();

            if (!authed && m_shouldPromptSignin) {
                m_shouldPromptSignin = false;
                performSignIn();
                return;
            }

            if (authed) {
                // The flag must be set first, because both cache updates return early while it is
                // false.
                m_isAuthenticated.set(true);
                updateAchievementCache();
                updateScoreCache();
                nativeAuthenticationChangedCallback();
           }
        }
    };

    private void updateAchievementCache() {
        if (!m_isAuthenticated.get()) {
            return;
        }

        // Passing false lets the client answer from its own cached data instead of forcing a
        // server reload.
        m_achievementClient.load(false).addOnSuccessListener(data -> {
            AchievementBuffer buf = data.get();
            if (buf == null) {
                return;
            }

            // Stale results are skipped, but the buffer is still released below.
            if (!data.isStale()) {
                buf.forEach(ach -> {
                    String achId = ach.getAchievementId();
                    // The -1 is always replaced by one of the two branches.
                    int achVal = -1;

                    // The cache holds step counts for incremental achievements, and 100 for other
                    // achievements once unlocked, 0 before.
                    if (ach.getType() == Achievement.TYPE_INCREMENTAL) {
                        achVal = ach.getCurrentSteps();
                    } else {
                        achVal = (ach.getState() == Achievement.STATE_UNLOCKED) ? 100 : 0;
                    }
                    synchronized (m_achievementLock) {
                        m_achievementCache.put(achId, achVal);
                    }
                });
            }

            // Reached for both fresh and stale data, so the buffer is released either way.
            buf.release();
        });
    }

    /**
     * Returns 0 for unknown identifiers. The value is a step count, or 100 or 0 for an achievement
     * without steps.
     */
    public int getAchievementPercentage(String ident) {
        // Unknown identifiers read as 0 here, while the score getters use -1.
        int ret = 0;

        synchronized (m_achievementLock) {
            if (m_achievementCache.containsKey(ident)) {
                ret = m_achievementCache.get(ident);
            }
        }
        return ret;
    }

    /**
     * Returns -1 when no top score is cached yet; the cached long is narrowed to int.
     */
    public int getAllTimeBestScoreGlobal(String ident) {
        int ret = -1;

        synchronized (m_globalPlayerAllTimeBestScoreLock) {
            if (m_globalPlayerAllTimeBestScoreCache.containsKey(ident)) {
                ret = m_globalPlayerAllTimeBestScoreCache.get(ident).intValue();
            }
        }

        return ret;
    }

    public int getAllTimeBestScoreLocal(String ident) {
        int ret = -1;

        synchronized (m_localPlayerScoreLock) {
            if (m_localPlayerScoreCache.containsKey(ident)) {
                ret = m_localPlayerScoreCache.get(ident).intValue();
            }
        }

        return ret;
    }

    public int getTodayBestScoreGlobal(String ident) {
        int ret = -1;

        synchronized (m_globalPlayerTodayBestScoreLock) {
            if (m_globalPlayerTodayBestScoreCache.containsKey(ident)) {
                ret = m_globalPlayerTodayBestScoreCache.get(ident).intValue();
            }
        }

        return ret;
    }

    public boolean isSignedIn() {
        return m_isAuthenticated.get();
    }

    private native void nativeAuthenticationChangedCallback();
    private native void nativeAuthenticationCancelledCallback();

    public void performSignIn() {
        if (m_isAuthenticated.get()) {
            return;
        }

        // An unauthenticated result here no longer re-prompts, since the prompt flag was cleared
        // before this call.
        m_gamesSignInClient.signIn().addOnCompleteListener(m_onSignInCompletion);
    }

    public void submitAchievement(String ident, int steps) {
        if (!m_isAuthenticated.get()) {
            return;
        }

        // setSteps takes an absolute step count, and the cache reload that follows runs
        // asynchronously.
        m_achievementClient.setSteps(ident, steps);
        updateAchievementCache();
    }

    public void submitScore(long score, String ident) {
        if (!m_isAuthenticated.get()) {
            return;
        }

        synchronized (m_localPlayerScoreLock) {
            // Keeps the higher value: with 500 cached, submitting 450 leaves 500, while 600
            // replaces it. The server submission below happens in both cases.
            if (!m_localPlayerScoreCache.containsKey(ident) || (score > m_localPlayerScoreCache.get(ident))) {
                m_localPlayerScoreCache.put(ident, score);
            }
        }

        m_leaderboardClient.submitScore(ident, score);
    }

    public void updateScoreCache() {
        if (!m_isAuthenticated.get()) {
            return;
        }
        // Loads metadata for every leaderboard and then refreshes each one by id; the buffer is
        // released after the loop.
        m_leaderboardClient.loadLeaderboardMetadata(false).addOnSuccessListener(data -> {
            if (data.isStale() || data.get() == null) {
                return;
            }
            data.get().forEach(l -> {
                updateScoreCache(l.getLeaderboardId());
            });
            data.get().release();
        });
    }

    /**
     * Starts three independent asynchronous loads with no authentication check. Each writes its
     * own map under its own lock, and they may finish in any order.
     */
    public void updateScoreCache(String leaderboardId) {
        m_leaderboardClient.loadCurrentPlayerLeaderboardScore(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).addOnSuccessListener(data -> {
            if (data.isStale() || data.get() == null) {
                return;
            }

            LeaderboardScore obj = data.get();
            synchronized (m_localPlayerScoreLock) {
                // Overwrites whatever submitScore cached locally with the server's value.
                m_localPlayerScoreCache.put(leaderboardId, obj.getRawScore());
            }
        });

        // Requests up to 10 daily public scores but keeps only the first one, the leaderboard's
        // top entry. It is keyed by the id on the returned leaderboard.
        m_leaderboardClient.loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_DAILY, LeaderboardVariant.COLLECTION_PUBLIC, 10).addOnSuccessListener(scoreResults -> {
            if (scoreResults.isStale() || scoreResults.get() == null) {
                return;
            }

            Leaderboard l = scoreResults.get().getLeaderboard();
            LeaderboardScoreBuffer scoreBuf = scoreResults.get().getScores();

            if (l != null && scoreBuf != null && scoreBuf.getCount() > 0) {
                LeaderboardScore score = scoreBuf.get(0);

                synchronized (m_globalPlayerTodayBestScoreLock) {
                    m_globalPlayerTodayBestScoreCache.put(l.getLeaderboardId(), score.getRawScore());
                }
            }
            // The buffer is closed whether or not an entry was stored.
            scoreBuf.close();
        });

        // The same as the daily load, but for the all-time span, filling the all-time map.
        m_leaderboardClient.loadTopScores(leaderboardId, LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC, 10).addOnSuccessListener(scoreResults -> {
            if (scoreResults.isStale() || scoreResults.get() == null) {
                return;
            }

            Leaderboard l = scoreResults.get().getLeaderboard();
            LeaderboardScoreBuffer scoreBuf = scoreResults.get().getScores();

            if (l != null && scoreBuf != null && scoreBuf.getCount() > 0) {
                LeaderboardScore score = scoreBuf.get(0);

                synchronized (m_globalPlayerAllTimeBestScoreLock) {
                    m_globalPlayerAllTimeBestScoreCache.put(l.getLeaderboardId(), score.getRawScore());
                }
            }
            scoreBuf.close();
        });
    }
}
