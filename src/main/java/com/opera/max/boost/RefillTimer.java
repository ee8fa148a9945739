/*
 * Runs a countdown whose capacity, maxTime, is kept between 6 and 48 hours. Remaining time is the
 * capacity minus the realtime elapsed since lastUpdateTime, plus credit earned while paused. A
 * pause (refilling) earns credit at twice real time, so with the countdown still running,
 * remaining time climbs at real-time speed. updateAlarm turns remaining time into a level,
 * schedules a wake-up for the next level boundary and posts listeners on a level change. Capacity
 * and the wall-clock moments of the last two resets persist in preferences keyed by the meter id,
 * and timeouts act only between start() and stop().
 */
package com.opera.max.boost;

import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.Scheduler;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.StatsManager;

import java.util.Random;

public class RefillTimer {
	public static enum TimerLevel {
		OFF,
		LOW,
		MEDIUM,
		HIGH,
		;

		/**
		 * The fraction is value minus min over the range. With min 0 and max 100, 20 is LOW, 21 to
		 * 60 is MEDIUM, and above 60 is HIGH.
		 */
		public static TimerLevel fromFraction(int value, int minValue, int maxValue) {
			if (value >= maxValue) {
				return TimerLevel.HIGH;
			}

			if (value <= minValue) {
				return TimerLevel.OFF;
			}

			float f = (1f * (value - minValue)) / (maxValue - minValue);
			return f <= 0.2f ? TimerLevel.LOW : f <= 0.6f ? TimerLevel.MEDIUM : TimerLevel.HIGH;
		}
	};

	private final MeterId meterId;

	private final TaskRegistry listeners = new TaskRegistry();
	private static final long HOUR = 60 * 60 * 1000L;
	private static final long MINUTE = 60 * 1000L;

	/**
	 * Wall-clock moments of the previous and latest reset, which form the window getRefillWindow
	 * reports; -1 means never set.
	 */
	private final BoostSettings.LongPref prevRefillPref;
	private final BoostSettings.LongPref refillPref;
	private final BoostSettings.LongPref maxTimePref;

	/**
	 * Current capacity in ms, kept within getMinCap..getMaxCap and mirrored to maxTimePref by
	 * setRemainingTime.
	 */
	private long maxTime;

	private TimerLevel level;

	// Refill support:
	private final Scheduler.TimerHolder alarm = new Scheduler.TimerHolder(Scheduler.TimerType.WAKEUP_FROM_IDLE);
	private final Scheduler.TimeoutListener alarmCallback = new Scheduler.TimeoutListener() {
		@Override
		public void onTimeout() {
			if (running) {
				updateAlarm();
			}
		};
	};
	private long lastUpdateTime;
	private boolean refilling;
	private long refillStartTime;
	/**
	 * Credit banked from finished pauses and added to the remaining time until the next reset
	 * clears it.
	 */
	private long refillAccumulated;
	private boolean running;

	public RefillTimer(MeterId meterType) {
		this.meterId = meterType;
		this.prevRefillPref = VpnSettings.getSettingsStore().longPref(
				"PREF_NAME_TIMER_PREV_REFILL_TIME_" + this.meterId.name(), -1L);
		this.refillPref = VpnSettings.getSettingsStore().longPref(
				"PREF_NAME_TIMER_REFILL_TIME_" + this.meterId.name(), -1L);
		this.maxTimePref = VpnSettings.getSettingsStore().longPref(
				"PREF_NAME_TIMER_MAX_TIME_" + this.meterId.name(), getMinCap());

		long savedMaxTime = maxTimePref.get();
		this.maxTime = Math.min(getMaxCap(), Math.max(getMinCap(), savedMaxTime));

		// Populate lastUpdateTime
		long currUpdateTime = getElapsedRealtime();
		long lastRefillTime = refillPref.get();
		long currClockTime = getWallClockTime();

		// A negative stored time means first run, so the countdown starts full now and the current
		// clock time is stored.
		if (lastRefillTime < 0) {
			lastUpdateTime = currUpdateTime;
			refillPref.set(currClockTime);
		} else if (lastRefillTime > currClockTime) {
			// Discard a stored time that lies in the future
			lastUpdateTime = currUpdateTime;
			refillPref.set(currClockTime);
		} else {
			// Rebases the stored reset moment onto elapsed realtime. Clock 1,000,000, stored
			// 400,000 and realtime 700,000 give lastUpdateTime 100,000, so 600,000 ms are already
			// used up.
			lastUpdateTime = currUpdateTime - (currClockTime - lastRefillTime);
		}

		// Sets the initial level, so getLevel is not null even before start().
		updateAlarm();
	}

