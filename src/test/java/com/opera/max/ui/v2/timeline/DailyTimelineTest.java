package com.opera.max.ui.v2.timeline;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.AppConfig;
import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.ChannelUpdatePass;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.server.MaxApiServer;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J3: the daily timeline of the mobile and the Wi-Fi tab shows one row per app used that day,
 * with the bytes the usage store recorded for it on that network, a row for the background data
 * outside the apps' sessions, and (J24) a row where the operator's co-branding begins.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyTimelineTest {
    private static final int APP_A = 10201;
    private static final int APP_B = 10202;
    private static final long MB = 1024 * 1024;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(StatsManager.class, ApplicationManager.class, TimelineResources.class, PromptScheduler.class,
                CoBrandingManager.class);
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
        List<String> rows = showDay(TimelineDataMode.Mobile, 2);
        assertEquals(Arrays.asList("2MB", "5MB"), rows);
    }

    @Test
    public void wifiTabShowsEachAppWithItsWifiBytes() throws Exception {
        List<String> rows = showDay(TimelineDataMode.Wifi, 2);
        assertEquals(Arrays.asList("7MB", "3MB"), rows);
    }

    @Test
    public void backgroundUseOutsideTheAppSessionsGoesToTheBackgroundRow() throws Exception {
        // A in the background at six hours, away from its mobile session at one hour: 2MB, 1MB of it saved.
        add(TimeSpan.today().getStart() + 6 * 3600 * 1000L, new AppTrafficRecord(APP_A,
                CarrierTypes.CarrierType.CARRIER_CELLULAR, CarrierTypes.Category.ROAMING_HOME, false, 3, MB, 2 * MB, 0));
        List<String> rows = showDay(TimelineDataMode.Mobile, 3);
        assertEquals(Arrays.asList("2MB", "5MB", "2MBofbackgrounddatatoday,1MBsaved,in1app"), rows);
    }

    @Test
    public void operatorBecomingCoBrandedMakesACoBrandingRow() throws Exception {
        // The usage so far was recorded without co-branding; then the Max server sends an operator's archive.
        MaxApiServer server = new MaxApiServer("a");
        String address = AppConfig.MAX_SERVER;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            zip.putNextEntry(new ZipEntry(CoBrandingManager.PROPERTIES_ENTRY));
            zip.write((OperatorInfo.KEY_NAME + "=Alpha\n").getBytes("UTF-8"));
            zip.close();
            server.putFile("/cobranding", bytes.toByteArray(), "application/zip");
            AppConfig.MAX_SERVER = server.getAddress();
            final ChannelUpdatePass pass = CoBrandingManager.getInstance(RuntimeEnvironment.getApplication()).getUpdatePass();
            Await.until(() -> !pass.isRunning());
            pass.update();
            Await.until(() -> CoBrandingManager.getOperatorInfo(RuntimeEnvironment.getApplication()).isCoBranded());

            List<String> rows = showDay(TimelineDataMode.Mobile, 2);
            assertTrue(rows.toString(), rows.contains("Alphasavingsturnedon"));
        } finally {
            AppConfig.MAX_SERVER = address;
            server.stop();
            // The next test's app starts without this co-branding.
            Singletons.reset(CoBrandingManager.class);
        }
    }

    /**
     * Opens the tab's fragment as MainActivity does and returns the usage text of each app row,
     * newest first, and the text of the background usage and co-branding rows, once there are that many.
     */
    private List<String> showDay(TimelineDataMode mode, final int count) throws Exception {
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
            return rows.size() >= count;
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
            } else if (child instanceof TimelineItemAllBackgroundUsage) {
                TextView text = (TextView) child.findViewById(R.id.v2_timeline_item_all_background_data_line1);
                rows.add(text.getText().toString().replace(" ", "").replace("\u00a0", ""));
            } else if (child instanceof TimelineItemCoBrandingStateChange) {
                TextView text = (TextView) child.findViewById(R.id.v2_timeline_item_cobranding_title);
                rows.add(text.getText().toString().replace(" ", "").replace("\u00a0", ""));
            } else if (child instanceof ViewGroup) {
                collectRows((ViewGroup) child, rows);
            }
        }
    }
}
