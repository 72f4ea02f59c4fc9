/*
 * Robolectric tests for the preferences store, the temporary vehicle access controller and the
 * restart helper, each reached through its static entry points. ShadowClock replaces the
 * controller's time source with a static field, so a test moves time by assigning to it instead of
 * waiting. setUp restores that field and clears the singletons' static state by reflection, so
 * each test builds new instances. The restart tests take the helper intent that the restart call
 * starts, run the helper themselves through runHelper, and read the relaunch intent it starts.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/**
 * Preferences (XPlanePreferences), temporary vehicle access (XPlaneTempAccessController) and
 * restart (XPlaneRestartActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreferencesAccessRestartTest.ShadowClock.class)
public class PreferencesAccessRestartTest {
    /** The controller's clock, moved only by these tests. */
    @Implements(XPlaneTempAccessController.class)
    public static class ShadowClock {
        /**
         * Seconds. setUp writes this same value back before each test, and the tests then shift it
         * forward or back to cross the access limits.
         */
        static long now = 1_800_000_000L;

        /**
         * Calls to the controller's currentTimeSecs return now, so the test decides what time the
         * controller sees.
         */
        @Implementation
        protected long currentTimeSecs() {
            return now;
        }
    }

    private Activity activity;

    @Before
    public void setUp() {
        ShadowClock.now = 1_800_000_000L;
        // Without clearing these static fields, getInstance would hand back the object an earlier
        // test built, along with that test's context and state.
        ReflectionHelpers.setStaticField(XPlanePreferences.class, "m_instance", null);
        ReflectionHelpers.setStaticField(XPlaneTempAccessController.class, "m_instance", null);
        // Zeroed too, so a time stored during an earlier test cannot count in this one.
        ReflectionHelpers.setStaticField(XPlaneTempAccessController.class, "m_last_known_time", 0L);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void preferencesShowAfterFlushWithDefaultsForMissingOrOtherTypes() {
        XPlanePreferences prefs = XPlanePreferences.getInstance(activity);
        prefs.write_bln("sound", true);
        prefs.write_int("lives", 3);
        prefs.write_flt("zoom", 1.5f);
        prefs.write_dob("ratio", 0.1);
        prefs.write_str("name", "N172SP");
        // Writes stay invisible until flush, so lives is not there yet.
        assertFalse(prefs.contains("lives"));
        prefs.flush();
        assertTrue(prefs.read_bln("sound", false));
        assertEquals(3, prefs.read_int("lives", 0));
        assertEquals(1.5f, prefs.read_flt("zoom", 0), 0);
        // read_dob hands the value back at float precision: 0.1 rounded to the nearest float and
        // widened to double is 0.10000000149011612, so the delta can be 0.
        assertEquals(0.10000000149011612, prefs.read_dob("ratio", 0), 0);
        assertEquals("N172SP", prefs.read_str("name", ""));
        assertEquals(7, prefs.read_int("missing", 7));
        // A key stored with another type reads as the default: name holds a string, so read_int
        // gives 9, and lives holds an int, so read_str gives x.
        assertEquals(9, prefs.read_int("name", 9));
        assertEquals("x", prefs.read_str("lives", "x"));
        // The dump is a header line followed by tab-indented key : value lines, like the one for
        // lives here.
        assertTrue(prefs.dump_prefs().startsWith("[Dumped preferences]\n"));
        assertTrue(prefs.dump_prefs().contains("\tlives : 3\n"));

        prefs.clear_key("lives");
        prefs.flush();
        assertFalse(prefs.contains("lives"));
        // clear_key removed only lives; name is still seen through getInstance called with the
        // application context.
        assertTrue(XPlanePreferences.getInstance(RuntimeEnvironment.getApplication()).contains("name"));
    }

    @Test
    public void tempAccessLastsADayOncePerVehicle() throws Exception {
        XPlaneTempAccessController access = XPlaneTempAccessController.getInstance(activity, 10);
        assertTrue(access == XPlaneTempAccessController.getInstance());
        assertTrue(access.veh_is_eligible_to_begin_temp_access(3));
        assertFalse(access.user_has_temp_access_to_veh(3));
        access.enable_temp_access_to_veh(3);
        assertTrue(access.user_has_temp_access_to_veh(3));
        // Beginning access uses up that vehicle's eligibility at once, and another vehicle such as
        // 4 gains nothing from it.
        assertFalse(access.veh_is_eligible_to_begin_temp_access(3));
        assertFalse(access.user_has_temp_access_to_veh(4));

        // Exactly 86400 seconds after access began, it still holds; one second more ends it, so
        // the limit is inclusive.
        ShadowClock.now += 24 * 60 * 60;
        assertTrue(access.user_has_temp_access_to_veh(3));
        ShadowClock.now += 1;
        assertFalse(access.user_has_temp_access_to_veh(3));
        // After expiry the vehicle stays ineligible, so the day can be had only once per vehicle.
        assertFalse(access.veh_is_eligible_to_begin_temp_access(3));
    }

    @Test
    public void aClockMovedBackBansEveryVehicleThatHadBegun() {
        XPlaneTempAccessController access = XPlaneTempAccessController.getInstance(activity, 10);
        access.enable_temp_access_to_veh(3);
        assertTrue(access.user_has_temp_access_to_veh(3));
        // Going 840 seconds back is tolerated. Two more minutes, 960 seconds back in total,
        // withdraws access, so the tolerance lies between those two values.
        ShadowClock.now -= 14 * 60;
        assertTrue(access.user_has_temp_access_to_veh(3));
        ShadowClock.now -= 2 * 60;
        assertFalse(access.user_has_temp_access_to_veh(3));
        // Moving the clock forward an hour does not give access back, yet vehicle 4, which never
        // began, can still begin.
        ShadowClock.now += 60 * 60;
        assertFalse(access.user_has_temp_access_to_veh(3));
        assertTrue(access.veh_is_eligible_to_begin_temp_access(4));
    }

    @Test
    public void theExpirationsFileRestoresLostPreferences() {
        XPlaneTempAccessController.getInstance(activity, 10).enable_temp_access_to_veh(3);
        // With the preferences file deleted and the singleton cleared, vehicle 3's access and its
        // spent eligibility still come back in the new controller.
        RuntimeEnvironment.getApplication().deleteSharedPreferences("com.pelroto.xplane10");
        ReflectionHelpers.setStaticField(XPlaneTempAccessController.class, "m_instance", null);
        XPlaneTempAccessController restored = XPlaneTempAccessController.getInstance(activity, 10);
        assertTrue(restored.user_has_temp_access_to_veh(3));
        assertFalse(restored.veh_is_eligible_to_begin_temp_access(3));
    }

    @Test
    public void selfDiagnosticLeavesNoAccessToRealVehicles() {
        XPlaneTempAccessController access = XPlaneTempAccessController.getInstance(activity, 10);
        access.run_self_diagnostic();
        for (int veh = 0; veh < 10; veh++) {
            assertTrue(access.veh_is_eligible_to_begin_temp_access(veh));
            assertFalse(access.user_has_temp_access_to_veh(veh));
        }
    }

    /**
     * Builds the helper activity from the intent and polls, for up to ten seconds of wall time,
     * until the helper starts the relaunch. Each pass sleeps 10 ms and runs whatever the main
     * looper has due. Returns null if nothing was started by then.
     */
    private static Intent runHelper(Intent helperIntent) throws InterruptedException {
        Activity helper = Robolectric.buildActivity(XPlaneRestartActivity.class, helperIntent).setup().get();
        long end = System.currentTimeMillis() + 10000;
        Intent relaunched = null;
        while (relaunched == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            relaunched = shadowOf(helper).getNextStartedActivity();
        }
        assertTrue(helper.isFinishing());
        return relaunched;
    }

    @Test
    public void restartRelaunchesFromTheHelperOnceTheOldProcessIsGone() throws Exception {
        Intent relaunch = new Intent(activity, PlayServicesCheckActivity.class);
        // restartProcess starts the helper with this process's pid as dying_pid and kills this
        // process, which ShadowProcess records instead of carrying out.
        XPlaneRestartActivity.restartProcess(activity, relaunch);
        Intent helperIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(XPlaneRestartActivity.class.getName(), helperIntent.getComponent().getClassName());
        assertEquals(android.os.Process.myPid(), helperIntent.getIntExtra("dying_pid", -1));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // A pid that is already gone.
        helperIntent.putExtra("dying_pid", Integer.MAX_VALUE);
        // With no such process left to wait for, the helper goes on to start the relaunch intent
        // aimed at PlayServicesCheckActivity.
        Intent relaunched = runHelper(helperIntent);
        assertEquals(PlayServicesCheckActivity.class.getName(), relaunched.getComponent().getClassName());
        // Only the two task flags are masked out and compared, so other flags on the relaunch
        // intent may also be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK,
                relaunched.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));

        // A process that does not go: the helper gives up waiting after two seconds.
        Process stubborn = new ProcessBuilder("sleep", "30").start();
        try {
            long before = android.os.SystemClock.uptimeMillis();
            // The pid of a real child process that keeps running for thirty seconds.
            helperIntent.putExtra("dying_pid", (int) stubborn.pid());
            assertNotNull(runHelper(helperIntent));
            // Measured with uptime: the helper relaunches anyway, but only after waiting at least
            // 2000 ms.
            assertTrue(android.os.SystemClock.uptimeMillis() - before >= 2000);
        } finally {
            stubborn.destroy();
        }
    }

    @Test
    public void theRestartProcessIsToldApart() {
        assertFalse(XPlaneRestartActivity.isRestartProcess());
        String main = RuntimeEnvironment.getApplication().getPackageName();
        // A process name made of the package name plus :restart is what marks the helper's
        // process.
        ShadowApplication.setProcessName(main + ":restart");
        assertTrue(XPlaneRestartActivity.isRestartProcess());
        ShadowApplication.setProcessName(main);
    }
}
