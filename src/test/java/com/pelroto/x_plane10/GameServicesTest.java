/*
 * Robolectric tests of XPGameServicesManager, with its two native authentication callbacks
 * replaced by a recorder list. Constructing a manager starts a silent sign-in check, and its task
 * listeners run only when the main looper is idled, so each test idles after acting. Other shadows
 * of the sign-in client and of AnnotatedData model a declined prompt, a closed prompt and stale
 * data. setUp clears the records, resets the static s_signed_in field by reflection and starts the
 * native activity, which the manager needs.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Game services: XPGameServicesManager, created by the engine once XPlaneNativeActivity runs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameServicesTest.ShadowManager.class)
public class GameServicesTest {
    @Implements(XPGameServicesManager.class)
    public static class ShadowManager {
        /**
         * Holds "changed" or "cancelled" for each native callback, in order.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void nativeAuthenticationChangedCallback() {
            calls.add("changed");
        }

        @Implementation
        protected void nativeAuthenticationCancelledCallback() {
            calls.add("cancelled");
        }
    }

    /** The player declines the sign-in prompt. */
    @Implements(GamesSignInClient.class)
    public static class ShadowDeclined {
        /**
         * Counts sign-in prompts; it is static, so setUp resets it.
         */
        static int prompts = 0;

        @Implementation
        protected Task<AuthenticationResult> signIn() {
            prompts++;
            // Answers the prompt with the same kind of task as the silent check, so the player
            // stays signed out.
            return new GamesSignInClient().isAuthenticated();
        }
    }

    /** The player closes the sign-in prompt. */
    @Implements(GamesSignInClient.class)
    public static class ShadowCancelled {
        @Implementation
        protected Task<AuthenticationResult> signIn() {
            // A cancelled task stands for the player closing the prompt.
            return Tasks.forCanceled();
        }
    }

    @Implements(AnnotatedData.class)
    public static class ShadowStale {
        @Implementation
        protected boolean isStale() {
            return true;
        }
    }

    @Before
    public void setUp() {
        ShadowManager.calls.clear();
        ShadowDeclined.prompts = 0;
        ReflectionHelpers.setStaticField(GamesSignInClient.class, "s_signed_in", false);
        LaunchTest.startNative();
    }

    private static void idle() {
        // Runs queued main-looper work, which is where the sign-in and data task listeners finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void silentCheckThenOneSignInThenAchievementsAndScoresComeBack() {
        XPGameServicesManager games = new XPGameServicesManager();
        // A score sent before sign-in completes is not kept: the local best is still -1
        // afterwards.
        games.submitScore(10, "lap");
        assertFalse(games.isSignedIn());
        idle();
        // Idling completes the silent check and the single sign-in, which is reported once as
        // "changed".
        assertTrue(games.isSignedIn());
        assertEquals(Collections.singletonList("changed"), ShadowManager.calls);
        assertEquals(-1, games.getAllTimeBestScoreLocal("lap"));

        games.submitAchievement("first_flight", 3);
        games.submitScore(500, "lap");
        games.submitScore(200, "lap");
        // The local best is the highest score submitted so far, 500 over 200, and it is known
        // without idling.
        assertEquals(500, games.getAllTimeBestScoreLocal("lap"));
        idle();
        assertEquals(3, games.getAchievementPercentage("first_flight"));
        assertEquals(0, games.getAchievementPercentage("unknown"));
        // Global scores stay -1 until updateScoreCache fetches them.
        assertEquals(-1, games.getTodayBestScoreGlobal("lap"));

        games.updateScoreCache();
        idle();
        assertEquals(500, games.getTodayBestScoreGlobal("lap"));
        assertEquals(500, games.getAllTimeBestScoreGlobal("lap"));
        assertEquals(500, games.getAllTimeBestScoreLocal("lap"));

        // A new manager finds the player signed in by the silent check.
        games.performSignIn();
        XPGameServicesManager again = new XPGameServicesManager();
        idle();
        assertTrue(again.isSignedIn());
        assertEquals(500, again.getAllTimeBestScoreGlobal("lap"));
        assertEquals(3, again.getAchievementPercentage("first_flight"));
    }

    @Test
    @Config(shadows = ShadowDeclined.class)
    public void aDeclinedSignInIsNotPromptedAgainByItself() {
        // A declined prompt leaves everything signed out: submissions are dropped and no callback
        // is sent.
        XPGameServicesManager games = new XPGameServicesManager();
        idle();
        assertEquals(1, ShadowDeclined.prompts);
        assertFalse(games.isSignedIn());
        games.submitAchievement("first_flight", 3);
        games.submitScore(500, "lap");
        games.updateScoreCache();
        idle();
        assertEquals(0, games.getAchievementPercentage("first_flight"));
        assertEquals(-1, games.getAllTimeBestScoreLocal("lap"));
        // Only an explicit performSignIn prompts the player again.
        games.performSignIn();
        idle();
        assertEquals(2, ShadowDeclined.prompts);
        assertTrue(ShadowManager.calls.isEmpty());
    }

    @Test
    @Config(shadows = ShadowCancelled.class)
    public void aCancelledSignInIsReported() {
        new XPGameServicesManager();
        idle();
        // Closing the prompt is reported exactly once, as "cancelled".
        assertEquals(Collections.singletonList("cancelled"), ShadowManager.calls);
    }

    @Test
    @Config(shadows = ShadowStale.class)
    public void staleDataIsSkipped() {
        XPGameServicesManager games = new XPGameServicesManager();
        idle();
        games.submitAchievement("first_flight", 3);
        games.submitScore(500, "lap");
        games.updateScoreCache("lap");
        idle();
        // Stale data is ignored, so the achievement and both global scores keep their defaults
        // while the local best of 500 remains.
        assertEquals(Arrays.asList(0, 500, -1, -1), Arrays.asList(games.getAchievementPercentage("first_flight"),
                games.getAllTimeBestScoreLocal("lap"), games.getTodayBestScoreGlobal("lap"),
                games.getAllTimeBestScoreGlobal("lap")));
    }
}
