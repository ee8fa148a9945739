/*
 * Estimates how long a charging battery needs to reach full, from the sequence of battery-changed
 * intents passed to onBatteryChanged in arrival order. While charging, it keeps up to ten samples
 * at which the level rose and derives a time per level from the oldest kept sample and the newest.
 * When charging stops, it appends that per-level time to a list of at most 100 values saved in
 * SharedPreferences as a JSON array. The mean of that list seeds estimateFullChargeMillis at the
 * next charge start, before enough live samples exist.
 */
package com.opera.max.ui.lockscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

import java.util.ArrayList;

import org.json.JSONArray;

public class BatteryChargeTracker {
    boolean charging;
    long startLevel;
    /**
     * Anchor sample for the live rate: first the sample where charging began, then the first level
     * rise, later the oldest sample still in the window.
     */
    BatteryStatus startStatus;
    BatteryStatus lastStatus;
    /**
     * Stored per-level times in milliseconds as Long values, oldest first; loaded in the
     * constructor and extended by persistLevelTime.
     */
    ArrayList chargeTimes;
    ArrayList statusHistory = new ArrayList();
    /**
     * Mean of chargeTimes taken once when charging begins; 0 means no saved history.
     */
    long averageTimePerLevel;

    public BatteryChargeTracker() {
        loadChargeTimes();
    }

    public void onBatteryChanged(Intent batteryChanged) {
        BatteryStatus status = new BatteryStatus(batteryChanged);
        if (status.isCharging()) {
            if (!charging) {
                charging = true;
                startLevel = status.level;
                startStatus = status;
                lastStatus = status;
                averageTimePerLevel = averageChargeTime();
            } else if (status.level > lastStatus.level) {
                // The first rise moves the anchor off the starting level, whose start time within
                // that level is unknown, and is not recorded. Example: 40% at t0, 41% at t1, 42%
                // at t2 gives anchor 41%/t1, with only 42% recorded.
                if (startStatus.level == startLevel)
                    startStatus = status;

                if (status.level > startStatus.level)
                    recordStatus(status);
            }
        } else {
            if (charging) {
                persistLevelTime();
            }

            charging = false;
            startStatus = null;
            lastStatus = null;
            statusHistory.clear();
        }
    }

    private void recordStatus(BatteryStatus status) {
        lastStatus = status;
        statusHistory.add(status);
        // On the eleventh sample the oldest is dropped and the anchor moves to the new oldest, so
        // the rate covers about the last ten levels.
        if (statusHistory.size() > 10) {
            statusHistory.remove(0);
            startStatus = (BatteryStatus) statusHistory.get(0);
        }
    }

    private void loadChargeTimes() {
        if (chargeTimes == null)
            chargeTimes = new ArrayList();

        SharedPreferences preferences = BoostApplication.getAppContext().getSharedPreferences(
                "batteryChargingData", Context.MODE_PRIVATE);
        String chargingData = preferences.getString("avgTimesPerlLevel", null);
        if (chargingData != null) {
            try {
                JSONArray array = new JSONArray(chargingData);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++) {
                        long time = array.getLong(i);
                        chargeTimes.add(time);
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Integer mean of the stored times, e.g. 60000 and 90000 give 75000; an empty list gives 0,
     * which estimateFullChargeMillis treats as no history.
     */
    private long averageChargeTime() {
        long sum = 0;
        if (!chargeTimes.isEmpty()) {
            for (int i = 0; i < chargeTimes.size(); i++) {
                sum += (Long) chargeTimes.get(i);
            }
            sum /= chargeTimes.size();
        }

        return sum;
    }

    private void persistLevelTime() {
        // Requires a real rise past the anchor, so the division below never divides by zero.
        if (startStatus != null && lastStatus != null && lastStatus.level > startStatus.level) {
            long elapsed = lastStatus.timestamp - startStatus.timestamp;
            // Example: anchor 50% at 0 ms and last 55% at 600000 ms give 120000 ms per level.
            long time = elapsed / (lastStatus.level - startStatus.level);
            chargeTimes.add(time);
            if (chargeTimes.size() > 100)
                chargeTimes.remove(0);

            SharedPreferences preferences = BoostApplication.getAppContext().getSharedPreferences(
                    "batteryChargingData", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = preferences.edit();
            JSONArray array = null;
            try {
                // Builds the array from the Long list; if this throws, nothing is written and the
                // new value stays in memory only.
                array = new JSONArray(chargeTimes);
            } catch (Exception e) {
                array = null;
            }

            if (array != null) {
                edit.putString("avgTimesPerlLevel", array.toString());
                edit.commit();
            }
        }
    }

    public long estimateFullChargeMillis() {
        // -1 tells callers there is no estimate: not charging, or neither live samples nor saved
        // history.
        long estimate = -1;
        if (charging && (statusHistory.size() >= 2 || averageTimePerLevel != 0)) {
            long levelTime;
            // The live rate needs two recorded samples; otherwise the stored mean is used.
            if (statusHistory.size() >= 2 && lastStatus.level > startStatus.level) {
                long elapsed = lastStatus.timestamp - startStatus.timestamp;
                levelTime = elapsed / (lastStatus.level - startStatus.level);
            } else {
                levelTime = averageTimePerLevel;
            }
            // Remaining levels times per-level time, e.g. 120000 ms × (100 − 80) = 2400000 ms;
            // then clamped to between one minute and three hours.
            estimate = levelTime * (lastStatus.scale - lastStatus.level);
            if (estimate < 60000)
                estimate = 60000;
            else if (estimate > 3 * 60 * 60 * 1000)
                estimate = 3 * 60 * 60 * 1000;
        }
        return estimate;
    }

}
