package ua.daltefen.util;

import org.junit.Test;

import static org.junit.Assert.*;

/** The countdown under the time service (jobs 14, 15): intervals run down by the time passed, each expires once. */
public class TimeIntervalExpirationManagerTest {

    static class Interval implements TimeIntervalExpirationManager.TimeInterval {
        long left;
        int expired;

        Interval(long left) { this.left = left; }
        public void notifyExpired() { expired++; }
        public long getMillisecondsLeft() { return left; }
        public void setMillisecondsLeft(long millisecondsLeft) { left = millisecondsLeft; }
    }

    @Test
    public void countsDownFromTheLastHandledMomentAndExpiresEachIntervalOnce() {
        Interval demo = new Interval(5000), restore = new Interval(2000);
        TimeIntervalExpirationManager manager = new TimeIntervalExpirationManager(100_000, demo, restore);
        assertEquals(600, manager.getNextIntervalMilliseconds()); // the wait is capped

        manager.handleIntervalEnd(101_500);
        assertEquals(3500, demo.left);
        assertEquals(500, restore.left);
        assertEquals(500, manager.getNextIntervalMilliseconds()); // the nearest end

        manager.handleIntervalEnd(102_500);
        assertEquals(1, restore.expired);
        assertEquals(0, demo.expired);
        assertEquals(2500, demo.left);

        manager.handleIntervalEnd(106_000);
        assertEquals(1, demo.expired);
        assertEquals(1, restore.expired); // an expired interval is not counted again
        assertEquals(-500, restore.left);
        assertEquals(0, manager.getNextIntervalMilliseconds()); // nothing is running
    }
}
