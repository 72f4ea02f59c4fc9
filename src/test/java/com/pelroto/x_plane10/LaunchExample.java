/*
 * Walks the launch path a device takes and prints each step instead of asserting it. The launcher
 * intent starts PlayServicesCheckActivity, and the intent it starts next is used to build
 * XPlaneNativeActivity. The engine calls that ShadowXPlaneNativeActivity recorded, and any dialog
 * still showing, are then printed. ShadowPlayServices.status is set first because the check
 * activity reads it during setup.
 */
package com.pelroto.x_plane10;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the app as a device's launcher does, under Robolectric, and prints
 * what happens. The host's part only: a device with Play services (ShadowPlayServices), external
 * storage and the manifest's providers (HostApplication), the launcher intent, and starting the
 * activity that the launcher activity asks for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowXPlaneNativeActivity.class, ShadowPlayServices.class})
public class LaunchExample {
    @Test
    public void launch() {
        // With SUCCESS the check activity starts the engine activity instead of showing a Play
        // services dialog.
        ShadowPlayServices.status = ConnectionResult.SUCCESS;
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), PlayServicesCheckActivity.class);
        say("launcher starts " + launcher.getComponent().getShortClassName());
        // setup() drives create, start and resume, so by the time get() returns the check has
        // already run and started its next activity.
        Activity check = Robolectric.buildActivity(PlayServicesCheckActivity.class, launcher).setup().get();
        Intent next = shadowOf(check).getNextStartedActivity();
        say(check.getLocalClassName() + " started " + next.getComponent().getShortClassName()
                + " with Resource_Version=" + next.getIntExtra("Resource_Version", -1)
                + (check.isFinishing() ? ", and finished" : ""));

        ActivityController<XPlaneNativeActivity> sim =
                Robolectric.buildActivity(XPlaneNativeActivity.class, next).setup();
        // Runs the work posted to the main looper during setup, so the lifecycle stage and the
        // recorded calls below include it.
        shadowOf(Looper.getMainLooper()).idle();
        say(sim.get().getLocalClassName() + " is " + ActivityLifecycleMonitorRegistry.getInstance()
                .getLifecycleStageOf(sim.get()).toString().toLowerCase() + "; the engine received:");
        for (String call : ShadowXPlaneNativeActivity.calls)
            say("    " + call);
        // getLatestDialog is null when no dialog was ever created; a dialog that was created but
        // is no longer showing is printed as none as well.
        Dialog dialog = ShadowDialog.getLatestDialog();
        say("dialog: " + (dialog != null && dialog.isShowing() ? dialog : "none"));
    }

    // Every line gets the same prefix so the output can be found in the test log.
    private static void say(String line) {
        System.out.println("[launch] " + line);
    }
}
