/*
 * Repeats the Play services check on each resume, so a user returning from the resolution screen
 * is checked again. When services cannot be fixed on the device, it logs the status, records a
 * non-fatal report and shows a dialog whose dismissal finishes the activity.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Gate for Google Play Services. It checks GMS availability and either lets
 * the user resolve the failure or refuses to run; on success it hands off to
 * XPlaneNativeActivity via an explicit Intent with FLAG_ACTIVITY_NO_ANIMATION
 * and finishes.
 */
public final class PlayServicesCheckActivity extends Activity {

    /**
     * Request code handed to the resolution dialog; the check reruns in onResume when this
     * activity returns to the front.
     */
    private static final int RESOLUTION_REQUEST = 1;

    private Dialog m_dialog;

    @Override
    protected void onResume() {
        super.onResume();

        // Avoids stacking a second dialog or rechecking when the activity resumes with one still
        // up.
        if (m_dialog != null && m_dialog.isShowing()) {
            // A dialog is already showing.
            return;
        }

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int status = api.isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SUCCESS) {
            startSim();
            return;
        }

        // Only disabled or outdated services are offered a fix, and only if the API deems them
        // user resolvable; cancelling the dialog finishes the activity, and a null dialog falls
        // through to refuseToRun.
        if (isFixableOnDevice(status) && api.isUserResolvableError(status)) {
            m_dialog = api.getErrorDialog(this, status, RESOLUTION_REQUEST,
                (DialogInterface di) -> finish());
            if (m_dialog != null) {
                m_dialog.show();
                return;
            }
        }

        refuseToRun(status);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a showing dialog from outliving its window.
        if (m_dialog != null) {
            m_dialog.dismiss();
        }
        super.onDestroy();
    }

    private void startSim() {
        // Copying the launch intent keeps its action, data and extras for the native activity.
        Intent native_launch = new Intent(getIntent());
        native_launch.setClass(this, XPlaneNativeActivity.class);
        // The launcher's intent carries no extras; the engine needs the resources version.
        if (!native_launch.hasExtra("Resource_Version"))
            native_launch.putExtra("Resource_Version", BuildConfig.VERSION_CODE);
        native_launch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(native_launch);
        finish();
        // Called after finish so the closing transition is suppressed as well.
        overridePendingTransition(0, 0);
    }

    private void refuseToRun(int status) {
        Log.w("APP", "Google Play Services unavailable: " + status);
        FirebaseCrashlytics.getInstance().recordException(
            new Exception("PLAY_SERVICES_UNAVAILABLE: " + status));
        // OK has no listener of its own; it just dismisses, and the dismiss listener finishes the
        // activity, as does any other dismissal.
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
            android.R.style.Theme_DeviceDefault_Dialog_Alert);
        m_dialog = builder
            .setTitle(R.string.play_services_required_title)
            .setMessage(R.string.play_services_required_message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener((DialogInterface di) -> finish())
            .create();
        m_dialog.show();
    }

    private static boolean isFixableOnDevice(int status) {
        return status == ConnectionResult.SERVICE_DISABLED
            || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
    }
}
