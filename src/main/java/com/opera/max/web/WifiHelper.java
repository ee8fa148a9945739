/*
 * Follows the system's Wi-Fi through one receiver, registered in the constructor, for scan
 * results, Wi-Fi state and network state, and turns those broadcasts into Listener calls. Scan
 * results are grouped by SSID into Network objects, and each is joined with its saved
 * WifiConfiguration. That list is rebuilt on each scan result and after each saved-network change.
 * The connect methods enable a network and remember its SSID as pending, with a 30-second timeout
 * on the main-looper handler. The next CONNECTED network state, or the timeout, then reports one
 * ConnectResult. The receiver runs on the main thread, and so does the timeout.
 */
package com.opera.max.web;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi side of the protect screens: the system's Wi-Fi state, scan results grouped by
 * network name, saved networks, and connecting to a chosen network. Listeners are called on the
 * main thread.
 */
@SuppressWarnings("deprecation")
public class WifiHelper {

    public enum NetworkType {
        Public,
        Saved,
        Protected
    }

    public enum ConnectResult {
        Connected,
        ConnectedUnexpectedNetwork,
        Failed
    }

    public interface Listener {
        void onWifiStateChanging();

        void onWifiStateChanged(boolean userRequested);

        void onScanStarted();

        void onScanFinished();

        void onNetworksChanged();

        void onConnectionStateChanged();

        void onConnectResult(ConnectResult status);

        void onConnected();

        void onDisconnected();

        void onSavedNetworksChanged();

        void onPermissionsResult(boolean userRequested);
    }

    /**
     * One network name with the access points the last scan found for it (strongest first) and
     * its saved configuration, if any.
     */
    public static class Network {
        /**
         * The SSID as scanned, without the double quotes used in WifiConfiguration.
         */
        public final String ssid;
        /**
         * Sorted strongest first by buildNetworks; the first entry alone decides isOpen, the
         * signal level and the band.
         */
        public final List<ScanResult> scanResults = new ArrayList<>();
        /**
         * Null when no saved configuration has this SSID.
         */
        public WifiConfiguration configuration;

        Network(String ssid) {
            this.ssid = ssid;
        }

        public boolean isConfigured() {
            return configuration != null;
        }

        public boolean isSaved() {
            return isConfigured();
        }

        public boolean isOpen() {
            // A network with no scan results counts as open.
            return scanResults.isEmpty() || isOpen(scanResults.get(0).capabilities);
        }

        public NetworkType getType() {
            // A saved network reports Saved whether it is open or protected.
            if (isSaved())
                return NetworkType.Saved;
            return isOpen() ? NetworkType.Public : NetworkType.Protected;
        }

        /**
         * 0 (weakest) to 4 (strongest).
         */
        public int getSignalLevel() {
            // Five levels give 0 to 4; with no scan results the level is 0.
            return scanResults.isEmpty() ? 0 : WifiManager.calculateSignalLevel(scanResults.get(0).level, 5);
        }

        public boolean is24GHz() {
            // Frequencies are in MHz with exclusive bounds, so 2437 is 2.4 GHz, and 5180 falls in
            // the 5 GHz range below.
            return !scanResults.isEmpty() && scanResults.get(0).frequency > 2400 && scanResults.get(0).frequency < 2500;
        }

        public boolean is5GHz() {
            return !scanResults.isEmpty() && scanResults.get(0).frequency > 4900 && scanResults.get(0).frequency < 5900;
        }

        /**
         * Matches substrings of the scan capabilities: "[WPA2-PSK-CCMP][ESS]" contains PSK and is
         * protected, while "[ESS]" or null is open.
         */
        static boolean isOpen(String capabilities) {
            return capabilities == null || !(capabilities.contains("WEP") || capabilities.contains("PSK") || capabilities.contains("EAP")
                    || capabilities.contains("SAE"));
        }
    }

