package com.opera.max.util;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.appsflyer.AppsFlyerLib;
import com.opera.max.AppConfig;
import com.opera.max.BoostApplication;
import com.opera.max.server.StatsEndpoint;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22: the daily report goes to the stats endpoint at most once a day; the daily-active ping once
 * a day; AppsFlyer is configured by the app's start before the main screen starts tracking, and
 * with usage reports off it sends no Android ID.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    private StatsEndpoint endpoint;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // A reporter left from an earlier test may wait for a result that went to that test's looper.
        Singletons.reset(OspReporter.class, UsageTracker.class, AnalyticsTrackerManager.class);
        endpoint = new StatsEndpoint();
        AppConfig.STATS_SERVER = endpoint.getAddress();
    }

    @After
    public void tearDown() {
        endpoint.stop();
    }

    /** Checks until a report went through. */
    private static void checkUntilSent(final OspReporter reporter) throws Exception {
        Await.until(() -> {
            reporter.checkPeriods();
            return reporter.getLastSentTime() > 0;
        });
    }

    @Test
    public void dailyReportIsSentOnceADay() throws Exception {
        final OspReporter reporter = OspReporter.getInstance(context);
        checkUntilSent(reporter);
        assertEquals(1, endpoint.getReports("/max/osp").size());
        JSONObject report = new JSONObject(endpoint.getReports("/max/osp").get(0));
        assertEquals(1, report.getInt("protocol_version"));

        // The alarm it set fires the next check; the same day nothing more is sent.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(am).getNextScheduledAlarm());
        new PeriodicReportService.OnAlarmReceive().onReceive(context, new Intent());
        Thread.sleep(300);
        Await.until(() -> true);
        assertEquals(1, endpoint.getReports("/max/osp").size());

        // A day after the last report the next one goes out.
        context.getSharedPreferences("osp_reporter", Context.MODE_PRIVATE).edit()
                .putLong("last_sent", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        Await.until(() -> {
            reporter.checkPeriods();
            return endpoint.getReports("/max/osp").size() == 2;
        });
    }

    @Test
    public void refusedReportIsRetriedAtTheNextCheck() throws Exception {
        endpoint.setStatus(503);
        final OspReporter reporter = OspReporter.getInstance(context);
        Await.until(() -> {
            reporter.checkPeriods();
            return endpoint.getAttempts() > 0;
        });
        assertEquals(0, reporter.getLastSentTime());
        endpoint.setStatus(200);
        checkUntilSent(reporter);
        assertEquals(1, endpoint.getReports("/max/osp").size());
    }

    @Test
    public void dailyActiveUserPingOnceADay() throws Exception {
        UsageTracker tracker = UsageTracker.getInstance();
        tracker.onUserInteraction();
        tracker.onUserInteraction();
        int pings = 0;
        for (Map<String, String> hit : AnalyticsTrackerManager.getInstance(context)
                .getTracker(AnalyticsTrackerManager.TrackerType.VPN_TRACKER).getSentHits()) {
            if ("PING_DAILY_ACTIVE_USER".equals(hit.get("&ea"))) {
                pings++;
            }
        }
        assertEquals(1, pings);
    }

    @Test
    public void appsFlyerIsConfiguredBeforeTracking() {
        // Usage reports are allowed by default: the Android ID only, no IMEI or MAC address.
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("android_id,", AppsFlyerLib.getLastSentIds());
    }

    /** The user switched usage reports off before this start. */
    public static class ReportsOffApplication extends BoostApplication {
        @Override
        public void onCreate() {
            BoostSettings.getInstance(this).sendUsageReports.set(false);
            super.onCreate();
        }
    }

    // Its own sandbox (com.appsflyer instrumented): AppsFlyer as a new process has it, unconfigured.
    @Test
    @Config(application = ReportsOffApplication.class, instrumentedPackages = "com.appsflyer")
    public void appsFlyerSendsNoAndroidIdWithReportsOff() {
        Robolectric.buildActivity(MainActivity.class).create();
        assertEquals("", AppsFlyerLib.getLastSentIds());
    }
}
