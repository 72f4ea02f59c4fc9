package com.pelroto.x_plane10;

import android.os.SystemClock;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app's own logcat output and forwards the lines that {@link CrashLogGate}
 * lets through to Firebase Crashlytics.
 */
public final class XPlaneLogReader implements Runnable {
    private static final String TAG = XPlaneLogReader.class.getName();

    private final CrashLogGate gate = new CrashLogGate();
    private final CrashLogGate.Build build;

    /** @param build build type passed to the gate's level check */
    public XPlaneLogReader(CrashLogGate.Build build)
    {
        this.build = build;
    }

    @Override
    public void run()
    {
        try
        {
            // --pid limits output to this process. threadtime is the line format that levelOf
            // reads.
            Process process = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "threadtime", "--pid=" + android.os.Process.myPid()});
            BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            String line;
            // readLine blocks waiting for output, so the loop ends only when logcat exits.
            while((line = log.readLine()) != null)
            {
                // Lines where levelOf yields 0 are skipped.
                char level = CrashLogGate.levelOf(line);
                if(level != 0 && CrashLogGate.isForwarded(level, build))
                {
                    CrashLogGate.Decision d =
                        gate.offer(SystemClock.elapsedRealtime() / 1000.0, line.length());
                    // Report how many lines the gate dropped before this one.
                    if(d.droppedBefore > 0)
                    {
                        // The count of dropped lines is logged before the line that follows them.
                        crashlytics.log(CrashLogGate.markerText(d.droppedBefore));
                    }
                    if(d.action == CrashLogGate.Action.FORWARD)
                    {
                        crashlytics.log(line);
                    }
                }
            }

            // logcat ended; mark the end of the captured stream.
            crashlytics.log("logcat reader ended: no further log lines");
            Log.w(TAG, "logcat exited");
        }
        catch(IOException e)
        {
            Log.e(TAG, "XPlaneLogReader failed", e);
        }
    }
}
