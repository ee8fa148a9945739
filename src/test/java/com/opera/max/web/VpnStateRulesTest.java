/*
 * Exercises the VPN state objects under Robolectric. These are DataSaverState and VpnStateManager
 * as the service connects and the user switches savings off, the consent step before a connect,
 * VpnState turning a VPN-on flag and two direct-mode flags into per-network activity, and the
 * traffic policy CarrierTypes.Monitor derives from the active network and VPN state. Tests change
 * state through service callbacks, settings and system broadcasts, then idle the main looper so
 * posted notifications arrive before the asserts. Started and stopped service intents, read from
 * the shadow application, tell whether the VPN service was launched or stopped.
 */
package com.opera.max.web;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.net.VpnService;
import android.os.Looper;

import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J2, state side: what DataSaverState and VpnStateManager report as the VPN connects and
 * disconnects, and the rules of the per-network VPN state.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnStateRulesTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Clears the cached singletons of the four classes these tests use before any of them is
        // fetched.
        Singletons.reset(VpnStateManager.class, DataSaverState.class, ConnectivityMonitor.class, RoamingMonitor.class);
        app = RuntimeEnvironment.getApplication();
        // VpnService.prepare returns null when consent has already been given, so each test starts
        // with no consent step unless it sets an intent itself.
        ShadowVpnService.setPrepareResult(null);
    }

    private void idle() {
        // Runs the tasks queued on the main looper, where listener calls and broadcast receivers
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the VPN service was among the services started (stopped) since the last call. */
    private boolean vpnServiceIn(boolean started) {
        boolean found = false;
        // The loop drains the whole queue even after a match, so the next call sees only intents
        // queued after this one; an intent without a component never counts.
        for (Intent intent; (intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService()) != null; )
            found |= intent.getComponent() != null
                    && VpnStateManagerUtils.getVpnServiceClass().getName().equals(intent.getComponent().getClassName());
        return found;
    }

    @Test
    public void dataSaverFollowsVpnConnection() {
        DataSaverState dataSaver = DataSaverState.getInstance(app);
        VpnStateManager vpn = VpnStateManager.getInstance(app);
        // Empties the stopped-service queue up front, so the later check sees only the stop caused
        // by the user switching savings off.
        vpnServiceIn(false);
        // One-element array so the anonymous listener can count its calls.
        final int[] calls = {0};
        dataSaver.addListener(new DataSaverState.VpnListener() {
            @Override
            public void onStateChanged() {
                calls[0]++;
            }
        });
        assertEquals(DataSaverState.FLAG_NOT_CONNECTED, dataSaver.getFlags());

        // Simulates the service binding reporting a connection; idle then lets the listener
        // receive exactly one call.
        vpn.getServiceConnection().onConnected();
        idle();
        assertTrue(vpn.isConnected());
        assertTrue(dataSaver.isEnabled());
        assertEquals(DataSaverState.VpnConnectionState.CONNECTED, dataSaver.getConnectionState());
        assertEquals(1, calls[0]);

        // The user switches savings off: the service is stopped and both report it.
        VpnSettings.setDisconnectedByUser(app, true);
        idle();
        assertEquals(VpnStateManager.State.DISCONNECTED, vpn.getState());
        assertTrue(vpnServiceIn(false));
        assertTrue(dataSaver.isDisconnected());
        // Both flags are expected together: disconnected by the user and not connected.
        assertEquals(DataSaverState.FLAG_DISCONNECTED_BY_USER | DataSaverState.FLAG_NOT_CONNECTED, dataSaver.getFlags());
        assertEquals(DataSaverState.VpnConnectionState.DISCONNECTED, dataSaver.getConnectionState());
    }

    @Test
    public void connectAsksForConsentOnlyWhenMissing() {
        final List<TimelineDataMode> prepared = new ArrayList<>();
        VpnStateManagerUtils.VpnPreparationCallback callback = new VpnStateManagerUtils.VpnPreparationCallback() {
            @Override
            public void prepare(TimelineDataMode pendingItem) {
                prepared.add(pendingItem);
            }

            @Override
            public boolean canPrepareVpn() {
                // Preparation is needed whenever the shadow's prepare result is non-null.
                return VpnStateManagerUtils.needsVpnPreparation(app);
            }
        };
        DataSaverState dataSaver = DataSaverState.getInstance(app);
        // Drains the started-service queue so the checks below see only starts caused by connect.
        vpnServiceIn(true);

        // A non-null prepare result means consent is missing, so connect is expected to pass the
        // pending mode to the callback and start no service.
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        dataSaver.connect(app, callback, TimelineDataMode.Mobile);
        assertEquals(1, prepared.size());
        assertFalse(vpnServiceIn(true));

        ShadowVpnService.setPrepareResult(null);
        // With consent present, connect is expected to switch mobile savings back on, set the
        // state to CONNECTING and start the VPN service, with no second call to prepare.
        VpnSettings.setMobileSavingsOn(false);
        dataSaver.connect(app, callback, TimelineDataMode.Mobile);
        assertEquals(1, prepared.size());
        assertTrue(VpnSettings.isMobileSavingsOn());
        assertEquals(VpnStateManager.State.CONNECTING, VpnStateManager.getInstance(app).getState());
        assertTrue(vpnServiceIn(true));
    }

    @Test
    public void perNetworkStateNotifiesOnlyWhenDerivedFlagFlips() {
        // Mutable flag read by the source, so the test can turn the VPN on later and push the
        // change with updateFrom.
        final boolean[] on = {false};
        VpnStateManager.VpnStateSource source = new VpnStateManager.VpnStateSource() {
            @Override
            public boolean isVpnOn() {
                return on[0];
            }
        };
        VpnStateManagerUtils.VpnState state = new VpnStateManagerUtils.VpnState(app, source);
        final List<String> seen = new ArrayList<>();
        state.addListener(new VpnStateManager.VpnStateListener() {
            @Override
            public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
                seen.add(vpnActiveOnMobile + "/" + vpnActiveOnWifi);
            }
        });

        // VPN off: direct mode changes flip nothing.
        state.setMobileDirectMode(true);
        state.setMobileDirectMode(false);
        // Wi-Fi direct mode stays on into the next phase, which is why Wi-Fi reads inactive once
        // the VPN is on.
        state.setWifiDirectMode(true);
        idle();
        assertTrue(seen.isEmpty());

        on[0] = true;
        // updateFrom reads isVpnOn again. The test expects each network to be active when the VPN
        // is on and that network is not in direct mode, which gives true on mobile, false on Wi-Fi
        // and a single "true/false" notification.
        state.updateFrom(source);
        idle();
        assertTrue(state.isVpnActiveOnMobile());
        assertFalse(state.isVpnActiveOnWifi());
        assertEquals(1, seen.size());
        assertEquals("true/false", seen.get(0));

        // Clearing Wi-Fi direct mode flips only the Wi-Fi flag, so the latest notification reads
        // "true/true".
        state.setWifiDirectMode(false);
        idle();
        assertEquals("true/true", seen.get(seen.size() - 1));
    }

    @Test
    public void trafficPolicyFollowsNetworkAndVpnState() {
        final List<CarrierTypes.TrafficPolicy> policies = new ArrayList<>();
        CarrierTypes.Monitor monitor = new CarrierTypes.Monitor(app, false, false, new CarrierTypes.Monitor.PolicyListener() {
            @Override
            public void onPolicyChanged(CarrierTypes.TrafficPolicy policy) {
                policies.add(policy);
            }
        });
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available TYPE_WIFI network; the connectivity broadcast after it makes the
        // monitor read the active network again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(CarrierTypes.CarrierType.CARRIER_WIFI, monitor.getCurrentPolicy().connectionType);
        assertEquals(CarrierTypes.Category.ROAMING_HOME, monitor.getCurrentPolicy().category);

        int seen = policies.size();
        // Arguments follow the listener's order, active on mobile then active on Wi-Fi; one new
        // policy is expected, with the primary flag set and the secondary flag clear.
        monitor.onVpnStateChanged(true, false);
        assertEquals(seen + 1, policies.size());
        assertTrue(monitor.getCurrentPolicy().primaryFlag());
        assertFalse(monitor.getCurrentPolicy().secondaryFlag());
        // The same state again makes no new policy.
        monitor.onVpnStateChanged(true, false);
        assertEquals(seen + 1, policies.size());

        // With no active network the connection type is expected to be CARRIER_OTHER.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(CarrierTypes.CarrierType.CARRIER_OTHER, monitor.getCurrentPolicy().connectionType);
        // Ends the monitor's listening once the test is done.
        monitor.stop();
    }
}