	public void start() {
		if (!running) {
			running = true;
			this.alarm.start();
			updateAlarm();
		}
	}

	public void stop() {
		if (running) {
			this.running = false;
			this.alarm.stop();
		}
	}

	/**
	 * Re-evaluates the level and the alarm now.
	 */
	public void refresh() {
		updateAlarm();
	}

	public MeterId getType() {
		return meterId;
	}

	public TimerLevel getLevel() {
		return level;
	}

	public long getMaxTime() {
		return maxTime;
	}

	public boolean canRefill() {
		return maxTime < getMaxCap();
	}

	/**
	 * Test mode is fixed off, so this adds 2 to 12 half-hour slots (1 to 6 hours in 30-minute
	 * steps) to the capacity. The return value is what was actually added after capping: for
	 * example, 1 hour when a 3-hour roll meets 47 hours of capacity.
	 */
	public long grantRandomRefill() {
		final long minutesPerSlot;
		final int minSlots;
		final int maxSlots;
		if (isTestMode()) {
			minutesPerSlot = 1;
			minSlots = 1;
			maxSlots = 3;
		} else {
			minutesPerSlot = 30;
			minSlots = 2;
			maxSlots = 12;
		}

		long timeToAdd = minSlots * (MINUTE * minutesPerSlot);
		int extraSlots = maxSlots - minSlots;
		if (extraSlots > 0) {
			Random rnd = new Random();
			timeToAdd += MINUTE * minutesPerSlot * rnd.nextInt(extraSlots + 1);
		}

		return addTime(timeToAdd);
	}

	private long addTime(long timeToAdd) {
		long timeAdded = 0;
		if (timeToAdd > 0) {
			long time = getMaxTime();
			long prev = time;
			time += timeToAdd;
			setRemainingTime(time);
			timeAdded = getMaxTime() - prev;
		}
		return timeAdded;
	}

	/**
	 * Rounds capacity up with adjustRefill, restarts the countdown from full, moves the latest
	 * reset moment into prevRefillPref and clears banked credit.
	 */
	public void resetTimer() {
		adjustRefill();
		lastUpdateTime = getElapsedRealtime();
		prevRefillPref.set(refillPref.get());
		refillPref.set(getWallClockTime());

		StatsManager.getInstance(BoostApplication.getAppContext()).flush();

		resetLastUpdate(lastUpdateTime);
		updateAlarm();
	}

	/**
	 * Does the same restart as resetTimer, but capacity grows by a random refill instead of the
	 * rounding step.
	 */
	public void resetTimerNoPenalty() {
		grantRandomRefill();
		lastUpdateTime = getElapsedRealtime();
		prevRefillPref.set(refillPref.get());
		refillPref.set(getWallClockTime());

		StatsManager.getInstance(BoostApplication.getAppContext()).flush();

		resetLastUpdate(lastUpdateTime);
		updateAlarm();
	}

	public void resetToMax() {
		setRemainingTime(getMinCap());

		lastUpdateTime = getElapsedRealtime();
		prevRefillPref.set(refillPref.get());
		refillPref.set(getWallClockTime());

		StatsManager.getInstance(BoostApplication.getAppContext()).flush();

		resetLastUpdate(lastUpdateTime);
		updateAlarm();
	}

	public void resetPartial() {
		setRemainingTime(getMinCap());
		// When not paused, backdating by the full capacity leaves nothing remaining. Both stored
		// reset moments shift back by whole capacities, for example giving a window from 12 to 6
		// hours ago.
		lastUpdateTime = getElapsedRealtime() - maxTime;
		long t = getWallClockTime();
		prevRefillPref.set(t - (2 * maxTime));
		refillPref.set(t - maxTime);
		resetLastUpdate(lastUpdateTime);
		updateAlarm();
	}

