/*
 * Checks the rules the usage features build on, each in isolation. These cover which records a
 * TrafficFilter matches, that a TimeSpan includes its start and excludes its end, and how
 * AppComparator orders apps. They also cover how BackgroundUsageMonitor ranks and ignores apps,
 * how DataUsageTracker counts usage without savings, and how UidWhitelist and WhitelistManager
 * share one whitelist. Most tests add records through the support helpers into the StatsManager
 * singleton and read them back through the class under test. setUp clears the four singletons
 * involved before any test fetches them.
 */
package com.opera.max.web;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.WebUsageMonitors.AppState;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.TrafficRecord;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static com.opera.max.web.WebUsageTestSupport.APP_A;
import static com.opera.max.web.WebUsageTestSupport.APP_B;
import static com.opera.max.web.WebUsageTestSupport.add;
import static com.opera.max.web.WebUsageTestSupport.context;
import static com.opera.max.web.WebUsageTestSupport.installApp;
import static com.opera.max.web.WebUsageTestSupport.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the usage jobs rest on: filters, spans, sort orders, background and wasted usage, whitelist. */
@RunWith(RobolectricTestRunner.class)
public class WebUsageRulesTest {
    private static final CarrierType[] MOBILE = {CarrierType.CARRIER_CELLULAR};

    @Before
    public void setUp() throws Exception {
        Singletons.reset(StatsManager.class, ApplicationManager.class, UidWhitelist.class, WhitelistManager.class);
    }

    @Test
    public void filtersPickModeCarrierUidAndSavings() {
        TrafficRecord fgSaved = new TrafficRecord(1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 10, 10));
        TrafficRecord bgUnsaved = new TrafficRecord(1, record(APP_B, CarrierType.CARRIER_CELLULAR, false, 0, 10, 10));
        TrafficRecord wifi = new TrafficRecord(1, record(APP_A, CarrierType.CARRIER_WIFI, true, 3, 10, 10));

        // Only bgUnsaved should match: it is the one background record on a mobile carrier, while
        // fgSaved and the Wi-Fi record are foreground.
        TrafficFilter background = TrafficFilter.ofConnectionTypesAndMode(MOBILE, AppState.BACKGROUND);
        assertFalse(background.matches(fgSaved));
        assertTrue(background.matches(bgUnsaved));
        assertFalse(background.matches(wifi));

        // With ScreenState.OFF the filter is expected to take the flags-0 record and reject the
        // flags-3 one, while ScreenState.ON takes the flags-3 record.
        TrafficFilter unsaved = TrafficFilter.ofConnectionTypesAndUsage(MOBILE, CarrierTypes.ScreenState.OFF);
        assertFalse(unsaved.matches(fgSaved));
        assertTrue(unsaved.matches(bgUnsaved));
        assertTrue(TrafficFilter.ofConnectionTypesAndUsage(MOBILE, CarrierTypes.ScreenState.ON).matches(fgSaved));

