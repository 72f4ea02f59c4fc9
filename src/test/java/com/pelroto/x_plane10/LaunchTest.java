/*
 * Drives the launch path under Robolectric and checks each branch. ShadowPlayServices.status
 * decides whether PlayServicesCheckActivity starts XPlaneNativeActivity, or shows a dialog and
 * finishes once that dialog is dismissed. ShadowXPlaneNativeActivity.calls records, in order, what
 * the engine activity hands to the native side during setup. That list is static and shared by all
 * tests, so setUp clears it before each one. startNative is also used by other test classes to get
 * a resumed engine activity without going through the check.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** Launch through PlayServicesCheckActivity (all three Play services branches) and the Exit menu item. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXPlaneNativeActivity.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Without this, calls left from an earlier test would shift the indexes and break the
        // full-list comparison below.
        ShadowXPlaneNativeActivity.calls.clear();
    }

    private static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PlayServicesCheckActivity.class);
    }

    /**
     * Supplies Resource_Version from BuildConfig.VERSION_CODE because the engine activity fails
     * setup without that extra, as the resource-version test shows.
     */
    static ActivityController<XPlaneNativeActivity> startNative() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), XPlaneNativeActivity.class)
                .putExtra("Resource_Version", BuildConfig.VERSION_CODE);
        return Robolectric.buildActivity(XPlaneNativeActivity.class, intent).setup();
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void launcherStartsTheEngineActivityWithWhatTheEngineNeeds() {
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        PlayServicesCheckActivity check =
                Robolectric.buildActivity(PlayServicesCheckActivity.class, launcherIntent()).setup().get();

        // Returns the intent the check activity passed to startActivity, or null if it started
        // none.
        Intent started = shadowOf(check).getNextStartedActivity();
        assertEquals(XPlaneNativeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        // The launcher intent carries no Resource_Version, so this is the value the check activity
        // fills in itself.
        assertEquals(512011, started.getIntExtra("Resource_Version", -1));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);
        assertTrue(check.isFinishing());

        XPlaneNativeActivity sim = Robolectric.buildActivity(XPlaneNativeActivity.class, started).setup().get();
        // The engine activity is the object getInstance hands back once it has been set up.
        assertSame(sim, XPlaneNativeActivity.getInstance());
        assertEquals("", XPlaneApplication.default_cmdline);
        String obb = RuntimeEnvironment.getApplication().getObbDir().getAbsolutePath();
        // The order is part of the contract: the OBB line comes third, which the resource-version
        // test relies on through calls.get(2).
        assertEquals(java.util.Arrays.asList(
                "set_is_tv false",
                "set_android_version " + Build.VERSION.SDK_INT,
                "set_obb_info 5 " + obb,
                "set_version 12.0.1 512011",
                "rotation_changed 0"), ShadowXPlaneNativeActivity.calls);
        // Pins the emulated SDK, so the set_android_version line above is known to read 35.
        assertEquals(35, Build.VERSION.SDK_INT);
        assertTrue((sim.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void theOrientationListenerRunsFromCreateToDestroy() {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // An accelerometer must exist, or no listener could register and the count below would be
        // 0.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<XPlaneNativeActivity> engine = startNative();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        engine.destroy();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void aGivenResourceVersionIsKeptAndAMissingOneAbortsTheEngineActivity() {
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        // The check activity passes an incoming Resource_Version through instead of using its own
        // value.
        Intent withVersion = launcherIntent().putExtra("Resource_Version", 300123);
        PlayServicesCheckActivity check =
                Robolectric.buildActivity(PlayServicesCheckActivity.class, withVersion).setup().get();
        Intent started = shadowOf(check).getNextStartedActivity();
        assertEquals(300123, started.getIntExtra("Resource_Version", -1));
        Robolectric.buildActivity(XPlaneNativeActivity.class, started).setup();
        // The first field of set_obb_info follows the version: 512011 gave 5 in the first test,
        // and 300123 gives 3 here.
        assertTrue(ShadowXPlaneNativeActivity.calls.get(2).startsWith("set_obb_info 3 "));

        Intent bare = new Intent(RuntimeEnvironment.getApplication(), XPlaneNativeActivity.class);
        // The engine activity rejects an intent without Resource_Version by throwing an
        // AssertionError during setup.
        AssertionError error = assertThrows(AssertionError.class,
                () -> Robolectric.buildActivity(XPlaneNativeActivity.class, bare).setup());
        assertEquals("Could not determine our texture type!", error.getMessage());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void outdatedPlayServicesShowItsErrorDialogAndDismissalFinishes() {
        ShadowPlayServices.status = ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        PlayServicesCheckActivity check =
                Robolectric.buildActivity(PlayServicesCheckActivity.class, launcherIntent()).setup().get();

        // No activity is started while the dialog is up.
        assertNull(shadowOf(check).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title comes from GoogleApiAvailability's own error dialog for this status.
        assertEquals("Update Google Play services", shadowOf((AlertDialog) dialog).getTitle().toString());
        dialog.cancel();
        // The finish runs from work posted to the main looper, so the looper is idled before
        // checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());
    }

    @Test
    @Config(shadows = ShadowPlayServices.class)
    public void missingPlayServicesRefuseToRun() {
        // Missing is resolvable for Play services, but not by a fix on this device.
        ShadowPlayServices.status = ConnectionResult.SERVICE_MISSING;
        PlayServicesCheckActivity check =
                Robolectric.buildActivity(PlayServicesCheckActivity.class, launcherIntent()).setup().get();

        assertNull(shadowOf(check).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Here the app's own dialog is shown, titled with its string resource, and the status is
        // logged under the APP tag.
        assertEquals(check.getString(R.string.play_services_required_title),
                shadowOf((AlertDialog) dialog).getTitle().toString());
        assertEquals("Google Play Services unavailable: " + ConnectionResult.SERVICE_MISSING,
                ShadowLog.getLogsForTag("APP").get(0).msg);
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(check.isFinishing());
    }

    @Test
    public void exitInTheOptionsMenuFinishesTheEngineActivity() {
        XPlaneNativeActivity sim = startNative().get();
        // clickMenuItem returns true only if the activity handled the item.
        assertTrue(shadowOf(sim).clickMenuItem(R.id.exit));
        assertTrue(sim.isFinishing());
    }
}