	/**
	 * Remaining time is capacity minus elapsed time plus credit, clamped to 0..capacity. With 6 h
	 * capacity, paused at 4 h remaining and no banked credit, 30 minutes later the countdown term
	 * reads 3.5 h and the credit 1 h, giving 4.5 h.
	 */
	public long getRemainingTime() {
		long currentTime = getElapsedRealtime();
		long delta = maxTime - (currentTime - lastUpdateTime);
		long timePassed = computeRemaining(currentTime);
		return Math.min(Math.max(0, timePassed + delta), getMaxTime());
	}

	public TimeSpan getRefillWindow() {
		long prevValue = prevRefillPref.get();
		long refillTime = prevValue < 0 ? 0 : prevValue;
		long currTime = refillPref.get();
		currTime = currTime < 0 ? 0 : currTime;
		if (refillTime > currTime) {
			refillTime = 0;
		}
		return TimeSpan.ofDuration(refillTime, currTime - refillTime);
	}

	public void pauseTimer() {
		if (running) {
			if (!refilling) {
				long currentTime = getElapsedRealtime();
				// The overdue amount is dropped here; otherwise the pause credit would first have
				// to cancel it before the clamped remaining time rose above 0.
				if (getRemainingTime() <= 0) {
					// Start again one second above zero when the timer has run out
					lastUpdateTime = currentTime - getMaxTime() + 1000;
					refillAccumulated = 0;

					StatsManager.getInstance(BoostApplication.getAppContext()).flush();
				}
				refilling = true;
				refillStartTime = currentTime;
				updateAlarm();
			}
		}
	}

	public void resumeTimer() {
		if (running) {
			if (refilling) {
				refilling = false;
				long currentTime = getElapsedRealtime();

				long timePassed = currentTime - lastUpdateTime;
				long delta = computeElapsedDelta(currentTime);
				refillAccumulated += delta;
				// Banked credit is capped at the time elapsed since lastUpdateTime, so remaining
				// time never exceeds capacity. With 2 h used, a 90-minute pause earns 3 h but
				// banks only 2 h.
				refillAccumulated = Math.min(refillAccumulated, timePassed);

				updateAlarm();
			}
		}
	}

	public boolean isPaused() {
		return refilling;
	}

	/**
	 * While paused, returns remaining time now minus remaining time when the pause began (the
	 * latter floored at 0); otherwise returns 0.
	 */
	public long getUsedTime() {
		if (refilling) {
			long timeLeft = getRemainingTime();
			long timePassed = refillStartTime - lastUpdateTime - refillAccumulated;
			long oldTimeLeft = Math.max(0, maxTime - timePassed);
			long timeUsed = timeLeft - oldTimeLeft;
			return timeUsed;
		}
		return 0;
	}

	public boolean isFullyRefilled() {
		if (refilling) {
			return getRemainingTime() == getMaxTime();
		}
		return false;
	}

	private void adjustRefill() {
		long currentRemaining = getRemainingTime();
		long maxCap = getMaxCap();
		long minCap = getMinCap();
		long refillPeriod = getRefillPeriod();

		// Remaining time at or below the minimum cap sets capacity to that cap. Above it, rounding
		// always adds a step: with a 6-hour cap and period, 7 h becomes 12 h and exactly 12 h
		// becomes 18 h. Results at or above 48 h are capped.
		if (currentRemaining <= minCap) {
			setRemainingTime(minCap);
		} else {
			// Round the returned value up to the next refillPeriod, and add that
			long time = ((currentRemaining - minCap) / refillPeriod + 1) * refillPeriod + minCap;

			if (time >= maxCap) {
				setRemainingTime(maxCap);
			} else {
				setRemainingTime(time);
			}
		}
	}

