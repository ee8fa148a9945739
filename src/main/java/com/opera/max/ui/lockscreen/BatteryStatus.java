/*
 * Immutable snapshot of a battery-changed intent's extras, stamped with elapsedRealtime so that
 * successive snapshots can be timed against each other regardless of wall-clock changes. Missing
 * extras become -1, except plugged, which becomes 0.
 */
package com.opera.max.ui.lockscreen;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

public class BatteryStatus {
    private final int status;
    private final int plugged;
    private final int health;

    public final int level;
    public final int scale;
    public final long timestamp;

    public BatteryStatus(Intent batteryChanged) {
        this.status = batteryChanged.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        this.level = batteryChanged.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        this.scale = batteryChanged.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        this.plugged = batteryChanged.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        this.health = batteryChanged.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        timestamp = SystemClock.elapsedRealtime();
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isFull() {
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public float getLevelFraction() {
        // Float division keeps the fraction, e.g. level 45 of scale 100 gives 0.45.
        return (float) level / scale;
    }
}
