package com.opera.max.ui.lockscreen;

import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

/**
 * Rules of the time-to-full estimate the lockscreen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryChargeTrackerTest {

    private static Intent battery(int level, boolean charging) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_STATUS, charging
                        ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    private static void charge(BatteryChargeTracker tracker, int level, long stepSeconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(stepSeconds));
        tracker.onBatteryChanged(battery(level, true));
    }

    @Test
    public void estimateUsesLiveRateThenLearnedAverageAndClamps() {
        BatteryChargeTracker tracker = new BatteryChargeTracker();
        assertEquals(-1, tracker.estimateFullChargeMillis());

        // First reading mid-level and the first rise are left out of the rate.
        tracker.onBatteryChanged(battery(50, true));
        charge(tracker, 51, 30);
        charge(tracker, 52, 90);
        // One timed step only, and nothing learned yet: no estimate.
        assertEquals(-1, tracker.estimateFullChargeMillis());
        charge(tracker, 53, 90);
        // 90 s a level from 51 to 53, 47 levels left.
        assertEquals(90000L * 47, tracker.estimateFullChargeMillis());

        // Unplugging stores the session's rate and stops estimating.
        tracker.onBatteryChanged(battery(53, false));
        assertEquals(-1, tracker.estimateFullChargeMillis());

        // A new tracker charging at 80 % uses the stored 90 s a level for the 20 levels left.
        BatteryChargeTracker next = new BatteryChargeTracker();
        next.onBatteryChanged(battery(80, true));
        assertEquals(90000L * 20, next.estimateFullChargeMillis());

        // A fast live rate is raised to one minute.
        charge(next, 81, 1);
        charge(next, 98, 1);
        charge(next, 99, 1);
        assertEquals(60000L, next.estimateFullChargeMillis());

        // A slow one is capped at three hours.
        BatteryChargeTracker slow = new BatteryChargeTracker();
        slow.onBatteryChanged(battery(10, false));
        slow.onBatteryChanged(battery(10, true));
        charge(slow, 11, 600);
        charge(slow, 12, 600);
        charge(slow, 13, 600);
        assertEquals(3 * 60 * 60 * 1000L, slow.estimateFullChargeMillis());
    }
}
