/*
 * Checks that TimeIntervalExpirationManager counts down several intervals together from a start
 * time, reports the wait until the nearest expiry capped at ten minutes, and notifies each
 * interval only once when it expires. The intervals are anonymous objects that record their names
 * in expired.
 */
package ua.daltefen.util;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** The countdown that the time service runs on. */
public class TimeIntervalExpirationManagerTest {
    private final List<String> expired = new ArrayList<>();

    @Test
    public void intervalsCountDownTogetherAndExpireInTurnOnce() {
        TimeIntervalExpirationManager.TimeInterval demo = interval("demo", 5000);
        TimeIntervalExpirationManager.TimeInterval restore = interval("restore", 3000);
        TimeIntervalExpirationManager manager = new TimeIntervalExpirationManager(1000, demo, restore);
        // The clock starts at 1000 ms; the nearer expiry is restore, 3000 ms away.
        assertEquals(3000, manager.getNextIntervalMilliseconds());

        // 4000 - 1000 = 3000 ms have passed: restore reaches 0 and expires, and demo drops to 5000
        // - 3000 = 2000.
        manager.handleIntervalEnd(4000);
        assertEquals(asList("restore"), expired);
        assertEquals(2000, demo.getMillisecondsLeft());
        assertEquals(2000, manager.getNextIntervalMilliseconds());

        // 3500 ms more takes demo to 2000 - 3500 = -1500, so it expires; restore is not notified
        // again, and nothing is left, so the wait is 0.
        manager.handleIntervalEnd(7500);
        assertEquals(asList("restore", "demo"), expired);
        assertEquals(0, manager.getNextIntervalMilliseconds()); // nothing left to wait for

        // Once expired, an interval is no longer counted down: demo stays at -1500 after 1500 ms
        // more.
        manager.handleIntervalEnd(9000);
        assertEquals(asList("restore", "demo"), expired);
        assertEquals(-1500, demo.getMillisecondsLeft());
    }

    @Test
    public void aFarExpiryIsCheckedAgainWithinTenMinutes() {
        TimeIntervalExpirationManager manager = new TimeIntervalExpirationManager(0, interval("demo", 3 * 24 * 3600_000L));
        // Three days is far beyond the 600000 ms limit, so the wait is capped at ten minutes.
        assertEquals(10 * 60_000, manager.getNextIntervalMilliseconds());
    }

    private TimeIntervalExpirationManager.TimeInterval interval(final String name, final long milliseconds) {
        return new TimeIntervalExpirationManager.TimeInterval() {
            // The manager writes the remaining time back through setMillisecondsLeft, so each
            // interval keeps its own count.
            long left = milliseconds;

            @Override
            public void notifyExpired() {
                expired.add(name);
            }

            @Override
            public long getMillisecondsLeft() {
                return left;
            }

            @Override
            public void setMillisecondsLeft(long millisecondsLeft) {
                left = millisecondsLeft;
            }
        };
    }
}
