/*
 * Counts crashes inside a sliding time window and says whether another automatic restart is
 * allowed. Each recordAndCanRestart call drops timestamps older than the window, records the
 * current crash, and compares the count with the limit. Both public methods lock the instance, so
 * the deque is never touched by two threads at once.
 */
package cn.norlator.supervisor;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;

/** Limits automatic restarts within a sliding time window. */
public final class CrashBudget {
    private final int maximumCrashes;
    private final Duration window;
    private final Clock clock;
    private final ArrayDeque<Instant> crashes = new ArrayDeque<>();

    public CrashBudget(int maximumCrashes, Duration window, Clock clock) {
        // The limit must be at least 1 and the window strictly positive.
        if (maximumCrashes < 1
                || window.isZero()
                || window.isNegative()) {
            throw new IllegalArgumentException("crash budget is invalid");
        }
        this.maximumCrashes = maximumCrashes;
        this.window = window;
        this.clock = clock;
    }

    public synchronized boolean recordAndCanRestart() {
        Instant now = Instant.now(clock);
        Instant cutoff = now.minus(window);
        // Entries exactly at the cutoff stay counted because isBefore is strict.
        while (!crashes.isEmpty()
                && crashes.getFirst().isBefore(cutoff)) {
            crashes.removeFirst();
        }
        // The crash is recorded even when the budget is already spent. For example, with a limit
        // of 3 and a 60 s window, a fourth crash within 60 s of the first returns false.
        crashes.addLast(now);
        return crashes.size() <= maximumCrashes;
    }

    public synchronized int recentCrashCount() {
        return crashes.size();
    }
}
