package com.opera.max.web;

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

/** The rules the usage jobs rest on: filters, spans, sort orders, whitelist. */
@RunWith(RobolectricTestRunner.class)
public class WebUsageRulesTest {
    private static final CarrierType[] MOBILE = {CarrierType.CARRIER_CELLULAR};

    @Before
    public void setUp() throws Exception {
        WebUsageTestSupport.resetSingletons(StatsManager.class, ApplicationManager.class, UidWhitelist.class, WhitelistManager.class);
    }

    @Test
    public void filtersPickModeCarrierUidAndSavings() {
        TrafficRecord fgSaved = new TrafficRecord(1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 10, 10));
        TrafficRecord bgUnsaved = new TrafficRecord(1, record(APP_B, CarrierType.CARRIER_CELLULAR, false, 0, 10, 10));
        TrafficRecord wifi = new TrafficRecord(1, record(APP_A, CarrierType.CARRIER_WIFI, true, 3, 10, 10));

        TrafficFilter background = TrafficFilter.ofConnectionTypesAndMode(MOBILE, AppState.BACKGROUND);
        assertFalse(background.matches(fgSaved));
        assertTrue(background.matches(bgUnsaved));
        assertFalse(background.matches(wifi));

        TrafficFilter unsaved = TrafficFilter.ofConnectionTypesAndUsage(MOBILE, CarrierTypes.ScreenState.OFF);
        assertFalse(unsaved.matches(fgSaved));
        assertTrue(unsaved.matches(bgUnsaved));
        assertTrue(TrafficFilter.ofConnectionTypesAndUsage(MOBILE, CarrierTypes.ScreenState.ON).matches(fgSaved));

        TrafficFilter uidA = TrafficFilter.ofUid(APP_A, null);
        assertTrue(uidA.matches(wifi));
        assertFalse(uidA.matches(bgUnsaved));
        assertTrue(TrafficFilter.allows(null, bgUnsaved));
    }

    @Test
    public void spanAcrossMonthEndCountsOnlyItsOwnRecords() {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2025, Calendar.JANUARY, 31, 23, 0);
        long start = cal.getTimeInMillis();
        long hour = 60 * 60 * 1000L;
        add(start - 1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1, 1));
        add(start, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 10, 10));
        add(start + hour + 1, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 100, 100));
        add(start + 2 * hour, record(APP_A, CarrierType.CARRIER_CELLULAR, true, 3, 1000, 1000));
        StatsManager.getInstance(context()).flush();

        long used = StatsManager.getInstance(context()).createTotalMonitor(new TimeSpan(start, 2 * hour), null, null)
                .takeTotals().getUsedBytes();
        assertEquals(110, used);
    }

    @Test
    public void comparatorsPutLargestFirstAndBreakTiesByName() {
        installApp("com.example.zulu", APP_A);
        installApp("com.example.alpha", APP_B);
        UidUsage a = new UidUsage(APP_A, 500, 600, 0);
        UidUsage b = new UidUsage(APP_B, 500, 900, 0);
        UidUsage c = new UidUsage(10103, 900, 900, 0);

        List<UidUsage> list = new ArrayList<UidUsage>(Arrays.asList(a, b, c));
        Collections.sort(list, new AppComparator(context(), AppComparator.SortOrder.BY_USAGE));
        assertEquals(Arrays.asList(c, b, a), list);

        Collections.sort(list, new AppComparator(context(), AppComparator.SortOrder.BY_FREE));
        assertEquals(Arrays.asList(b, a, c), list);
    }

    @Test
    public void whitelistedMediaAppIsNoLongerApproximate() {
        UidWhitelist whitelist = UidWhitelist.getInstance();
        assertFalse(whitelist.isWhitelisted(APP_A));
        whitelist.setWhitelisted(APP_A, true);
        assertTrue(whitelist.isWhitelisted(APP_A));
        assertFalse(whitelist.isForeground(APP_A));

        WhitelistManager.getInstance(context()).setWhitelist(new int[] {APP_B}, true, false);
        assertTrue(whitelist.isWhitelisted(APP_B));
        WhitelistManager.getInstance(context()).disable();
        assertFalse(whitelist.isWhitelisted(APP_B));
        assertTrue(whitelist.isWhitelisted(APP_A));
    }
}