	private boolean updateAlarm() {
		long remaining = getRemainingTime();
		// Levels break at 20% and 60% of capacity, and the delay is the time until remaining time
		// crosses the next boundary: downward when running, upward while paused. With 6 h capacity
		// and 3 h left, the level is MEDIUM, and the alarm fires after 1.8 h when running or 0.6 h
		// when paused.
		long lowLevelTreshold = (long)(0.2f * getMaxTime());
		long mediumLevelTreshold = (long)(0.6f * getMaxTime());

		long delay;
		TimerLevel level;

		// Derive "level" from remaining time:
		if (remaining <= 0) {
			delay = refilling ? lowLevelTreshold : 0;
			level = TimerLevel.OFF;
		} else if (remaining <= lowLevelTreshold) {
			delay = refilling ? lowLevelTreshold - remaining : remaining;
			level = TimerLevel.LOW;
		} else if (remaining <= mediumLevelTreshold) {
			delay = refilling ? mediumLevelTreshold - remaining : remaining - lowLevelTreshold;
			level = TimerLevel.MEDIUM;
		} else {
			delay = refilling ? getMaxTime() - remaining : remaining - mediumLevelTreshold;
			level = TimerLevel.HIGH;
		}

		// A zero delay, at OFF while running or at full while paused, cancels the alarm because no
		// further boundary can be reached in that direction.
		if (delay > 0) {
			alarm.schedule(delay, alarmCallback);
		} else {
			alarm.cancel();
		}
		return updateLevel(level);
	}

	/**
	 * Ignores null and repeated values, and returns true only when listeners were posted;
	 * setRemainingTime and SavingsTimer rely on that result.
	 */
	protected boolean updateLevel(TimerLevel value) {
		if (value != null && value != level) {
			this.level = value;
			listeners.postAll();
			return true;
		}
		return false;
	}

	public void addListener(RefillTimerListener listener) {
		listeners.add(new RefillTimerEvent(listener));
	}

	public void removeListener(RefillTimerListener listener) {
		listeners.remove(listener);
	}

	public static interface RefillTimerListener {
		void onTimerChanged(RefillTimer timer);
	}

	private class RefillTimerEvent extends TargetedTask {
		public RefillTimerEvent(RefillTimerListener target) {
			super(target);
		}

		@Override
		protected void execute() {
			((RefillTimerListener)getTarget()).onTimerChanged(RefillTimer.this);
		}
	}

	public TimeFormatter.FormattedTime getTimeLeftFormatted(boolean useSeconds) {
		return TimeFormatter.getTimeLeft(getRemainingTime(), useSeconds, refilling);
	}

	/**
	 * Sets the capacity, not the countdown, clamped to the caps and persisted; the result tells
	 * whether the capacity changed.
	 */
	private boolean setRemainingTime(long value) {
		long maxCap = getMaxCap();
		long minCap = getMinCap();
		if (value < minCap) {
			value = minCap;
		} else if (value > maxCap) {
			value = maxCap;
		}

		if (value != maxTime) {
			maxTime = value;
			maxTimePref.set(value);
			// updateAlarm already ran postAll on a level change. This covers a maxTime change at
			// the same level.
			if (!updateAlarm()) {
				listeners.postAll();
			}
			return true;
		}
		return false;
	}

	private long computeRemaining(long currentTime) {
		long delta = refillAccumulated;
		if (refilling) {
			delta += computeElapsedDelta(currentTime);
		}
		return delta;
	}

	private long computeElapsedDelta(long currentTime) {
		long timePassed = currentTime - refillStartTime;
		long timeAdded = timePassed * 2;
		return timeAdded;
	}

	/**
	 * Clearing credit and, while paused, restarting the pause at the new lastUpdateTime keeps
	 * pause time from before a reset from being credited after it.
	 */
	private void resetLastUpdate(long lastUpdate) {
		refillAccumulated = 0;
		if (refilling) {
			refillStartTime = lastUpdate;
		}
	}

	private static long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}

	private static long getWallClockTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Always false, so the production constants apply: caps of 6 and 48 hours and a 6-hour refill
	 * period.
	 */
	private static boolean isTestMode() {
		return false;
	}

	private static long getMaxCap() {
		return isTestMode() ? (7 * MINUTE) : 48 * HOUR;
	}

	private static long getMinCap() {
		return isTestMode() ? (1 * MINUTE) : (6 * HOUR);
	}

	private static long getRefillPeriod() {
		return isTestMode() ? (1 * MINUTE) : (6 * HOUR);
	}
}
