/*
 * Checks crash-log forwarding end to end and in its parts. read() writes lines to the file named
 * by LOGCAT_INPUT, runs XPlaneLogReader on the test thread until logcat ends, and returns what
 * ShadowCrashlytics captured from that thread. CrashLogGate decides for each line whether its
 * level passes for a build and whether its bucket has room; the gate's unit tests drive it with
 * explicit times and sizes. The captured list is static, so setUp clears it and records the test
 * thread before each test.
 */
package com.pelroto.x_plane10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Crash-log forwarding: XPlaneLogReader runs logcat (the stand-in on the PATH) and forwards through CrashLogGate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogReaderTest.ShadowCrashlytics.class)
public class LogReaderTest {
    /** What reaches Crashlytics from the reader this test runs (the app's own reader runs beside it). */
    @Implements(FirebaseCrashlytics.class)
    public static class ShadowCrashlytics {
        /**
         * Static so the test can read what was logged without holding a shadow instance.
         */
        static final List<String> logged = new ArrayList<>();
        static Thread reader;

        @Implementation
        protected void log(String message) {
            // read() calls run() directly, so the reader's log calls arrive on the thread saved in
            // setUp.
            if (Thread.currentThread() == reader)
                logged.add(message);
        }
    }

    @Before
    public void setUp() {
        ShadowCrashlytics.logged.clear();
        ShadowCrashlytics.reader = Thread.currentThread();
    }

    /** Hands logcat its lines and runs the reader until logcat ends. */
    private static List<String> read(CrashLogGate.Build build, List<String> lines) throws Exception {
        Files.write(new File(System.getenv("LOGCAT_INPUT")).toPath(), lines);
        // run() returns only after logcat ends, and by then the end line has been logged.
        new XPlaneLogReader(build).run();
        return ShadowCrashlytics.logged;
    }

    @Test
    public void forwardsWhatTheBuildAllowsThenItsEndLine() throws Exception {
        List<String> sent = read(CrashLogGate.Build.NON_DEV,
                Arrays.asList("D/Sim: debug", "I/Sim: engine started", "V/Sim: verbose", "E/Sim: failed"));
        assertEquals(3, sent.size());
        // Lines reach Crashlytics in logcat's threadtime layout: date, time, process id, thread
        // id, level, tag and message.
        assertTrue(sent.get(0).matches("\\d\\d-\\d\\d [\\d:.]+ +\\d+ +\\d+ I Sim: engine started"));
        assertTrue(sent.get(1).endsWith(" E Sim: failed"));
        assertEquals("logcat reader ended: no further log lines", sent.get(2));

        ShadowCrashlytics.logged.clear();
        // DEV passes all four levels, so four lines plus the end line make five.
        assertEquals(5, read(CrashLogGate.Build.DEV, Arrays.asList("D/Sim: a", "V/Sim: b", "I/Sim: c", "W/Sim: d")).size());
    }

    @Test
    public void aFloodIsCutAndTheDroppedCountLogged() throws Exception {
        String message = String.join("", Collections.nCopies(990, "x"));
        List<String> sent = read(CrashLogGate.Build.NON_DEV, Collections.nCopies(40, "I/Sim: " + message));
        // The clock stands still here: the bucket's 32768 bytes pass, then the gate stays closed.
        int fits = 32768 / (sent.get(0).length());
        assertEquals(fits + 2, sent.size());
        // After the last line that fits comes one marker counting a single dropped line; the later
        // drops add nothing before the end line.
        assertEquals(CrashLogGate.markerText(1), sent.get(fits));
        assertEquals("logcat reader ended: no further log lines", sent.get(fits + 1));
    }

    @Test
    public void gateLevelsAndBuilds() {
        assertEquals('I', CrashLogGate.levelOf("12-18 12:00:00.000  100  101 I Tag: m"));
        // A line whose level field is not a single letter, such as logcat's buffer header or a
        // spelled-out level, yields level 0.
        assertEquals(0, CrashLogGate.levelOf("--------- beginning of main"));
        assertEquals(0, CrashLogGate.levelOf("12-18 12:00:00.000 100 101 Info Tag: m"));
        assertTrue(CrashLogGate.isForwarded('D', CrashLogGate.Build.DEV));
        assertFalse(CrashLogGate.isForwarded('V', CrashLogGate.Build.NON_DEV));
        assertTrue(CrashLogGate.isForwarded('W', CrashLogGate.Build.NON_DEV));
    }

    @Test
    public void gateBucketHysteresisAndMarkers() {
        // A fresh gate drops a single offer larger than its whole bucket but counts it, and the
        // next forwarded line carries that count as droppedBefore.
        CrashLogGate gate = new CrashLogGate(100, 10, 5, 10);
        assertSame(CrashLogGate.Action.DROP, gate.offer(0, 101).action);
        CrashLogGate.Decision first = gate.offer(0, 60);
        assertEquals(CrashLogGate.Action.FORWARD, first.action);
        assertEquals(1, first.droppedBefore);
        CrashLogGate.Decision starved = gate.offer(0, 60);
        assertEquals(CrashLogGate.Action.DROP, starved.action);
        assertEquals(1, starved.droppedBefore);
        assertEquals(0, gate.offer(3, 10).droppedBefore);
        // Starved again at 4 s; at 8 s the bucket has room, but the quiet time has not passed.
        assertEquals(CrashLogGate.Action.DROP, gate.offer(4, 95).action);
        assertEquals(CrashLogGate.Action.DROP, gate.offer(8, 95).action);
        // The marker interval (10 s) reports what was dropped meanwhile.
        CrashLogGate.Decision marker = gate.offer(10, 95);
        assertEquals(CrashLogGate.Action.DROP, marker.action);
        assertEquals(4, marker.droppedBefore);
        CrashLogGate.Decision reopened = gate.offer(15, 10);
        assertEquals(CrashLogGate.Action.FORWARD, reopened.action);
        assertEquals(0, reopened.droppedBefore);
        assertEquals(CrashLogGate.Action.FORWARD, gate.offer(15, 10).action);
        // A clock that runs backwards adds no tokens.
        CrashLogGate still = new CrashLogGate(100, 10, 5, 10);
        still.offer(50, 100);
        // The bucket was emptied at 50 s, and going back to 40 s must not refill it, so even an
        // offer of 1 is dropped.
        assertEquals(CrashLogGate.Action.DROP, still.offer(40, 1).action);
    }
}
