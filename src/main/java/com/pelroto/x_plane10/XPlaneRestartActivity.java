/*
 * Restarts the app by handing off to a helper activity and killing the current process.
 * restartProcess, run in the process being replaced, starts XPlaneRestartActivity with its own pid
 * and a relaunch intent, then kills itself. The helper's onCreate, on a background thread, kills
 * that pid again and polls /proc until the process is gone or two seconds pass. Back on the UI
 * thread it starts the relaunch intent as a fresh task, finishes, and kills its own process.
 */
package com.pelroto.x_plane10;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.content.IntentCompat;

import java.io.File;

/**
 * Utility activity for restarting the process by relaunching a new main process in a helper process.
 * Helper process ensures the main process is dying before relaunching a new main process properly.
 */
public final class XPlaneRestartActivity extends Activity {
	/**
	 * isRestartProcess compares the current process name against this suffix.
	 */
	private static final String PROCESS_SUFFIX = ":restart";
	private static final String EXTRA_DYING_PID = "dying_pid";
	private static final String EXTRA_RELAUNCH_INTENT = "relaunch_intent";

	/**
	 * Upper bound on the /proc polling; after it the relaunch goes ahead even if the old process
	 * still exists.
	 */
	private static final long DEATH_TIMEOUT_MS = 2000;

	static boolean isRestartProcess() {
		String processName = Application.getProcessName();
		return processName.endsWith(PROCESS_SUFFIX);
	}

	/**
	 * Nothing after this call runs in the caller, because the final killProcess ends the process
	 * whose pid was just put into the intent.
	 */
	static void restartProcess(Activity activity, Intent relaunchIntent) {
		Intent restartIntent = new Intent(activity, XPlaneRestartActivity.class);
		restartIntent
				.putExtra(EXTRA_DYING_PID, android.os.Process.myPid())
				.putExtra(EXTRA_RELAUNCH_INTENT, relaunchIntent)
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION |
					Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(restartIntent);

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@SuppressWarnings({"StatementWithEmptyBody", "ResultOfMethodCallIgnored", "SameParameterValue"})
	private static void waitForProcessDeath(int pid) {
		// The -1 default from onCreate lands here when the extra is missing, skipping both the
		// kill and the wait.
		if (pid <= 0) {
			return;
		}
		android.os.Process.killProcess(pid);
		// The /proc/<pid> directory exists only while that process lives. Polling every 10 ms
		// against a 2000 ms deadline gives about 200 checks at most.
		File proc = new File("/proc/" + pid);
		long deadlineUptimeMillis = SystemClock.uptimeMillis() + DEATH_TIMEOUT_MS;
		while (proc.exists() && SystemClock.uptimeMillis() < deadlineUptimeMillis) {
			SystemClock.sleep(10);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int dyingPid = getIntent().getIntExtra(EXTRA_DYING_PID, -1);
		Intent relaunchIntent = IntentCompat.getParcelableExtra(getIntent(), EXTRA_RELAUNCH_INTENT, Intent.class);

		// The wait can sleep up to two seconds, so it runs off the UI thread.
		new Thread(() -> {
			waitForProcessDeath(dyingPid);
			runOnUiThread(() -> {
				if (relaunchIntent != null) {
					// CLEAR_TASK together with NEW_TASK starts the relaunched activity in a
					// cleared task.
					relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(relaunchIntent);
				}
				finish();

				// The helper process is ended as well once it has relaunched the app.
				android.os.Process.killProcess(android.os.Process.myPid());
			});
		}).start();
	}
}
