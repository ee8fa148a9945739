/*
 * Checks that usage records added to the StatsManager singleton come back through its monitors
 * split by app, by day and by connection type, and that a registered monitor follows new records.
 * Each test adds records with the support helpers, which reach the same singleton through
 * getInstance, and then reads them back through an app-traffic, total or snapshot monitor built
 * from a time span and a filter. The first test flushes part of its data before adding more, so
 * its figures combine stored records with ones still held in memory.
 */
package com.opera.max.web;

import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.SnapshotMonitor;
import com.opera.max.web.WebUsageMonitors.TotalMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.opera.max.web.WebUsageTestSupport.APP_A;
import static com.opera.max.web.WebUsageTestSupport.APP_B;
import static com.opera.max.web.WebUsageTestSupport.add;
import static com.opera.max.web.WebUsageTestSupport.context;
import static com.opera.max.web.WebUsageTestSupport.record;
import static com.opera.max.web.WebUsageTestSupport.todayAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The usage store behind the timelines and usage cards (J3, J4): per app, per day, per data mode. */
@RunWith(RobolectricTestRunner.class)
public class UsageStoreTest {
    /**
     * One-element carrier arrays passed to TrafficFilter.ofConnectionTypes, so a monitor sees only
     * mobile or only Wi-Fi records.
     */
    private static final CarrierType[] MOBILE = {CarrierType.CARRIER_CELLULAR};
    private static final CarrierType[] WIFI = {CarrierType.CARRIER_WIFI};
    /**
     * Milliseconds in one day, 86,400,000, used to step back from today's start to yesterday.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private StatsManager stats;

    @Before
    public void setUp() throws Exception {
        // The reset comes before getInstance, so this field holds the same instance the add helper
        // later reaches through its own getInstance call.
        Singletons.reset(StatsManager.class);
        stats = StatsManager.getInstance(context());
    }

    @Test
    public void usageOfTwoAppsComesBackPerAppPerDayAndPerMode() {
        // With flags 3 the test expects used bytes to equal the first byte count and saved bytes
        // to be the rest: APP_A's 1000 and 1500 read back as 1000 used and 500 saved.
        add(todayAt(1000), record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1000, 1500),
                record(APP_B, CarrierType.CARRIER_WIFI, true, 3, 300, 300));
        add(todayAt(61000), record(APP_A, CarrierType.CARRIER_WIFI, false, 3, 200, 200));
        // Dated one day back, so only the yesterday span below should see it.
        add(todayAt(1000) - DAY, record(APP_B, CarrierType.CARRIER_CELLULAR, true, 3, 5000, 5000));
        stats.flush();
        // Recorded after the flush: read from memory, the rest from SQLite.
        add(todayAt(121000), record(APP_B, CarrierType.CARRIER_CELLULAR, true, 3, 700, 900));

        AppTrafficMonitor mobile = stats.createAppTrafficMonitor(TimeSpan.today(), TrafficFilter.ofConnectionTypes(MOBILE), null);
        assertEquals(1000, mobile.getUidUsage(APP_A).getUsedBytes());
        assertEquals(500, mobile.getUidUsage(APP_A).getSavedBytes());
        // APP_B's mobile figures come only from the record added after the flush: 700 used and 900
        // − 700 = 200 saved, because the 5000-byte record belongs to yesterday.
        assertEquals(700, mobile.getUidUsage(APP_B).getUsedBytes());
        assertEquals(200, mobile.getUidUsage(APP_B).getSavedBytes());

        AppTrafficMonitor wifi = stats.createAppTrafficMonitor(TimeSpan.today(), TrafficFilter.ofConnectionTypes(WIFI), null);
        assertEquals(200, wifi.getUidUsage(APP_A).getUsedBytes());
        assertEquals(300, wifi.getUidUsage(APP_B).getUsedBytes());

        TimeSpan yesterday = new TimeSpan(TimeSpan.today().getStart() - DAY, DAY);
        AppTrafficMonitor before = stats.createAppTrafficMonitor(yesterday, TrafficFilter.ofConnectionTypes(MOBILE), null);
        assertEquals(5000, before.getUidUsage(APP_B).getUsedBytes());
        // APP_A had no traffic yesterday, so the monitor returns null rather than a zero usage.
        assertNull(before.getUidUsage(APP_A));

        TotalMonitor total = stats.createTotalMonitor(TimeSpan.today(), null, null);
        // With no filter, today's total sums every app and carrier: 1000 + 300 + 200 + 700 = 2200,
        // leaving out yesterday's 5000.
        assertEquals(2200, total.takeTotals().getUsedBytes());
        // The store's start time is expected to be its earliest record, which is the one from
        // yesterday.
        assertEquals(todayAt(1000) - DAY, stats.getStartTime());
    }

    @Test
    public void timelineSnapshotKeepsRecordsByTime() {
        // Two records for the same app at the same instant, which the snapshot is expected to
        // merge into one entry.
        add(todayAt(1000), record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 100, 100));
        add(todayAt(1000), record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 50, 80));
        add(todayAt(2000), record(APP_B, CarrierType.CARRIER_CELLULAR, true, 3, 10, 10));

        // The uid filter drops APP_B's record, so only the time slot at todayAt(1000) remains.
        SnapshotMonitor snapshot = stats.createSnapshotMonitor(TimeSpan.today(), TrafficFilter.ofUid(APP_A, MOBILE), null);
        Map records = new HashMap();
        List raw = new ArrayList();
        snapshot.copyTo(records, raw);
        assertEquals(1, records.size());
        List<WebUsageMonitors.TrafficRecord> slot = (List<WebUsageMonitors.TrafficRecord>) records.get(todayAt(1000));
        assertEquals(1, slot.size());
        // The merged entry sums both records: used 100 + 50 = 150, saved 0 + 30 = 30.
        assertEquals(150, slot.get(0).info.getUsedBytes());
        assertEquals(30, slot.get(0).info.getSavedBytes());
        // The policy in force since the store started gives the timeline its state history.
        assertFalse(raw.isEmpty());
        assertTrue(TimeSpan.today().contains(((CarrierTypes.TrafficPolicy) raw.get(0)).timestamp));
    }

    @Test
    public void registeredMonitorFollowsNewRecords() {
        // One-element array so the anonymous handler can increment the count.
        final int[] updates = {0};
        AppTrafficMonitor monitor = stats.createAppTrafficMonitor(TimeSpan.today(), TrafficFilter.ofConnectionTypes(MOBILE),
                new MonitorHandler() {
                    @Override
                    public void onUpdate(Monitor monitor) {
                        updates[0]++;
                    }
                });
        monitor.setActive(true);
        // As the screens do: read what is there, which also re-arms the update.
        monitor.snapshot(true);
        ShadowLooper.idleMainLooper();
        // Counting starts only after the first read has settled, so only the records added next
        // can raise the count.
        int before = updates[0];

        add(todayAt(5000), record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 400, 400));
        // A Wi-Fi record that the mobile filter has to ignore, so APP_A's usage stays at 400 and
        // not 1300.
        add(todayAt(6000), record(APP_A, CarrierType.CARRIER_WIFI, true, 3, 900, 900));
        ShadowLooper.idleMainLooper();

        assertTrue(updates[0] > before);
        assertEquals(400, monitor.getUidUsage(APP_A).getUsedBytes());

        // After close the monitor no longer follows records, so the extra byte added next leaves
        // its reading at 400.
        monitor.close();
        add(todayAt(7000), record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1, 1));
        assertEquals(400, monitor.getUidUsage(APP_A).getUsedBytes());
    }
}
