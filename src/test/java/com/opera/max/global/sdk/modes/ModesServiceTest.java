/*
 * Acts as another app: it binds ModesService, then sends raw parcels with the service's numeric
 * transaction codes and reads the replies field by field, as a remote client would. The call
 * helper does the parcel handling for every request: interface token, arguments written by their
 * Java type, transact, then the exception header. Before each test, the stats and settings
 * singletons are cleared so that the expected totals and settings start from scratch. The tests
 * cover the mode list and lookup, listener callbacks, mode switching, enabled state, status, data
 * stats per network mask, and a connect request after the user turned savings off.
 */
package com.opera.max.global.sdk.modes;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J16: another app binds ModesService and talks to it through the binder (ModesService2's
 * transaction codes): modes, mode switching, enabled state, status and DataStats.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesServiceTest {
    /**
     * Written as the interface token at the start of every transaction, and used as the bind
     * intent's action.
     */
    private static final String DESCRIPTOR = "com.opera.max.global.sdk.modes.IModesService";

    private Application app;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fresh StatsManager keeps records added by earlier tests out of the byte sums asserted
        // below, such as 1000 and 1500.
        for (Class<?> c : new Class<?>[] {StatsManager.class, BoostSettings.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BoostSettings.getInstance(app);
        // The service is created and onBind is called directly, with no ServiceConnection, so the
        // returned binder is local and each transact runs on the test thread.
        ModesService service = Robolectric.buildService(ModesService.class).create().get();
        binder = service.onBind(new Intent(DESCRIPTOR).setPackage(app.getPackageName()));
    }

    /**
     * Arguments are written in order according to their runtime type, so a literal's type decides
     * how it goes on the wire: 24 * 3600 * 1000L is written as a long, 1 | 2 as an int. Any other
     * object is cast to IBinder.
     */
    private Parcel call(int code, Object... args) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        for (Object arg : args) {
            if (arg instanceof String) data.writeString((String) arg);
            else if (arg instanceof Long) data.writeLong((Long) arg);
            else if (arg instanceof Integer) data.writeInt((Integer) arg);
            else data.writeStrongBinder((IBinder) arg);
        }
        // Both parcels are rewound before they are read: data for the service, reply for the
        // caller.
        data.setDataPosition(0);
        assertTrue(binder.transact(code, data, reply, 0));
        reply.setDataPosition(0);
        // Reads the status header that the service writes and rethrows any exception it reported,
        // so callers can read the result right after.
        reply.readException();
        return reply;
    }

    @Test
    public void modesEnabledStateAndModeSwitching() throws Exception {
        List<String> ids = new ArrayList<>();
        // Code 1 returns the ids of the modes as a string list.
        call(1).readStringList(ids);
        assertEquals(Arrays.asList("mobile_savings", "wifi_savings"), ids);

        // Code 2 answers 1 followed by a MaxMode parcel for a known id, and 0 for an unknown id.
        Parcel reply = call(2, "wifi_savings");
        assertEquals(1, reply.readInt());
        MaxMode wifi = MaxMode.CREATOR.createFromParcel(reply);
        assertEquals("wifi_savings", wifi.id);
        assertEquals(app.getString(com.opera.max.R.string.v2_mode_wifi_savings), wifi.name);
        // A mode is enabled when direct Wi-Fi mode is off, so the value asserted here is the
        // negation of that setting.
        assertEquals(!BoostSettings.getInstance(app).getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI), wifi.enabled);
        assertEquals(0, call(2, "no_such_mode").readInt());

        // Listeners hear of a mode change made in the app.
        final List<String> changed = new ArrayList<>();
        ModesListener.ModesListenerStub listener = new ModesListener.ModesListenerStub() {
            @Override public void onEnabledChanged(boolean enabled) { }
            @Override public void onModeChanged(String mode) { changed.add(mode); }
            @Override public void onRefresh() { }
            @Override public void onStatusChanged(int level, String mode, int quality) { }
            @Override public IBinder asBinder() { return this; }
        };
        // Code 3 registers the listener; since the stub is local, its callback runs in this
        // process once the main looper idles.
        call(3, listener);
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("wifi_savings"), changed);
        reply = call(2, "wifi_savings");
        reply.readInt();
        assertFalse(MaxMode.CREATOR.createFromParcel(reply).enabled);

        // Switching a mode from the other app writes the app's savings setting.
        assertEquals(1, call(5, "mobile_savings", 0).readInt());
        assertFalse(BoostSettings.getInstance(app).getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS));
        assertEquals(0, call(5, "no_such_mode", 1).readInt());

        // Enabled once the first run is done (clearAll marks it done).
        assertEquals(0, call(10).readInt());
        call(11);
        assertEquals(1, call(10).readInt());

        // Status: quality level per mode, set and read back.
        assertEquals(1, call(19, 1, "mobile_savings", 2).readInt());
        assertEquals(2, call(18, 1, "mobile_savings").readInt());
        assertEquals(0, call(19, 1, "mobile_savings", 7).readInt());
    }

    @Test
    public void dataStatsForTheRequestedNetworks() throws Exception {
        // One Wi-Fi record and one cellular record, one second into today; 2000 here is the Wi-Fi
        // record's 3000 less its 1000.
        long start = TimeSpan.today().getStart();
        SortedMap<Long, List<AppTrafficRecord>> records = new TreeMap<>();
        records.put(start + 1000, Arrays.asList(
                new AppTrafficRecord(10101, CarrierTypes.CarrierType.CARRIER_WIFI, CarrierTypes.Category.ROAMING_HOME, true, 3, 1000, 3000, 0),
                new AppTrafficRecord(10102, CarrierTypes.CarrierType.CARRIER_CELLULAR, CarrierTypes.Category.ROAMING_HOME, true, 3, 500, 500, 0)));
        StatsManager.getInstance(app).addRecords(null, records);

        // Code 9 takes a start time, a length and a network mask; the results show 2 as Wi-Fi and
        // 1 as mobile, so 1 | 2 sums 1000 + 500 = 1500 and 0 gives 0.
        Parcel reply = call(9, start, 24 * 3600 * 1000L, 2);
        assertEquals(1, reply.readInt());
        DataStats wifi = DataStats.CREATOR.createFromParcel(reply);
        assertEquals(1000, wifi.rxBytes);
        assertEquals(2000, wifi.txSurplus);

        reply = call(9, start, 24 * 3600 * 1000L, 1 | 2);
        reply.readInt();
        assertEquals(1500, DataStats.CREATOR.createFromParcel(reply).rxBytes);

        // A data listener gets the stats pushed at once.
        final List<DataStats> pushed = new ArrayList<>();
        DataUpdateListener.DataUpdateListenerStub listener = new DataUpdateListener.DataUpdateListenerStub() {
            @Override public void onDataUpdated(DataStats stats) { pushed.add(stats); }
            @Override public IBinder asBinder() { return this; }
        };
        // Code 16 registers a data listener for mask 1 and pushes the mobile stats, rx 500, before
        // returning 1.
        assertEquals(1, call(16, start, 24 * 3600 * 1000L, 1, listener).readInt());
        assertEquals(1, pushed.size());
        assertEquals(500, pushed.get(0).rxBytes);

        // No network asked for: nothing to report.
        reply = call(9, start, 24 * 3600 * 1000L, 0);
        reply.readInt();
        assertEquals(0, DataStats.CREATOR.createFromParcel(reply).rxBytes);
    }

    @Test
    public void connectAfterTheUserSwitchedSavingsOffStartsTheVpnOnly() throws Exception {
        // Resets the VPN and saver singletons, grants VPN consent and marks the first run as done,
        // so a connect request needs no screen.
        Singletons.reset(VpnStateManager.class, DataSaverState.class);
        ShadowVpnService.setPrepareResult(null);
        BoostSettings.getInstance(app).setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        DataSaverState.getInstance(app);
        // The user switched savings off in the app; then another app asks to connect.
        VpnSettings.setDisconnectedByUser(app, true);
        shadowOf(Looper.getMainLooper()).idle();
        call(6);
        shadowOf(Looper.getMainLooper()).idle();

        int started = 0;
        // Counts only the started services whose component is the VPN service class; exactly one
        // is expected, and no activity.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent() != null
                    && VpnStateManagerUtils.getVpnServiceClass().getName().equals(intent.getComponent().getClassName()))
                started++;
        }
        assertEquals(1, started);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
