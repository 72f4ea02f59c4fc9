/*
 * Decides, line by line, whether a log line is forwarded or dropped, using a byte budget that
 * refills over time. While the gate is open, lines pass as long as the budget covers them, and the
 * first line it cannot cover closes the gate. While closed, lines are dropped and counted until no
 * line has been starved for the quiet time. The count of drops since the last report rides on a
 * returned Decision when the gate closes, once per marker interval while closed, and when
 * forwarding resumes. levelOf and isForwarded are separate static helpers for reading a line's
 * level and filtering by it.
 */
package com.pelroto.x_plane10;

final class CrashLogGate {
    /**
     * With the defaults an empty budget refills to its full 32768 bytes in 16 seconds (32768 /
     * 2048).
     */
    static final double DEFAULT_CAPACITY_BYTES = 32768.0;
    static final double DEFAULT_REFILL_BYTES_PER_SECOND = 2048.0;
    static final double DEFAULT_QUIET_TIME_SECONDS = 5.0;
    static final double DEFAULT_MARKER_INTERVAL_SECONDS = 10.0;

    enum Build { DEV, NON_DEV }
    enum Action { FORWARD, DROP }
    private enum State { OPEN, CLOSED }

    static final class Decision {
        /**
         * Number of dropped lines reported with this decision; 0 means nothing to report.
         */
        final long droppedBefore;
        final Action action;
        Decision(long droppedBefore, Action action) {
            this.droppedBefore = droppedBefore;
            this.action = action;
        }
    }

    /**
     * Shared result for drops that report nothing; the count keeps growing in dropped until a
     * later Decision takes it.
     */
    private static final Decision DROP = new Decision(0, Action.DROP);

    /**
     * Dev builds forward every level; other builds filter out only 'V' and 'D', so a level of 0
     * from levelOf is forwarded.
     */
    static boolean isForwarded(char level, Build build) {
        return build == Build.DEV || (level != 'V' && level != 'D');
    }

    static char levelOf(String threadtime) {
        // Walk space-separated tokens; the fifth token (index 4) is the level
        // if it is a single character, otherwise 0 is returned.
        int n = threadtime.length();
        int i = 0;
        int token = 0;
        while (i < n) {
            while (i < n && threadtime.charAt(i) == ' ') i++;
            if (i >= n) break;
            int start = i;
            while (i < n && threadtime.charAt(i) != ' ') i++;
            if (token == 4) {
                return (i - start == 1) ? threadtime.charAt(start) : (char) 0;
            }
            token++;
        }
        // Reached only when the line has fewer than five tokens.
        return (char) 0;
    }

    static String markerText(long n) {
        return n + " log lines dropped";
    }

    private final double capacityBytes;
    private final double refillBytesPerSecond;
    private final double quietTimeSeconds;
    private final double markerIntervalSeconds;

    /**
     * Available bytes, starting full and never raised above capacityBytes.
     */
    private double tokens;
    private double lastRefill;
    /**
     * Until the first offer there is no refill time, so that call only records the clock.
     */
    private boolean hasLastRefill = false;
    private State state = State.OPEN;
    /**
     * Time of the most recent line the budget could not cover; the closed gate reopens
     * quietTimeSeconds after it.
     */
    private double lastStarved;
    private double lastMarker;
    /**
     * Lines dropped since the last Decision that carried a count.
     */
    private long dropped = 0;

    CrashLogGate() {
        this(DEFAULT_CAPACITY_BYTES, DEFAULT_REFILL_BYTES_PER_SECOND,
             DEFAULT_QUIET_TIME_SECONDS, DEFAULT_MARKER_INTERVAL_SECONDS);
    }

    CrashLogGate(double capacityBytes, double refillBytesPerSecond,
                 double quietTimeSeconds, double markerIntervalSeconds) {
        this.capacityBytes = capacityBytes;
        this.refillBytesPerSecond = refillBytesPerSecond;
        this.quietTimeSeconds = quietTimeSeconds;
        this.markerIntervalSeconds = markerIntervalSeconds;
        this.tokens = capacityBytes;
    }

    private void refill(double nowSeconds) {
        // A clock that stands still or goes back adds nothing and leaves lastRefill unchanged, so
        // no interval is credited twice. With the defaults, 1.5 s after the last refill adds 3072
        // bytes, capped at 32768.
        if (hasLastRefill && nowSeconds > lastRefill) {
            tokens = Math.min(capacityBytes,
                tokens + (nowSeconds - lastRefill) * refillBytesPerSecond);
        }
        if (!hasLastRefill || nowSeconds > lastRefill) {
            lastRefill = nowSeconds;
            hasLastRefill = true;
        }
    }

    private long takeDropped() {
        long n = dropped;
        dropped = 0;
        return n;
    }

    Decision offer(double nowSeconds, int lineBytes) {
        refill(nowSeconds);
        // A line bigger than the whole budget could never be paid for, so it is dropped and
        // counted in either state without touching tokens or state.
        if (lineBytes > capacityBytes) {
            dropped += 1;
            return DROP;
        }

        if (state == State.OPEN) {
            if (tokens >= lineBytes) {
                tokens -= lineBytes;
                return new Decision(takeDropped(), Action.FORWARD);
            }
            // First starved line: close, start both the quiet and marker clocks, and report this
            // drop together with any oversize drops already counted.
            state = State.CLOSED;
            lastStarved = nowSeconds;
            lastMarker = nowSeconds;
            dropped += 1;
            return new Decision(takeDropped(), Action.DROP);
        }

        // Closed lines still spend the budget when they can; a line that cannot be covered
        // restarts the quiet period.
        if (tokens >= lineBytes) {
            tokens -= lineBytes;
        } else {
            lastStarved = nowSeconds;
        }

        // Example with the 5 s default: starved at t=10 and every later line covered, so a line at
        // t=15 reopens the gate and is forwarded with the count of lines dropped meanwhile. With a
        // positive quiet time, a line starved just now cannot reopen it.
        if (nowSeconds - lastStarved >= quietTimeSeconds) {
            state = State.OPEN;
            return new Decision(takeDropped(), Action.FORWARD);
        }

        dropped += 1;
        // While closed, the count including this line is reported once each marker interval;
        // between reports the shared DROP carries 0.
        if (nowSeconds - lastMarker >= markerIntervalSeconds) {
            lastMarker = nowSeconds;
            return new Decision(takeDropped(), Action.DROP);
        }
        return DROP;
    }
}