        // A null carrier array sets no carrier limit, so the uid filter matches APP_A's Wi-Fi
        // record and rejects only the other uid.
        TrafficFilter uidA = TrafficFilter.ofUid(APP_A, null);
        assertTrue(uidA.matches(wifi));
        assertFalse(uidA.matches(bgUnsaved));
        // A null filter lets any record through.
        assertTrue(TrafficFilter.allows(null, bgUnsaved));
    }

    @Test
    public void spanAcrossMonthEndCountsOnlyItsOwnRecords() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // A local-time instant one hour before a month ends, so the two-hour span crosses into the
        // next month.
        cal.set(2025, Calendar.JANUARY, 31, 23, 0);
        long start = cal.getTimeInMillis();
        long hour = 60 * 60 * 1000L;
        // One millisecond before the span starts, so it is expected to stay out of the total.
        add(start - 1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1, 1));
        add(start, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 10, 10));
        add(start + hour + 1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 100, 100));
        // Exactly at the span's end, start + 2 h, and expected to be outside. The start record is
        // inside, so the total is 10 + 100 = 110.
        add(start + 2 * hour, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1000, 1000));
        // Flushing first makes the total come from records that have already been written out.
        StatsManager.getInstance(context()).flush();

        long used = StatsManager.getInstance(context()).createTotalMonitor(new TimeSpan(start, 2 * hour), null, null)
                .takeTotals().getUsedBytes();
        assertEquals(110, used);
    }

    @Test
    public void comparatorsPutLargestFirstAndBreakTiesByName() {
        installApp("com.example.zulu", APP_A);
        installApp("com.example.alpha", APP_B);
        // Uid 10103 has no installed package. BY_USAGE is expected to sort largest second argument
        // first (c's 900), breaking the tie at 500 by package name, so alpha (b) comes before zulu
        // (a).
        UidUsage a = new UidUsage(APP_A, 500, 600, 0);
        UidUsage b = new UidUsage(APP_B, 500, 900, 0);
        UidUsage c = new UidUsage(10103, 900, 900, 0);

        List<UidUsage> list = new ArrayList<UidUsage>(Arrays.asList(a, b, c));
        Collections.sort(list, new AppComparator(context(), AppComparator.SortOrder.BY_USAGE));
        assertEquals(Arrays.asList(c, b, a), list);

        // The expected order b, a, c fits the differences 900 − 500 = 400, 600 − 500 = 100 and 900
        // − 900 = 0, largest first.
        Collections.sort(list, new AppComparator(context(), AppComparator.SortOrder.BY_FREE));
        assertEquals(Arrays.asList(b, a, c), list);
    }

    @Test
    public void backgroundUsageRanksBadAppsAndHonoursIgnore() {
        installApp("com.example.alpha", APP_A);
        installApp("com.example.beta", APP_B);
        long mb = 1024 * 1024;
        // One minute before the current time, so the records lie in the recent past.
        long now = TimeSpan.now() - 60000;
        // Uid 10103 has background mobile traffic but no installed package, and APP_B's 9 MB is on
        // Wi-Fi, outside the mobile mode.
        add(now, record(APP_A, CarrierType.CARRIER_CELLULAR, false, 0, 3 * mb, 3 * mb),
                record(APP_B, CarrierType.CARRIER_CELLULAR, false, 0, 2 * mb, 2 * mb),
                record(10103, CarrierType.CARRIER_CELLULAR, false, 0, mb / 2, mb / 2),
                record(10103, CarrierType.CARRIER_CELLULAR, true, 0, 5 * mb, 5 * mb),
                record(APP_B, CarrierType.CARRIER_WIFI, false, 0, 9 * mb, 9 * mb));

        BackgroundUsageMonitor monitor = BackgroundUsageMonitor.getInstance(context());
        List<UidUsage> top = BackgroundUsageMonitor.Ranking.topApps(monitor.getUsage(TimelineDataMode.Mobile), 5);
        // Only the two installed apps are expected to rank, APP_A's 3 MB ahead of APP_B's 2 MB;
        // uid 10103 gets -1 from getBadUsage.
        assertEquals(2, top.size());
        assertEquals(APP_A, top.get(0).getUid());
        assertEquals(APP_B, top.get(1).getUid());
        assertEquals(3 * mb, monitor.getBadUsage(APP_A, TimelineDataMode.Mobile));
        assertEquals(-1, monitor.getBadUsage(10103, TimelineDataMode.Mobile));
        assertTrue(BackgroundUsageMonitor.AlertMessages.format(context(), top, TimelineDataMode.Mobile, false).toString()
                .contains("com.example.alpha"));

        // Ignoring APP_A is expected to drop it from the usage list and make its bad usage read
        // -1.
        monitor.ignoreUid(APP_A);
        assertEquals(1, monitor.getUsage(TimelineDataMode.Mobile).size());
        assertEquals(-1, monitor.getBadUsage(APP_A, TimelineDataMode.Mobile));
    }

    @Test
    public void wastedDataIsTodaysUsageWithoutSavingsPerNetwork() {
        // The test expects only flags-0 records to count: APP_A's 1000 on mobile and APP_B's 300
        // on Wi-Fi, while APP_B's flags-3 mobile record stays out.
        add(TimeSpan.now() - 60000, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 0, 1000, 1000),
                record(APP_B, CarrierType.CARRIER_CELLULAR, true, 3, 500, 800),
                record(APP_B, CarrierType.CARRIER_WIFI, true, 0, 300, 300));
        DataUsageTracker tracker = DataUsageTracker.getInstance();
        assertEquals(1000, tracker.getMobileUsage());
        assertEquals(300, tracker.getWifiUsage());

        final List<Boolean> changed = new ArrayList<Boolean>();
        tracker.addListener(new DataUsageTracker.UsageListener() {
            @Override
            public void onUsageChanged(boolean mobile) {
                changed.add(mobile);
            }
        });
        // A background flags-0 mobile record adds 200, making 1200; idle then delivers a single
        // listener call with true for mobile.
        add(TimeSpan.now(), record(APP_A, CarrierType.CARRIER_CELLULAR, false, 0, 200, 200));
        ShadowLooper.idleMainLooper();
        assertEquals(1200, tracker.getMobileUsage());
        assertEquals(Arrays.asList(true), changed);
    }

    @Test
    public void whitelistedMediaAppIsNoLongerApproximate() {
        UidWhitelist whitelist = UidWhitelist.getInstance();
        assertFalse(whitelist.isWhitelisted(APP_A));
        whitelist.setWhitelisted(APP_A, true);
        assertTrue(whitelist.isWhitelisted(APP_A));
        // Being whitelisted is not expected to mark the uid as foreground.
        assertFalse(whitelist.isForeground(APP_A));

        // The whitelist set through the manager adds APP_B; disable later removes it again but
        // keeps APP_A, which was set on UidWhitelist directly.
        WhitelistManager.getInstance(context()).setWhitelist(new int[] {APP_B}, true, false);
        assertTrue(whitelist.isWhitelisted(APP_B));
        WhitelistManager.getInstance(context()).disable();
        assertFalse(whitelist.isWhitelisted(APP_B));
        assertTrue(whitelist.isWhitelisted(APP_A));
    }
}
