/*
 * Drives WifiHelper through Robolectric's WifiManager shadow in a single flow: scan, list
 * networks, connect to a protected network with a password, receive the system's connected
 * broadcast, then forget the network. A recording listener stores scan, connect and saved-network
 * events in order in events, and connect results in results, and the test checks both after each
 * step. Broadcasts reach WifiHelper only once the main looper is idled, so each broadcast is
 * followed by idle before the asserts.
 */
package com.opera.max.web;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.opera.max.util.Singletons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9, data side: the Wi-Fi networks listed from the system's scan results and a chosen network
 * connected.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiHelperTest {
    private Application app;
    private WifiManager wifiManager;
    /**
     * JUnit creates a new test-class instance for each test, so both lists start empty in every
     * test.
     */
    private final List<String> events = new ArrayList<>();
    private final List<WifiHelper.ConnectResult> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset(WifiHelper.class);
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult scan(String ssid, String capabilities, int level, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The BSSID ends in the level in hex, so access points within one test get distinct BSSIDs
        // as long as their levels differ.
        result.BSSID = "00:11:22:33:44:" + Integer.toHexString(Math.abs(level));
        result.capabilities = capabilities;
        result.level = level;
        result.frequency = frequency;
        return result;
    }

    private WifiHelper.Listener recorder() {
        return new WifiHelper.Listener() {
            // Only the callbacks the test checks record anything; the others are left empty.
            @Override public void onWifiStateChanging() {}
            @Override public void onWifiStateChanged(boolean userRequested) {}
            @Override public void onScanStarted() { events.add("started"); }
            @Override public void onScanFinished() { events.add("finished"); }
            @Override public void onNetworksChanged() {}
            @Override public void onConnectionStateChanged() {}
            @Override public void onConnectResult(WifiHelper.ConnectResult status) { results.add(status); }
            @Override public void onConnected() { events.add("connected"); }
            @Override public void onDisconnected() {}
            @Override public void onSavedNetworksChanged() { events.add("saved"); }
            @Override public void onPermissionsResult(boolean userRequested) {}
        };
    }

    @Test
    public void scanListsNetworksAndConnectsChosenOne() {
        // Wi-Fi is switched on and fine location granted, and the test expects hasPermissions to
        // be true after that.
        wifiManager.setWifiEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        WifiHelper wifi = WifiHelper.getInstance(app);
        wifi.addListener(recorder());
        assertTrue(wifi.hasPermissions());

        assertTrue(wifi.startScan());
        // Results are set after startScan; the SCAN_RESULTS_AVAILABLE broadcast that follows, once
        // idled, is what produces "finished" after "started".
        shadowOf(wifiManager).setScanResults(Arrays.asList(
                scan("Cafe", "[ESS]", -70, 2437),
                scan("Home", "[WPA2-PSK-CCMP][ESS]", -40, 5180),
                scan("Cafe", "[ESS]", -50, 2412)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("started", "finished"), events);

        // One row per network name, strongest first; each access point list strongest first.
        List<WifiHelper.Network> networks = wifi.getNetworks();
        assertEquals(2, networks.size());
        // Home at -40 is stronger than Cafe's best of -50, so Home sorts first.
        WifiHelper.Network home = networks.get(0);
        WifiHelper.Network cafe = networks.get(1);
        assertEquals("Home", home.ssid);
        // Capabilities with WPA2-PSK are expected to give Protected and plain [ESS] to give
        // Public; 5180 MHz is a 5 GHz channel, while Cafe's 2412 and 2437 MHz are 2.4 GHz.
        assertEquals(WifiHelper.NetworkType.Protected, home.getType());
        assertTrue(home.is5GHz());
        assertEquals("Cafe", cafe.ssid);
        assertEquals(WifiHelper.NetworkType.Public, cafe.getType());
        assertEquals(2, cafe.scanResults.size());
        assertEquals(-50, cafe.scanResults.get(0).level);
        assertTrue(cafe.is24GHz());

        // Connecting saves the network with its password and enables it.
        assertTrue(wifi.connect(home.ssid, home.scanResults.get(0).capabilities, "secret"));
        assertTrue(events.contains("saved"));
        List<WifiConfiguration> saved = wifiManager.getConfiguredNetworks();
        assertEquals(1, saved.size());
        // WifiConfiguration keeps the SSID and the pre-shared key wrapped in double quotes.
        assertEquals("\"Home\"", saved.get(0).SSID);
        assertEquals("\"secret\"", saved.get(0).preSharedKey);
        assertTrue(wifi.isConnecting());
        // Once a configuration exists for Home, its type is expected to change from Protected to
        // Saved.
        assertEquals(WifiHelper.NetworkType.Saved, wifi.getNetworks().get(0).getType());

        // The system reports the connection to the chosen network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        // The network id ties the reported connection to the configuration that connect saved.
        shadowOf(info).setNetworkId(saved.get(0).networkId);
        shadowOf(wifiManager).setConnectionInfo(info);
        Intent state = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Type 1 is ConnectivityManager.TYPE_WIFI, reported as connected and available.
        state.putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                1, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(state);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one Connected result is expected for the single connect call.
        assertEquals(Arrays.asList(WifiHelper.ConnectResult.Connected), results);
        assertTrue(events.contains("connected"));
        assertTrue(wifi.isConnected());
        assertFalse(wifi.isConnecting());

        // Forgetting by network name is expected to remove the saved configuration.
        assertTrue(wifi.forgetNetwork("Home"));
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());
    }
}
