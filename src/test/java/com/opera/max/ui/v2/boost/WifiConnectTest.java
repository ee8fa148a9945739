/*
 * Robolectric tests for the Wi-Fi connect screen and the Wi-Fi protect area. Scan results and
 * network state are fed to the WifiManager and ConnectivityManager shadows. The screen is then
 * driven by system broadcasts, and after each step the main looper is idled. The tests then check
 * the list rows, the connect and password dialogs (found by fragment tag), the permission
 * requests, the saved network configurations, and the protect dial and button. WifiHelper and
 * Meters are rebuilt before every test. The protect test also rebuilds the VPN and saver state.
 */
package com.opera.max.ui.v2.boost;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.boost.components.WifiListView;
import com.opera.max.boost.Meters;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.util.Singletons;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.WifiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J9: the Wi-Fi connect screen lists the networks the system scanned and connects to the one
 * tapped, asking a password for a secured one; the protect area shows the ProtectMeter level that
 * the network's security and the VPN state give.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

    @Before
    public void freshHelper() throws Exception {
        // Rebuilt so neither the Wi-Fi helper nor the protect meter keeps state from an earlier
        // test.
        Singletons.reset(WifiHelper.class, Meters.class);
    }

    /**
     * Builds a scan entry with a fixed signal level of -55. The BSSID ends in the SSID's length
     * plus 10: "CafeOpen" (8 characters) gets 18 and "HomeSecure" (10 characters) gets 20, so the
     * two networks have different BSSIDs.
     */
    private static ScanResult scan(String ssid, String capabilities, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:00:00:00:00:" + (ssid.length() + 10);
        result.capabilities = capabilities;
        result.level = -55;
        result.frequency = frequency;
        return result;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the list child whose name text equals ssid, or returns null if none does. Calling
     * performClick on the result then fails on null.
     */
    private static View row(WifiListView list, String ssid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.v2_wifi_name);
            if (ssid.equals(name.getText().toString()))
                return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The tag doubles as the assertion message, so a missing dialog fails with the tag's name.
     */
    private static AlertDialog dialog(WifiConnectActivity activity, String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, fragment);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void listsScannedNetworksAndConnectsToTheTappedOne() {
        Application app = RuntimeEnvironment.getApplication();
        // Location is granted up front; without it, the screen asks for the permission instead of
        // scanning.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // "[ESS]" marks an open network. The WPA2-PSK capability string marks the secured one,
        // which makes the screen ask for a password.
        shadowOf(wifi).setScanResults(Arrays.asList(
                scan("CafeOpen", "[ESS]", 2412),
                scan("HomeSecure", "[WPA2-PSK-CCMP][ESS]", 5180)));

        WifiConnectActivity activity = Robolectric.buildActivity(WifiConnectActivity.class).setup().get();
        // The system reports the scan it was asked for.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle();

        WifiListView list = (WifiListView) activity.findViewById(R.id.v2_wifi_connect_networks_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // One row for each scan result.
        assertEquals(2, list.getChildCount());

        // A secured network: connect, then the password is asked for.
        row(list, "HomeSecure").performClick();
        idle();
        // Confirming in the connect dialog leads to the password dialog, because this network is
        // secured.
        dialog(activity, "WifiConnectDialog").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog password = dialog(activity, "WifiPasswordDialog");
        ((EditText) password.findViewById(R.id.v2_wifi_password)).setText("secret-pass");
        // Confirming the password saves the network configuration.
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The chosen network is saved with that password and the connect screen follows.
        List<WifiConfiguration> saved = wifi.getConfiguredNetworks();
        assertEquals(1, saved.size());
        // WifiConfiguration holds the SSID and the pre-shared key as quoted strings, so the
        // expected values include the double quotes.
        assertEquals("\"HomeSecure\"", saved.get(0).SSID);
        assertEquals("\"secret-pass\"", saved.get(0).preSharedKey);
        // The screen has moved to its connecting view, and the password dialog is gone.
        assertNotNull(activity.findViewById(R.id.v2_wifi_connecting_text));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WifiPasswordDialog"));
    }

    @Test
    public void wifiSwitchedOnForTheScanAsksForLocationFirst() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off and no location permission is granted, so the screen has to switch
        // Wi-Fi on and then ask.
        wifi.setWifiEnabled(false);
        WifiConnectActivity activity = Robolectric.buildActivity(WifiConnectActivity.class).setup().get();

        // The screen switched Wi-Fi on; the scan waits for the location permission it needs.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // The first permission in the last request must be fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void screenLeftWhileWifiIsSwitchedOnAsksForNothingLater() {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ActivityController<WifiConnectActivity> controller = Robolectric.buildActivity(WifiConnectActivity.class).setup();
        // The screen is destroyed before Wi-Fi reports it is on, so a state change arriving later
        // finds no live screen.
        controller.pause().stop().destroy();

        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        idle();
        // A null result means the destroyed screen started no permission request when the
        // broadcast arrived.
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void protectAreaShowsLevelOfNetworkSecurityAndProtection() throws Exception {
        Singletons.reset(VpnStateManager.class, DataSaverState.class);
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The current network is saved with WPA_PSK key management and status CURRENT, which is
        // what makes it count as secured.
        WifiConfiguration current = new WifiConfiguration();
        current.SSID = "\"HomeSecure\"";
        current.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        current.status = WifiConfiguration.Status.CURRENT;
        wifi.addNetwork(current);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is reported as connected Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The meter is started before the connectivity broadcast, so it takes in the network
        // change that the broadcast announces.
        Meters.getInstance().getWifiProtectMeter().start();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ProtectWifiBoostButtonArea area = new ProtectWifiBoostButtonArea(activity);
        activity.setContentView(area);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        BoostDialView dial = (BoostDialView) area.findViewById(R.id.v2_boost_gauge);
        ElasticImageButton button = (ElasticImageButton) area.findViewById(R.id.v2_boost_button);
        // A secured network unprotected: half way.
        assertEquals(50, dial.getProgress());
        assertEquals(app.getString(R.string.v2_protect_wifi), button.getTitle().toString());

        // Protection rides on savings' VPN: past the introduction, with consent given and the VPN
        // up, the protect tap protects the network and the result screen follows.
        VpnSettings.getSettingsStore().setBooleanSetting(BoostSettings.BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
        ShadowVpnService.setPrepareResult(null);
        VpnStateManager.getInstance(app).getServiceConnection().onConnected();
        idle();
        button.performClick();
        // Three seconds in 100 ms steps, long enough for the protect animation to run before the
        // meter state is read.
        for (int t = 0; t < 3000; t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // After the tap, the meter itself records the network as protected.
        assertEquals(ProtectMeter.ProtectState.PROTECTED, Meters.getInstance().getWifiProtectMeter().getState());
        assertEquals(ResultActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Back from the result screen, the area shows the network protected.
        area.onVisibilityEvent(VisibilityAware.VisibilityState.HIDE);
        area.onVisibilityEvent(VisibilityAware.VisibilityState.SHOW);
        // A protected network puts the dial at full, compared with half way while unprotected.
        assertEquals(100, dial.getProgress());
        assertEquals(app.getString(R.string.v2_protected), button.getTitle().toString());
    }
}