    /**
     * Request code matched in onRequestPermissionsResult, so results for other requests are
     * ignored.
     */
    private static final int PERMISSIONS_REQUEST = 0x3f1;
    /**
     * Milliseconds before a pending connect is reported as Failed.
     */
    private static final long CONNECT_TIMEOUT = 30000;
    /**
     * The only permission that hasPermissions checks and requestPermissions asks for.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    private static WifiHelper instance;

    private final Context context;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so callbacks may add or remove listeners while a notification loop runs.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced as a whole on each rebuild; getNetworks hands out a new list holding the same
     * Network objects.
     */
    private List<Network> networks = new ArrayList<>();
    /**
     * Null until the first network-state broadcast; getConnectionState covers that gap.
     */
    private NetworkInfo.DetailedState connectionState;
    /**
     * SSID of the connect in flight, cleared on CONNECTED or by the timeout; non-null also makes
     * isConnecting true.
     */
    private String pendingSsid;
    /**
     * Set by setEnabled so that the next ENABLED or DISABLED broadcast reports userRequested true,
     * then cleared.
     */
    private boolean enableRequested;
    private boolean permissionsRequested;

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Still pending means no CONNECTED state arrived within the timeout.
            if (pendingSsid != null) {
                pendingSsid = null;
                for (Listener listener : listeners)
                    listener.onConnectResult(ConnectResult.Failed);
            }
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                onScanResults();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                onWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                onNetworkState((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
            }
        }
    };

    public static synchronized WifiHelper getInstance(Context context) {
        if (instance == null)
            instance = new WifiHelper(context);
        return instance;
    }

    /**
     * Registered on the application context for the helper's lifetime; networks starts from the
     * system's last scan results.
     */
    private WifiHelper(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        this.context.registerReceiver(receiver, filter);
        this.networks = buildNetworks();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Asks the system to switch Wi-Fi on or off; false when it refuses.
     */
    public boolean setEnabled(boolean enabled) {
        enableRequested = true;
        boolean result = wifiManager.setWifiEnabled(enabled);
        // Cleared when the system refuses, so a later state change is not taken as requested.
        if (!result)
            enableRequested = false;
        return result;
    }

    public boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    public void requestPermissions(Activity activity) {
        permissionsRequested = true;
        ActivityCompat.requestPermissions(activity, PERMISSIONS, PERMISSIONS_REQUEST);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a result for a request started by requestPermissions is passed on, and only once.
        if (requestCode != PERMISSIONS_REQUEST || !permissionsRequested)
            return;
        permissionsRequested = false;
        // An empty result array, as when the dialog is dismissed, means not granted; every entry
        // must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        for (Listener listener : listeners)
            listener.onPermissionsResult(granted);
    }

    public boolean startScan() {
        // onScanStarted fires only when the system accepts; the results arrive later by broadcast.
        boolean started = wifiManager.startScan();
        if (started) {
            for (Listener listener : listeners)
                listener.onScanStarted();
        }
        return started;
    }

    public List<Network> getNetworks() {
        return new ArrayList<>(networks);
    }

    public boolean isConnected() {
        return getConnectionState() == NetworkInfo.DetailedState.CONNECTED;
    }

    public boolean isConnecting() {
        NetworkInfo.DetailedState state = getConnectionState();
        // A pending connect counts as connecting before the system reports any state.
        return pendingSsid != null || state == NetworkInfo.DetailedState.CONNECTING
                || state == NetworkInfo.DetailedState.AUTHENTICATING || state == NetworkInfo.DetailedState.OBTAINING_IPADDR;
    }

    /**
     * Connects to a saved network.
     */
    public boolean connect(String ssid) {
        WifiConfiguration configuration = findConfiguration(ssid);
        // False when the SSID is not saved or the system refuses to enable it.
        return configuration != null && enable(ssid, configuration.networkId);
    }

    /**
     * Saves a network from its scan capabilities and password (null for an open one) and
     * connects to it.
     */
    public boolean connect(String ssid, String capabilities, String password) {
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration wants the SSID and keys in double quotes: Home becomes "Home".
        configuration.SSID = quote(ssid);
        // Checked first, so null capabilities take the open path and never reach contains below.
        if (Network.isOpen(capabilities)) {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities.contains("WEP")) {
            // WEP: the key goes into slot 0, and both open and shared authentication are allowed.
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            configuration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            configuration.wepKeys[0] = quote(password);
            configuration.wepTxKeyIndex = 0;
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            configuration.preSharedKey = quote(password);
        }
        int networkId = wifiManager.addNetwork(configuration);
        // addNetwork returns -1 when the system rejects the configuration.
        if (networkId == -1)
            return false;
        // Rebuilt first so the network already shows as Saved while connecting.
        notifySavedNetworksChanged();
        return enable(ssid, networkId);
    }

    public boolean forgetNetwork(String ssid) {
        WifiConfiguration configuration = findConfiguration(ssid);
        // False when the SSID is not saved or the system refuses to remove it.
        if (configuration == null || !wifiManager.removeNetwork(configuration.networkId))
            return false;
        notifySavedNetworksChanged();
        return true;
    }

    private boolean enable(String ssid, int networkId) {
        // Passing true asks the system to disable the other networks for this attempt.
        if (!wifiManager.enableNetwork(networkId, true))
            return false;
        wifiManager.reconnect();
        pendingSsid = ssid;
        // A second connect replaces the first one's pending SSID and restarts the 30-second timer.
        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        return true;
    }

    private NetworkInfo.DetailedState getConnectionState() {
        // Before any broadcast, a WifiInfo with a network id other than -1 counts as connected;
        // otherwise null is returned.
        if (connectionState == null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getNetworkId() != -1)
                return NetworkInfo.DetailedState.CONNECTED;
        }
        return connectionState;
    }

    private WifiConfiguration findConfiguration(String ssid) {
        List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
        if (configurations != null) {
            for (WifiConfiguration configuration : configurations) {
                // Saved SSIDs are quoted, so the scanned name is quoted to compare; the first
                // match wins.
                if (quote(ssid).equals(configuration.SSID))
                    return configuration;
            }
        }
        return null;
    }

    private List<Network> buildNetworks() {
        Map<String, Network> byName = new LinkedHashMap<>();
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                // Results with a null or empty SSID are left out.
                if (result.SSID == null || result.SSID.isEmpty())
                    continue;
                // One Network and one saved-configuration lookup per SSID, however many access
                // points share it.
                Network network = byName.get(result.SSID);
                if (network == null) {
                    network = new Network(result.SSID);
                    network.configuration = findConfiguration(result.SSID);
                    byName.put(result.SSID, network);
                }
                network.scanResults.add(result);
            }
        }
        Comparator<ScanResult> bySignal = new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                // Levels are compared high to low, so -40 comes before -70.
                return b.level - a.level;
            }
        };
        List<Network> result = new ArrayList<>(byName.values());
        for (Network network : result)
            Collections.sort(network.scanResults, bySignal);
        Collections.sort(result, new Comparator<Network>() {
            @Override
            public int compare(Network a, Network b) {
                // Every Network holds at least one result, since one is created only to add a
                // result, so get(0) exists.
                return b.scanResults.get(0).level - a.scanResults.get(0).level;
            }
        });
        return result;
    }

    private void onScanResults() {
        // Scan finished is reported before networks changed, and both only after the list has been
        // replaced.
        networks = buildNetworks();
        for (Listener listener : listeners)
            listener.onScanFinished();
        for (Listener listener : listeners)
            listener.onNetworksChanged();
    }

    private void onWifiState(int state) {
        // Transitional states report onWifiStateChanging; WIFI_STATE_UNKNOWN is ignored.
        if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_DISABLING) {
            for (Listener listener : listeners)
                listener.onWifiStateChanging();
        } else if (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_DISABLED) {
            // The flag is consumed, so only the first final state after setEnabled is marked as
            // requested.
            boolean userRequested = enableRequested;
            enableRequested = false;
            for (Listener listener : listeners)
                listener.onWifiStateChanged(userRequested);
        }
    }

    private void onNetworkState(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return;
        // onConnectionStateChanged fires on every broadcast; the connect, connected and
        // disconnected handling runs only when the state changes.
        NetworkInfo.DetailedState oldState = connectionState;
        connectionState = networkInfo.getDetailedState();
        for (Listener listener : listeners)
            listener.onConnectionStateChanged();
        if (connectionState == oldState)
            return;
        if (connectionState == NetworkInfo.DetailedState.CONNECTED) {
            if (pendingSsid != null) {
                WifiInfo info = wifiManager.getConnectionInfo();
                String connected = info != null ? info.getSSID() : null;
                // getSSID may come back quoted or bare, so both forms match: pending Home matches
                // "Home" or Home, and any other network gives ConnectedUnexpectedNetwork.
                ConnectResult result = quote(pendingSsid).equals(connected) || pendingSsid.equals(connected)
                        ? ConnectResult.Connected : ConnectResult.ConnectedUnexpectedNetwork;
                pendingSsid = null;
                // The timer is cancelled so Failed is not sent after this result.
                handler.removeCallbacks(connectTimeout);
                for (Listener listener : listeners)
                    listener.onConnectResult(result);
            }
            for (Listener listener : listeners)
                listener.onConnected();
        } else if (connectionState == NetworkInfo.DetailedState.DISCONNECTED) {
            for (Listener listener : listeners)
                listener.onDisconnected();
        }
    }

    private void notifySavedNetworksChanged() {
        // Rebuilt because each Network takes its configuration from the saved list.
        networks = buildNetworks();
        for (Listener listener : listeners)
            listener.onSavedNetworksChanged();
    }

    /**
     * Only wraps the text in double quotes; quotes already inside it are left as they are.
     */
    private static String quote(String text) {
        return "\"" + text + "\"";
    }
}
