/*
 * Runs several countdowns against one shared clock. handleIntervalEnd subtracts the time elapsed
 * since the previous call, or since construction, from each running countdown and notifies those
 * that reach zero. getNextIntervalMilliseconds tells the caller how long to wait before the next
 * call, capped by the wait interval, which defaults to ten minutes. All times passed in must come
 * from the same clock.
 */
package ua.daltefen.util;

import java.util.ArrayList;
import java.util.List;

public class TimeIntervalExpirationManager {
	private static final long STANDARD_WAIT_INTERVAL_SECONDS = 10 * 60;
	private long waitIntervalMilliseconds, lastHandleEventMilliseconds;
	private List<TimeInterval> timeIntervals;

	public interface TimeInterval {
		void notifyExpired();
		long getMillisecondsLeft();
		void setMillisecondsLeft(long millisecondsLeft);
	}

	public TimeIntervalExpirationManager(long waitIntervalMilliseconds, long currentTimeMilliseconds, TimeInterval... timeIntervals) {
		this.waitIntervalMilliseconds = waitIntervalMilliseconds;
		this.lastHandleEventMilliseconds = currentTimeMilliseconds;
		this.timeIntervals = new ArrayList<>();
		for (TimeInterval timeInterval : timeIntervals) {
			this.timeIntervals.add(timeInterval);
		}
	}

	public TimeIntervalExpirationManager(long currentTimeMilliseconds, TimeInterval...timeIntervals) {
		this(STANDARD_WAIT_INTERVAL_SECONDS * 1000, currentTimeMilliseconds, timeIntervals);
	}

	/**
	 * Should be called whenever a wait interval ends (or is forcefully ended by an event)
	 * @param currentTimeMilliseconds Current time
	 */
	public void handleIntervalEnd(long currentTimeMilliseconds) {
		// For example, with the previous call at 1000 and now at 4000, a countdown with 2500 left
		// goes to -500 and is notified. Countdowns already at or below zero are skipped, so each
		// is notified only once.
		final long msPassed = currentTimeMilliseconds - lastHandleEventMilliseconds;
		for (TimeInterval timeInterval : timeIntervals) {
			if (timeInterval.getMillisecondsLeft() > 0) {
				timeInterval.setMillisecondsLeft(timeInterval.getMillisecondsLeft() - msPassed);
				if (timeInterval.getMillisecondsLeft() <= 0) {
					timeInterval.notifyExpired();
				}
			}
		}
		lastHandleEventMilliseconds = currentTimeMilliseconds;
	}

	/**
	 * Finds the smallest positive time left, with 0 standing for none found. For example, 90000
	 * and 30000 left with a 600000 cap return 30000, while only 900000 left returns 600000. A
	 * result of 0 means no countdown is still running.
	 */
	public long getNextIntervalMilliseconds() {
		long minimalMillisecondsLeft = 0;
		for (TimeInterval timeInterval : timeIntervals) {
			if (timeInterval.getMillisecondsLeft() > 0 && 
				(timeInterval.getMillisecondsLeft() < minimalMillisecondsLeft || minimalMillisecondsLeft == 0)) {
				minimalMillisecondsLeft = timeInterval.getMillisecondsLeft();
			}
		}
		if (minimalMillisecondsLeft > waitIntervalMilliseconds) {
			return waitIntervalMilliseconds;
		} else {
			return minimalMillisecondsLeft;
		}
	}
}
