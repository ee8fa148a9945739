package com.opera.max.ui.v2.timeline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.DailyTimelineFragment;
import com.opera.max.ui.v2.Dimmer;
import com.opera.max.util.Await;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

/**
 * J3: the daily timeline of the mobile and the Wi-Fi tab shows one row per app used that day,
 * with the bytes the usage store recorded for it on that network.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyTimelineTest {
    private static final int APP_A = 10201;
    private static final int APP_B = 10202;
    private static final long MB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(StatsManager.class, ApplicationManager.class, TimelineResources.class, PromptScheduler.class);
        long start = TimeSpan.today().getStart();
        // A on mobile and B on Wi-Fi at one hour, A on Wi-Fi and B on mobile at three hours.
        add(start + 3600 * 1000L, record(APP_A, CarrierTypes.CarrierType.CARRIER_CELLULAR, 5 * MB),
                record(APP_B, CarrierTypes.CarrierType.CARRIER_WIFI, 3 * MB));
        add(start + 3 * 3600 * 1000L, record(APP_B, CarrierTypes.CarrierType.CARRIER_CELLULAR, 2 * MB),
                record(APP_A, CarrierTypes.CarrierType.CARRIER_WIFI, 7 * MB));
    }

    private static AppTrafficRecord record(int uid, CarrierTypes.CarrierType carrier, long bytes) {
        return new AppTrafficRecord(uid, carrier, CarrierTypes.Category.ROAMING_HOME, true, 3, bytes, bytes, 0);
    }

    private static void add(long time, AppTrafficRecord... records) {
        SortedMap<Long, List<AppTrafficRecord>> map = new TreeMap<Long, List<AppTrafficRecord>>();
        map.put(time, Arrays.asList(records));
        StatsManager.getInstance(RuntimeEnvironment.getApplication()).addRecords(null, map);
    }

    @Test
    public void mobileTabShowsEachAppWithItsMobileBytes() throws Exception {
        List<String> rows = showDay(TimelineDataMode.Mobile);
        assertEquals(Arrays.asList("2MB", "5MB"), rows);
    }

    @Test
    public void wifiTabShowsEachAppWithItsWifiBytes() throws Exception {
        List<String> rows = showDay(TimelineDataMode.Wifi);
        assertEquals(Arrays.asList("7MB", "3MB"), rows);
    }

    /**
     * Opens the tab's fragment as MainActivity does and returns the usage text of each app row,
     * newest first.
     */
    private List<String> showDay(TimelineDataMode mode) throws Exception {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host activity = controller.get();
        Fragment fragment = DailyTimelineFragment.newInstance(mode);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ((DailyTimelineFragment) fragment).setTimeSpan(TimeSpan.today());
        final TimelineBase timeline = (TimelineBase) fragment.getView().findViewById(R.id.v2_card_mixed_timeline);
        final List<String> rows = new ArrayList<String>();
        Await.until(() -> {
            timeline.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            timeline.layout(0, 0, 480, 4000);
            rows.clear();
            collectRows(timeline, rows);
            return rows.size() == 2;
        });
        return rows;
    }

    /** Stands in for MainActivity, which hosts the daily tabs: the fragment's listener and the dimmer over the screen. */
    public static class Host extends AppCompatActivity implements DailyTimelineFragment.DailyListener {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Dimmer dimmer = new Dimmer(this);
            dimmer.setId(R.id.v2_dimmer);
            addContentView(dimmer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onFragmentAttached(DailyTimelineFragment fragment) {
        }

        @Override
        public void onFragmentDetached(DailyTimelineFragment fragment) {
        }

        @Override
        public void onTimeSelected(long startTime) {
        }
    }

    private static void collectRows(ViewGroup parent, List<String> rows) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof TimelineItemApp) {
                TextView usage = (TextView) child.findViewById(R.id.v2_timeline_item_app_left_text);
                rows.add(usage.getText().toString().replace(" ", "").replace("\u00a0", ""));
            } else if (child instanceof ViewGroup) {
                collectRows((ViewGroup) child, rows);
            }
        }
    }
}
