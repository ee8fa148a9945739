/*
 * Checks the rules behind the timeline without the fragment. TimelineItems.createGroup turns
 * hand-built traffic records into rows, gaps and stacks. A real TimelineItemApp row is inflated
 * and updated with chosen neighbours to see which time stamps it shows. PromptScheduler is driven
 * by savings stored through StatsManager while the Robolectric clock is moved forward by days.
 * Each test starts from reset singletons, so records and prompt state from another test do not
 * count here.
 */
package com.opera.max.ui.v2.timeline;

import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.opera.max.R;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.Singletons;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;
import com.opera.max.web.WebUsageMonitors.TrafficRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Rules the timeline rests on: rows, gaps and stacks from the records, segment shapes from neighbours, prompt timing. */
@RunWith(RobolectricTestRunner.class)
public class TimelineRulesTest {
    /**
     * One minute in milliseconds; session times below are built from it, so t in the stacking test
     * is ten hours after the epoch.
     */
    private static final long MIN = 60 * 1000L;
    /**
     * Bytes in one mebibyte, 1,048,576; traffic amounts and the expected prompt values are both
     * written in it.
     */
    private static final long MB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        // StatsManager holds the stored savings and PromptScheduler the rated and muted state;
        // without the reset, one test's records and prompts would carry into the next.
        Singletons.reset(StatsManager.class, ApplicationManager.class, TimelineResources.class, PromptScheduler.class,
                TimelineSubscriptionManager.class);
    }

    /**
     * Adds one cellular session from start to end, stored under its end time as a one-element
     * list. A second call with the same end would replace the first, so each session here has its
     * own end.
     */
    private static void put(Map map, int uid, long start, long end) {
        AppTrafficRecord info = new AppTrafficRecord(uid, CarrierTypes.CarrierType.CARRIER_CELLULAR,
                CarrierTypes.Category.ROAMING_HOME, true, 3, MB, 2 * MB, 0);
        List list = new ArrayList();
        list.add(new TrafficRecord(start, end, info));
        map.put(end, list);
    }

    @Test
    public void overlappingAppsStackAndSegmentsFollowTheirNeighbours() {
        // 10301 runs from t to t+2 min and 10302 from t+1 min to t+3 min, so they overlap for one
        // minute. 10303 starts 117 minutes after 10302 ends, far enough to give a large gap.
        long t = 10 * 60 * MIN;
        Map map = new HashMap();
        put(map, 10301, t, t + 2 * MIN);
        put(map, 10302, t + MIN, t + 3 * MIN);
        put(map, 10303, t + 120 * MIN, t + 121 * MIN);
        // The second argument is passed empty, so only the three sessions shape the rows.
        List items = TimelineItems.createGroup(map, new ArrayList(), TimelineDataMode.Mobile).items;

        // Newest first: the lone app, a large gap, then the two overlapping apps as one stack.
        assertEquals(4, items.size());
        // The items list is raw, so each entry is cast; the indexes follow the newest-first order.
        TimelineItems.TimelineItem lone = (TimelineItems.TimelineItem) items.get(0);
        TimelineItems.TimelineItem gap = (TimelineItems.TimelineItem) items.get(1);
        TimelineItems.TimelineItem top = (TimelineItems.TimelineItem) items.get(2);
        TimelineItems.TimelineItem bottom = (TimelineItems.TimelineItem) items.get(3);
        assertEquals(TimelineItems.ItemType.APP_STANDALONE, lone.getType());
        assertTrue(gap.isGap() && gap.isLarge());
        assertEquals(TimelineItems.ItemType.APP_STACKED, top.getType());
        assertEquals(TimelineItems.ItemType.APP_STACKED, bottom.getType());
        // The stack's top row is the later of the two overlapping apps.
        assertEquals(10302, ((TimelineItems.AppIdTimelineItem) top).getAppId());
        // Both stacked rows report one shared range start, and the bottom row ends at the later
        // session's end, t + 3 min, instead of each keeping its own session's span.
        assertEquals(top.getRangeStart(), bottom.getRangeStart());
        assertEquals(t + 3 * MIN, bottom.getRangeEnd());

        // Lone row: dots at both ends; the stack opens with a top dot and closes with a bottom dot.
        assertStamps(row(lone, null, gap), true, false, true);
        assertStamps(row(top, gap, bottom), true, false, false);
        assertStamps(row(bottom, top, null), false, false, true);
    }

    /**
     * Each row is inflated in its own freshly set-up activity. The neighbours are passed in
     * directly, with null for the edge of the list, so the stamp choice can be checked without a
     * whole timeline.
     */
    private TimelineItemApp row(TimelineItems.TimelineItem item, TimelineItems.TimelineItem prev, TimelineItems.TimelineItem next) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TimelineItemApp row = (TimelineItemApp) LayoutInflater.from(activity).inflate(R.layout.v2_timeline_item_app, null, false);
        row.initDataMode(TimelineDataMode.Mobile);
        row.update(DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS, DataUsageUtils.DisplayFormat.BYTES,
                (TimelineItems.AppIdTimelineItem) item, 2 * MB, 0, prev, next, new AppIconCache(activity, 4), false);
        return row;
    }

    /**
     * A stamp counts as shown only when VISIBLE; GONE and INVISIBLE both read as hidden.
     */
    private static void assertStamps(View row, boolean top, boolean center, boolean bottom) {
        assertEquals(top, row.findViewById(R.id.v2_timeline_item_stamp_time_top).getVisibility() == View.VISIBLE);
        assertEquals(center, row.findViewById(R.id.v2_timeline_item_stamp_time_center).getVisibility() == View.VISIBLE);
        assertEquals(bottom, row.findViewById(R.id.v2_timeline_item_stamp_time_bottom).getVisibility() == View.VISIBLE);
    }

    /**
     * Stores one record for app 10301 at the current clock time. The test's comments count 10 MB
     * and 30 MB as 20 MB saved, the difference of the two amounts.
     */
    private static void saved(long rx, long tx) {
        SortedMap<Long, List<AppTrafficRecord>> map = new TreeMap<Long, List<AppTrafficRecord>>();
        map.put(System.currentTimeMillis(), Arrays.asList(new AppTrafficRecord(10301, CarrierTypes.CarrierType.CARRIER_CELLULAR,
                CarrierTypes.Category.ROAMING_HOME, true, 3, rx, tx, 0)));
        StatsManager.getInstance(RuntimeEnvironment.getApplication()).addRecords(null, map);
    }

    @Test
    public void rateThenSharePromptsWaitForThresholdsAndDays() {
        saved(10 * MB, 30 * MB);
        TimelineSubscriptionManager.getInstance(RuntimeEnvironment.getApplication()).start();
        PromptScheduler scheduler = PromptScheduler.getInstance(RuntimeEnvironment.getApplication());

        // Nothing on the first day; then the largest rate threshold the 20 MB saved reached.
        assertNull(scheduler.getPromptToShow());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        PromptScheduler.PromptInfo rate = scheduler.getPromptToShow();
        assertEquals(TimelineItems.ItemType.RATE_US, rate.promptType);
        // The prompt's timestamp field holds a byte amount here and is compared with MB values,
        // not a clock time.
        assertEquals(15 * MB, rate.timestamp);
        // Asking again returns the same prompt, so reading it does not use it up.
        assertTrue(PromptScheduler.PromptInfo.isSamePrompt(rate, scheduler.getPromptToShow()));

        // Rated: the share prompt needs 50 MB saved and a day off.
        scheduler.promptRate();
        assertTrue(scheduler.isRated());
        saved(10 * MB, 100 * MB);
        // Right after rating, even with the new savings, no prompt is due until the clock moves
        // another day.
        assertNull(scheduler.getPromptToShow());
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        PromptScheduler.PromptInfo share = scheduler.getPromptToShow();
        assertEquals(TimelineItems.ItemType.SHARE, share.promptType);
        assertEquals(100 * MB, share.timestamp);

        // Muted: no more share prompts.
        scheduler.mute();
        // Three days on there is still nothing, so the mute outlasts the one-day waits seen above.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        assertNull(scheduler.getPromptToShow());
    }
}
