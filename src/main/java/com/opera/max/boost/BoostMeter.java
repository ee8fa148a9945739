/*
 * Keeps a 0-to-100 level for one meter and the moment it was last boosted, so callers can ask how
 * long a boost has lasted. The boost moment is stored as wall-clock time in a preference keyed by
 * the meter id, and held in memory on the elapsed-realtime clock, so the constructor converts one
 * into the other. boost() rewrites both values and raises the level to 100. Every level change
 * goes through setLevel, which posts a LevelChangeEvent to each registered listener.
 */
package com.opera.max.boost;

import android.os.SystemClock;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.ui.v2.LegacyHooks;

public class BoostMeter {
	public static enum MeterLevel {
		LOW, MEDIUM, HIGH;

		public static MeterLevel fromPercent(int percent) {
			// Higher percentages map to lower levels: 80 gives LOW, 50 gives MEDIUM, and 30 or
			// below gives HIGH.
			return percent > 70 ? LOW : (percent > 30 ? MEDIUM : HIGH);
		}
	}

	private final TaskRegistry listeners = new TaskRegistry();

	public interface MeterListener {
		void onMeterLevelChanged(BoostMeter meter);
	}

	private class LevelChangeEvent extends TargetedTask {
		public LevelChangeEvent(MeterListener target) {
			super(target);
		}

		@Override
		protected void execute() {
			((MeterListener)getTarget()).onMeterLevelChanged(BoostMeter.this);
		}
	}

	private int meterLevel;

	private final MeterId meterId;
	private final TimelineDataMode network;

	private long boostStartTime;
	private final BoostSettings.LongPref prefBoostTime;

	protected BoostMeter(MeterId id, TimelineDataMode network) {
		this.meterId = id;
		this.network = network;
		// The default -1 marks that no boost has been recorded, which is what isBoosting tests
		// for.
		this.prefBoostTime = VpnSettings.getSettingsStore().longPref("PREF_BOOST_TIME_" + id.name(), -1);

		long currBoostTime = getElapsedRealtime();
		long lastBoostTime = prefBoostTime.get();
		long currClockTime = getWallClockTime();

		if (lastBoostTime == -1) {
			boostStartTime = currBoostTime;
		} else if (lastBoostTime > currClockTime) {
			// Discard a stored time that lies in the future
			prefBoostTime.set(-1);
			boostStartTime = currBoostTime;
		} else {
			// Rebases the stored wall-clock moment onto elapsed realtime. With the clock at
			// 10,000, a stored 4,000 and elapsed realtime 50,000, boostStartTime is 44,000, so
			// getBoostedElapsed reports 6,000 ms.
			boostStartTime = currBoostTime - (currClockTime - lastBoostTime);
		}
	}

	public MeterId getMeterId() {
		return meterId;
	}

	public TimelineDataMode getNetwork() {
		return network;
	}

	public int getLevel() {
		return meterLevel;
	}

	/**
	 * Meters run in debug mode while the debug screen's boost button flag is on.
	 */
	public boolean isDebugMode() {
		return LegacyHooks.flagTwo;
	}

	public boolean isBoosting() {
		return prefBoostTime.get() != -1;
	}

	public long getBoostedElapsed() {
		return getElapsedRealtime() - boostStartTime;
	}

	public void addListener(MeterListener listener) {
		listeners.add(new LevelChangeEvent(listener));
	}

	public void removeListener(MeterListener listener) {
		listeners.remove(listener);
	}

	public boolean boost() {
		boostStartTime = getElapsedRealtime();
		prefBoostTime.set(getWallClockTime());

		setLevel(100);
		return true;
	}

	/**
	 * Clamps the value to 0..100 and notifies listeners only when the stored value actually
	 * changes, so setting the same level twice posts nothing.
	 */
	protected void setLevel(int meterLevel) {
		if (meterLevel < 0) {
			meterLevel = 0;
		} else if (meterLevel > 100) {
			meterLevel = 100;
		}

		if (this.meterLevel != meterLevel) {
			this.meterLevel = meterLevel;
			listeners.postAll();
		}
	}

	protected boolean isBoostable() {
		return false;
	}

	private static long getElapsedRealtime() {
		return SystemClock.elapsedRealtime();
	}
	private static long getWallClockTime() {
		return System.currentTimeMillis();
	}
}
