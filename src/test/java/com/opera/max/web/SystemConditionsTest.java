/*
 * Checks each system-condition monitor (tethering, another app's VPN, IPv6, roaming and blocked
 * mobile data) against state the test puts into Robolectric's shadows and broadcasts. Each test
 * registers a listener that counts or records callbacks, changes the shadowed state, sends the
 * broadcast the monitor reacts to and runs the main looper. It then asserts the monitor's state,
 * the number of callbacks and, for three of the conditions, which dialog activity was started.
 * setUp resets the singletons, so each monitor is rebuilt against this test's Application.
 */
package com.opera.max.web;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.opera.max.DeviceStateMonitor;
import com.opera.max.ui.v2.dialogs.DialogBgDataRestricted;
import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J18, detection side: each monitor finds its condition in the system state the test sets and
 * tells its listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemConditionsTest {
    private Application app;
    private ConnectivityManager cm;

    @Before
    public void setUp() throws Exception {
        // Reset so monitors created by earlier tests, with their cached state and listeners, are
        // not reused.
        Singletons.reset(ConnectivityMonitor.class, TetheringManager.class, ThirdPartyVpnManager.class, Ipv6Monitor.class,
                RoamingMonitor.class, VpnStateManager.class, NetworkBlockMonitor.class, DeviceStateMonitor.class);
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The dialogs show at most once in 15 minutes per process; each test starts afresh.
        for (Class<?> dialog : new Class<?>[] {DialogTetheringActivated.class, DialogThirdPartyVpnActivated.class}) {
            Field field = dialog.getDeclaredField("lastShownTime");
            field.setAccessible(true);
            // With the time at 0, the last showing lies far more than 15 minutes back, so the
            // first detection in a test opens its dialog.
            field.set(null, 0L);
        }
    }

    private void assertDialogOpened(Class<?> dialog) {
        // Takes the oldest started activity not yet consumed, so consecutive calls check dialogs
        // in the order they were opened.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(dialog.getName(), started.getComponent().getClassName());
    }

    /**
     * Runs only the tasks due now on the main looper; the clock is not advanced.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectivityChanged() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void tetheringFromSystemBroadcasts() {
        TetheringManager tethering = TetheringManager.getInstance(app);
        final int[] calls = {0};
        tethering.addListener(new TetheringManager.TetheringListener() {
            @Override
            public void onTetheringChanged() {
                calls[0]++;
            }
        });
        assertFalse(tethering.isTethering());

        Intent usb = new Intent(TetheringManager.ACTION_TETHER_STATE_CHANGED);
        // One active tether interface in the extra is enough for tethering to count as on; the
        // broadcast is sticky, like the system's.
        usb.putStringArrayListExtra(TetheringManager.EXTRA_ACTIVE_TETHER, new ArrayList<>(Arrays.asList("rndis0")));
        app.sendStickyBroadcast(usb);
        idle();
        assertTrue(tethering.isTethering());
        // USB tethering alone leaves isTetheringEnabled false; that flag follows the hotspot state
        // sent next.
        assertFalse(tethering.isTetheringEnabled());
        assertEquals(1, calls[0]);
        // Active tethering is reported as blocking the VPN.
        assertTrue(tethering.isBlockingVpn());
        assertDialogOpened(DialogTetheringActivated.class);

        Intent hotspot = new Intent(TetheringManager.ACTION_WIFI_AP_STATE_CHANGED);
        hotspot.putExtra(TetheringManager.EXTRA_WIFI_AP_STATE, TetheringManager.WIFI_AP_STATE_ENABLED);
        app.sendStickyBroadcast(hotspot);
        idle();
        assertTrue(tethering.isTetheringEnabled());
        // The hotspot can't be switched off by an app on this system: the dialogs go to settings.
        assertFalse(tethering.canDisableTethering());
        // The hotspot change is a second state change, giving a second callback.
        assertEquals(2, calls[0]);

        // The USB list is emptied and the hotspot extra changed from the enabled value before a
        // single idle; after both broadcasts, tethering must be off.
        usb.putStringArrayListExtra(TetheringManager.EXTRA_ACTIVE_TETHER, new ArrayList<String>());
        app.sendStickyBroadcast(usb);
        hotspot.putExtra(TetheringManager.EXTRA_WIFI_AP_STATE, 11);
        app.sendStickyBroadcast(hotspot);
        idle();
        assertFalse(tethering.isTethering());
    }

    @Test
    public void otherAppsVpnIsDetected() {
        ThirdPartyVpnManager vpnManager = ThirdPartyVpnManager.getInstance();
        final int[] calls = {0};
        vpnManager.addListener(new ThirdPartyVpnManager.ThirdPartyVpnListener() {
            @Override
            public void onStateChanged() {
                calls[0]++;
            }
        });
        assertFalse(vpnManager.isActive());

        // The network must be both of TYPE_VPN and connected, and carry the VPN transport in its
        // capabilities, for the manager to see a VPN.
        Network vpn = ShadowNetwork.newInstance(77);
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(vpn, capabilities);
        connectivityChanged();
        assertTrue(vpnManager.isActive());
        assertEquals(1, calls[0]);
        assertDialogOpened(DialogThirdPartyVpnActivated.class);

        // While the app's own VPN is the one connected, no other VPN holds the device.
        VpnStateManager.getInstance(app).getServiceConnection().onConnected();
        // onConnected on the service connection marks the app's own VPN as connected; once idled,
        // the manager reports inactive and notifies a second time.
        idle();
        assertFalse(vpnManager.isActive());
        assertEquals(2, calls[0]);
    }

    @Test
    public void ipv6OnActiveNetworkWarnsUntilKept() {
        Ipv6Monitor monitor = Ipv6Monitor.getInstance(app);
        final boolean[] pending = {false};
        monitor.addListener(new Ipv6Monitor.Ipv6Listener() {
            @Override
            public void onIpv6Changed(boolean warningPending) {
                pending[0] = warningPending;
            }
        });
        assertFalse(monitor.isIpv6Enabled());

        LinkProperties local = new LinkProperties();
        // A link-local address in fe80::/10 on the active network.
        local.addLinkAddress(new LinkAddress("fe80::1/64"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), local);
        connectivityChanged();
        // A link-local address alone is no IPv6 connectivity.
        assertFalse(monitor.isIpv6Enabled());

        LinkProperties global = new LinkProperties();
        // An address outside the link-local range; this is what makes the monitor report IPv6
        // enabled.
        global.addLinkAddress(new LinkAddress("2001:db8::5/64"));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), global);
        connectivityChanged();
        assertTrue(monitor.isIpv6Enabled());
        // A newly detected IPv6 network leaves a warning pending, and the listener receives true.
        assertTrue(monitor.hasPendingWarning());
        assertTrue(pending[0]);

        // Choosing to keep IPv6 on clears the pending warning, and the listener is told false.
        monitor.setKeepIpv6On(true);
        idle();
        assertFalse(monitor.hasPendingWarning());
        assertFalse(pending[0]);
    }

    @Test
    public void roamingFromTelephony() {
        RoamingMonitor monitor = RoamingMonitor.getInstance(app);
        final int[] calls = {0};
        monitor.addListener(new RoamingMonitor.RoamingListener() {
            @Override
            public void onRoamingChanged() {
                calls[0]++;
            }
        });
        assertFalse(monitor.isRoaming());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming is read from telephony when the service-state broadcast arrives, not polled.
        shadowOf(telephony).setIsNetworkRoaming(true);
        app.sendBroadcast(new Intent("android.intent.action.SERVICE_STATE"));
        idle();
        assertTrue(monitor.isRoaming());
        assertEquals(RoamingMonitor.RoamingState.ROAMING_YES, monitor.getRoamingState());
        // Category.from maps the ROAMING_YES state to the ROAMING_ABROAD carrier category.
        assertEquals(CarrierTypes.Category.ROAMING_ABROAD, CarrierTypes.Category.from(monitor.getRoamingState()));
        assertEquals(1, calls[0]);

        // A broadcast without a change tells nobody.
        connectivityChanged();
        assertEquals(1, calls[0]);
    }

    @Test
    public void blockedMobileNetworkIsBackgroundDataRestriction() {
        NetworkBlockMonitor monitor = NetworkBlockMonitor.getInstance(app);
        final int[] calls = {0};
        monitor.addListener(new NetworkBlockMonitor.BlockStateListener() {
            @Override
            public void onStateChanged() {
                calls[0]++;
            }
        });
        assertFalse(monitor.isBlocked());

        // Active mobile network info in the BLOCKED detailed state and DISCONNECTED; the asserts
        // show the monitor reads this as blocked background data.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.BLOCKED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        connectivityChanged();
        assertTrue(monitor.isBlocked());
        // The same blocked state is also reported as roaming-blocked.
        assertTrue(monitor.isRoamingBlocked());
        assertEquals(1, calls[0]);
        assertDialogOpened(DialogBgDataRestricted.class);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        connectivityChanged();
        assertFalse(monitor.isBlocked());
        // Going back to a connected mobile network clears the block and gives a second callback.
        assertEquals(2, calls[0]);
    }
}
