package com.opera.max.web;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.util.List;

/**
 * What savings would have saved today: each app's bytes used without savings times its average
 * savings ratio. The timeline highlights the app with the largest potential.
 */
public class SavingsPotentials {
    /** An app and the bytes savings could have saved for it. */
    public static class UidUsage {
        private final int appId;
        private final long potentialBytes;

        UidUsage(int appId, long potentialBytes) {
            this.appId = appId;
            this.potentialBytes = potentialBytes;
        }

        public int getAppId() {
            return appId;
        }

        public long getPotentialBytes() {
            return potentialBytes;
        }
    }

    private static SavingsPotentials instance;

    public static synchronized SavingsPotentials getInstance() {
        if (instance == null)
            instance = new SavingsPotentials();
        return instance;
    }

    /** The app with the largest potential today in the mode, or null when none has any. */
    public UidUsage findPotential(TimelineDataMode mode) {
        StatsManager stats = StatsManager.getInstance(BoostApplication.getAppContext());
        AppTrafficMonitor monitor = stats.createAppTrafficMonitor(TimeSpan.today(),
                TrafficFilter.ofConnectionTypesAndUsage(mode.getCarriers(), CarrierTypes.ScreenState.OFF), null);
        AvgSavingsManager averages = AvgSavingsManager.getInstance(BoostApplication.getAppContext());
        UidUsage best = null;
        for (WebUsageMonitors.UidUsage usage : (List<WebUsageMonitors.UidUsage>) monitor.snapshot(false)) {
            long potential = (long) (averages.getAverageSavings(usage.getUid()) * usage.getRxBytes());
            if (potential > 0 && (best == null || potential > best.getPotentialBytes()))
                best = new UidUsage(usage.getUid(), potential);
        }
        return best;
    }
}
