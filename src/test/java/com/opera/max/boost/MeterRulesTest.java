/*
 * Checks the rules behind three savings meters by driving each one directly on Robolectric's clock
 * and main looper: a refill timer's countdown and pause credit, a Wi-Fi protect meter's states,
 * levels and notice, and a mobile data boost meter's level from traffic records. Before each test,
 * several app singletons are cleared by reflection and the settings singleton is rebuilt, so no
 * state carries over between tests run in one JVM. Every step of time goes through advance, which
 * moves the clock and then runs whatever main looper work has come due.
 */
package com.opera.max.boost;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the savings meters rest on: the refill timer's countdown, pause refill and levels,
 * the Wi-Fi protect meter's states and notice, and the data boost meter's level from usage.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterRulesTest {
    /**
     * One hour in milliseconds, as a long, so the timer sums below such as 6 * HOUR and HOUR +
     * HOUR / 2 stay in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // and setUp fails; nulling it makes the next getInstance call build a fresh object for
        // this test's application.
        for (Class<?> c : new Class<?>[] {BoostSettings.class, StatsManager.class, ConnectivityMonitor.class,
                VpnStateManager.class, DataSaverState.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Builds a fresh settings instance right away, on the application of the test that is now
        // running.
        BoostSettings.getInstance(app);
    }

    /**
     * The clock moves first and the looper idles second, so delayed tasks that have just come due
     * run now; idling first would leave them waiting until the next step.
     */
    private static void advance(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refillTimerCountsDownAndRefillsAtDoubleSpeedWhilePaused() {
        // Traced: 6 h at start (HIGH), 1 h after 5 h (LOW), 1.5 h after half an hour paused
        // (MEDIUM), 1 h again after half an hour running, then 0 (OFF) one hour later.
        RefillTimer timer = new RefillTimer(MeterId.SavingsTimerMeter);
        final List<RefillTimer.TimerLevel> heard = new ArrayList<>();
        // Records the level on each change, so the test can check that the drop to LOW was
        // announced to listeners and not only reflected in the getter.
        timer.addListener(new RefillTimer.RefillTimerListener() {
            @Override
            public void onTimerChanged(RefillTimer t) {
                heard.add(t.getLevel());
            }
        });
        timer.start();
        assertEquals(6 * HOUR, timer.getRemainingTime());
        assertEquals(RefillTimer.TimerLevel.HIGH, timer.getLevel());

        advance(5 * HOUR);
        assertEquals(HOUR, timer.getRemainingTime());
        assertEquals(RefillTimer.TimerLevel.LOW, timer.getLevel());
        assertTrue(heard.contains(RefillTimer.TimerLevel.LOW));

        // Paused, the timer is credited twice the time that passes: it gains as much as it would
        // have lost.
        timer.pauseTimer();
        advance(HOUR / 2);
        assertEquals(HOUR + HOUR / 2, timer.getRemainingTime());
        assertEquals(RefillTimer.TimerLevel.MEDIUM, timer.getLevel());
        // Used time only counts time that has actually passed: 30 minutes, even though the
        // remaining time grew by the same amount.
        assertEquals(HOUR / 2, timer.getUsedTime());
        // The credit is kept after resuming; the countdown goes on.
        timer.resumeTimer();
        advance(HOUR / 2);
        assertEquals(HOUR, timer.getRemainingTime());

        // Run out: OFF; pausing then restarts it just above zero.
        advance(HOUR);
        assertEquals(0, timer.getRemainingTime());
        assertEquals(RefillTimer.TimerLevel.OFF, timer.getLevel());
        timer.pauseTimer();
        // From zero, a pause sets the remaining time to 1000 ms, one second, and does not leave it
        // at 0.
        assertEquals(1000, timer.getRemainingTime());
        timer.stop();
    }

    /**
     * Fakes a connected Wi-Fi as the active network; with secure set, it also adds a WPA-PSK
     * configuration marked CURRENT, and its SSID carries the quotes Android uses for text SSIDs.
     */
    private void connectWifi(boolean secure) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (secure) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"home\"";
            config.status = WifiConfiguration.Status.CURRENT;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).addNetwork(config);
        }
    }

    @Test
    public void protectMeterLevelsFollowNetworkSecurityAndProtection() {
        connectWifi(false);
        ProtectMeter open = new ProtectMeter(MeterId.WiFiProtectMeter, TimelineDataMode.Wifi);
        open.start();
        // Levels seen in this test: 0 while public and unprotected, 50 while secure and
        // unprotected, and 100 once protected.
        assertEquals(ProtectMeter.ProtectState.PUBLIC_UNPROTECTED, open.getState());
        assertEquals(0, open.getLevel());

        // Left unprotected on a public network while no screen of the app is open: a notice.
        advance(6000);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(19));

        // Not protected while savings' VPN is down; once it is up, protecting raises the level to
        // full.
        assertFalse(open.boost());
        // With a null prepare result, VpnService.prepare reports that the VPN needs no user
        // consent, so the connection callback can bring savings' VPN up without an activity.
        ShadowVpnService.setPrepareResult(null);
        VpnStateManager.getInstance(app).getServiceConnection().onConnected();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.boost());
        assertEquals(ProtectMeter.ProtectState.PROTECTED, open.getState());
        assertEquals(100, open.getLevel());
        // Protecting the network removes notice 19.
        assertEquals(null, shadowOf(nm).getNotification(19));
        assertTrue(open.unprotect());
        assertEquals(0, open.getLevel());
        // A second unprotect returns false, because the meter is already unprotected.
        assertFalse(open.unprotect());
        open.stop();
        assertEquals(ProtectMeter.ProtectState.OFFLINE, open.getState());

        connectWifi(true);
        ProtectMeter secure = new ProtectMeter(MeterId.WiFiProtectMeter, TimelineDataMode.Wifi);
        secure.start();
        assertEquals(ProtectMeter.ProtectState.SECURE_UNPROTECTED, secure.getState());
        assertEquals(50, secure.getLevel());
        secure.stop();
    }

    @Test
    public void dataMeterLevelFallsWithHeavyUsageAndPauses() {
        // Boost is called before start, so the meter begins at full level 100.
        BoostController meter = new BoostController(MeterId.MobileDataMeter, TimelineDataMode.Mobile);
        meter.boost();
        meter.start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(100, meter.getLevel());

        // Past the start delay, heavy usage by many apps lowers the level by the urgency score.
        advance(20 * 60 * 1000L);
        SortedMap<Long, List<AppTrafficRecord>> records = new TreeMap<>();
        List<AppTrafficRecord> list = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            list.add(new AppTrafficRecord(10201 + i, CarrierTypes.CarrierType.CARRIER_CELLULAR, CarrierTypes.Category.ROAMING_HOME,
                    true, 3, 3 * 1024 * 1024L, 5 * 1024 * 1024L, 0));
        records.put(System.currentTimeMillis(), list);
        StatsManager.getInstance(app).addRecords(null, records);
        // One second more lets the stats update reach the meter: all twelve apps are counted and
        // the level drops from 100 to 40.
        advance(1000);
        assertEquals(12, meter.getCurrentApps(true).size());
        assertEquals(40, meter.getLevel());

        // Pausing shows level 0; resuming brings back 40 from the same records, so pause does not
        // discard the usage.
        meter.pause();
        assertEquals(0, meter.getLevel());
        meter.resume();
        assertEquals(40, meter.getLevel());
        meter.stop();
    }
}
