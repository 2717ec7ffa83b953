/*
 * Produces restart delays that double on each call, start at the initial delay and are clamped to
 * the maximum, until reset() starts the sequence over. The failure counter is the only mutable
 * state and is guarded by the instance lock.
 */
package cn.norlator.supervisor;

import java.time.Duration;

/** Bounded exponential restart delay calculator. */
public final class ExponentialBackoff {
    private final Duration initial;
    private final Duration maximum;
    private int failures;

    public ExponentialBackoff(
            Duration initial,
            Duration maximum) {
        if (initial.isZero()
                || initial.isNegative()
                || maximum.compareTo(initial) < 0) {
            throw new IllegalArgumentException(
                    "backoff bounds are invalid");
        }
        this.initial = initial;
        this.maximum = maximum;
    }

    public synchronized Duration nextDelay() {
        // The shift is capped at 30, so the multiplier never exceeds 2^30. For example, initial 1
        // s and maximum 30 s give 1, 2, 4, 8, 16, 30, 30 s.
        long multiplier = 1L << Math.min(failures++, 30);
        try {
            Duration candidate = initial.multipliedBy(multiplier);
            return candidate.compareTo(maximum) > 0
                    ? maximum
                    : candidate;
        } catch (ArithmeticException overflow) {
            return maximum;
        }
    }

    public synchronized void reset() {
        failures = 0;
    }
}
