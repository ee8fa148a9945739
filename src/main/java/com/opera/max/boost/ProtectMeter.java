/*
 * Tracks whether the active network is protected by the data saver's VPN, mapping connectivity to
 * one of four states and a level of 100, 50 or 0. start registers connectivity and VPN listeners
 * that run updateNetworkState. That method derives a network key and picks a state, then hands it
 * to setState. setState remembers the network when protection ends, reopens or closes a per-app
 * traffic query, arms or clears a delayed warning notification and posts state listeners. boost
 * turns protection on. Reconnecting within fifteen minutes to a network left while protected
 * restores protection if the data saver is on. Notification buttons reach the static
 * NotificationReceiver.
 */
package com.opera.max.boost;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;

import com.opera.max.BoostApplication;
import com.opera.max.DeviceStateMonitor;
import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.BitFlags;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class ProtectMeter extends BoostMeter {
    /**
     * setState maps PROTECTED to level 100, SECURE_UNPROTECTED to 50, and the other two to 0.
     */
    public enum ProtectState {
        OFFLINE,
        PUBLIC_UNPROTECTED,
        SECURE_UNPROTECTED,
        PROTECTED;

        public boolean isOffline() {
            return this == OFFLINE;
        }

        public boolean isOnline() {
            return this != OFFLINE;
        }

        public boolean isPublicUnprotected() {
            return this == PUBLIC_UNPROTECTED;
        }

        public boolean isSecureUnprotected() {
            return this == SECURE_UNPROTECTED;
        }

        public boolean isProtected() {
            return this == PROTECTED;
        }
    }

    public interface StateListener {
        void onStateChanged(ProtectMeter meter);
    }

    public interface ListListener {
        void onChanged(ProtectMeter meter);
    }

    private final ConnectivityMonitor connectivityMonitor;
    private final TaskRegistry stateListeners = new TaskRegistry();
    private final TaskRegistry listListeners = new TaskRegistry();
    private final DataSaverState systemStateMonitor;

    private boolean started;
    /**
     * Elapsed-realtime of the last state change; getStateDuration and the protected-apps query
     * span both count from it.
     */
    private long stateSince;
    private ProtectState state = ProtectState.OFFLINE;
    /**
     * "wifi" plus SSID, "mobile" or "net", as built by getNetworkKey; null while offline.
     */
    private String networkKey;
    /**
     * True when the current Wi-Fi configuration uses WPA, 802.1X or a WEP key; it chooses between
     * the two unprotected states.
     */
    private boolean secureNetwork;
    private WifiManager wifiManager;
    /**
     * Network and time at which protection last ended; updateNetworkState restores protection on
     * it within NETWORK_KEEP_DURATION.
     */
    private String previousNetworkKey;
    private long previousNetworkTime;

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            updateNetworkState();
        }
    };

    private final DataSaverState.VpnListener systemStateListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            updateNetworkState();
        }
    };

    /**
     * Armed when the state becomes PUBLIC_UNPROTECTED; while the device monitor reports active it
     * re-arms itself, so the notification only appears once the device is not active.
     */
    private final HandlerTask protectTimer = new HandlerTask() {
        @Override
        protected void execute() {
            if (DeviceStateMonitor.getInstance().isActive())
                protectTimer.postDelayed(NOTIFICATION_CANCEL_DELAY); // 5 seconds
            else
                showProtectNotification();
        }
    };

    private class ListListenerTask extends TargetedTask {
        public ListListenerTask(ListListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((ListListener)getTarget()).onChanged(ProtectMeter.this);
        }
    }

    private class StateListenerTask extends TargetedTask {
        public StateListenerTask(StateListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((StateListener)getTarget()).onStateChanged(ProtectMeter.this);
        }
    }

    /**
     * Shared by notify and cancel, so there is at most one such notification and
     * cancelNotification reaches it from any path.
     */
    private static final int NOTIFICATION_ID = 19;

    private static final long NETWORK_KEEP_DURATION = 15 * DateUtils.MINUTE_IN_MILLIS; // 15 minutes.

    private static final long NOTIFICATION_CANCEL_DELAY = 5 * DateUtils.SECOND_IN_MILLIS; // 5 seconds.

    public ProtectMeter(MeterId meterId, TimelineDataMode dataMode) {
        super(meterId, dataMode);

        Context context = BoostApplication.getContext();
        connectivityMonitor = ConnectivityMonitor.getInstance(context);
        systemStateMonitor = DataSaverState.getInstance(context);

        // Starting in OFFLINE, the duration counts from construction until the first state change.
        stateSince = SystemClock.elapsedRealtime();
    }

    /**
     * Registers listeners and evaluates the network once; repeated calls do nothing until
     * stop runs.
     */
    public void start() {
        if (!started) {
            started = true;

            connectivityMonitor.addListener(connectivityListener, Looper.getMainLooper());
            systemStateMonitor.addListener(systemStateListener);

            updateNetworkState();
        }
    }

    /**
     * Undoes start. Listeners are removed first so no callback can re-evaluate after
     * OFFLINE is forced. The remembered network that setState just recorded is then cleared, so a
     * later start never restores protection from it.
     */
    public void stop() {
        if (started) {
            started = false;

            systemStateMonitor.removeListener(systemStateListener);
            connectivityMonitor.removeListener(connectivityListener);

            setState(ProtectState.OFFLINE);
            networkKey = null;
            secureNetwork = false;

            previousNetworkKey = null;
            previousNetworkTime = 0L;
        }
    }

    private class UsageQueryListener extends WebUsageMonitors.MonitorHandler {
        public UsageQueryListener() {
            super(MainHandler.getInstance().getHandler());
        }

        @Override
        public void onUpdate(WebUsageMonitors.Monitor monitor) {
            // Ignores updates that arrive after stopProtectQuery has closed the query.
            if (usageQuery != null)
                refreshProtectedApps();
        }
    }

    /**
     * Replaced by each snapshot and cleared when the query stops; getProtectedApps returns a copy.
     */
    private List<WebUsageMonitors.UidUsage> protectedApps = new ArrayList<>();
    private WebUsageMonitors.AppTrafficMonitor usageQuery;
    private final UsageQueryListener usageQueryListener = new UsageQueryListener();

    /**
     * Re-evaluates the network and the protection state now.
     */
    public void update() {
        updateNetworkState();
    }

    public ProtectState getState() {
        return state;
    }

    public long getStateDuration() {
        return SystemClock.elapsedRealtime() - stateSince;
    }

    public List<WebUsageMonitors.UidUsage> getProtectedApps() {
        return new ArrayList<>(protectedApps);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(new StateListenerTask(listener));
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public void addListener(ListListener listener) {
        listListeners.add(new ListListenerTask(listener));
    }

    public void removeListener(ListListener listener) {
        listListeners.remove(listener);
    }

    public String getNetworkId() {
        // Strips the type prefix, so a Wi-Fi key yields its SSID and nothing remains for "mobile"
        // or "net"; a key with another prefix, or null, is returned unchanged.
        if (networkKey != null) {
            if (networkKey.startsWith("mobile")) {
                return networkKey.substring("mobile".length());
            } else if (networkKey.startsWith("wifi")) {
                return networkKey.substring("wifi".length());
            } else if (networkKey.startsWith("net")) {
                return networkKey.substring("net".length());
            }
        }
        return networkKey;
    }

    @Override
    public boolean boost() {
        // The base boost runs even when the state does not change.
        super.boost();

        boolean stateChanged = false;
        // Protection turns on only while online with the data saver's VPN on. Returns whether the
        // state changed.
        if (state.isOnline() && !state.isProtected() && systemStateMonitor.isEnabled()) {
            setState(ProtectState.PROTECTED);
            stateChanged = true;
        }
        return stateChanged;
    }

    public boolean unprotect() {
        boolean stateChanged = false;
        if (state.isProtected()) {
            // Leaving PROTECTED makes setState record this network; it is cleared just after, so
            // reconnecting does not undo a manual unprotect.
            setState(secureNetwork ? ProtectState.SECURE_UNPROTECTED : ProtectState.PUBLIC_UNPROTECTED);

            previousNetworkKey = null;
            previousNetworkTime = 0L;

            // A switch to PUBLIC_UNPROTECTED has just armed the warning timer; cancelling it keeps
            // a manual unprotect from being followed by a prompt to protect.
            protectTimer.cancel2();
            cancelNotification();

            stateChanged = true;
        }
        return stateChanged;
    }

    private void updateNetworkState() {
        if (started) {
            NetworkInfo networkInfo = connectivityMonitor.getActiveNetworkInfo();
            if (networkInfo == null) {
                setState(ProtectState.OFFLINE);
                networkKey = null;
                secureNetwork = false;
            } else if (networkInfo.isConnected()) {
                if (!isSupportedNetwork(networkInfo)) {
                    setState(ProtectState.OFFLINE);
                    networkKey = null;
                    secureNetwork = false;
                } else {
                    String nextNetworkKey = getNetworkKey(networkInfo);
                    secureNetwork = isSecureWifi(networkInfo);

                    // True when staying on the same network while protected, or returning within
                    // the window to the network left while protected, e.g. left "wifiHome" at t
                    // and reconnected at t + 10 min.
                    boolean newState =
                            (state.isProtected() && isSameNetwork(networkKey, nextNetworkKey)) ||
                                    (!state.isProtected() && isSameNetwork(previousNetworkKey, nextNetworkKey) &&
                                            previousNetworkTime + NETWORK_KEEP_DURATION > SystemClock.elapsedRealtime());

                    boolean dataSaverOn = systemStateMonitor.isEnabled();

                    setState(newState && dataSaverOn ?
                            ProtectState.PROTECTED :
                            secureNetwork ? ProtectState.SECURE_UNPROTECTED : ProtectState.PUBLIC_UNPROTECTED);

                    // Assigned after setState, so a setState leaving PROTECTED records the old
                    // network as previousNetworkKey, not the new one.
                    networkKey = nextNetworkKey;

                    // The remembered network is kept only when it would have restored protection
                    // but the data saver was off. When the saver turns on, its listener re-runs
                    // this and can still restore protection within the window.
                    if (!newState || dataSaverOn) {
                        previousNetworkKey = null;
                        previousNetworkTime = 0L;
                    }
                }
            }
        }
    }

    private void setState(ProtectState newState) {
        if (newState != state) {
            long now = SystemClock.elapsedRealtime();

            // Only a state leaving PROTECTED stores the network and time that updateNetworkState
            // later compares against.
            if (state.isProtected()) {
                previousNetworkKey = networkKey;
                previousNetworkTime = now;
            }

            // Must be set before startProtectQuery, which starts its span getStateDuration before
            // now, i.e. at this change.
            stateSince = now;

            if (newState.isOnline())
                startProtectQuery();
            else
                stopProtectQuery();

            // Only the public unprotected state schedules the warning; any other state withdraws
            // both the pending timer and a shown notification.
            if (newState.isPublicUnprotected())
                protectTimer.postDelayed(NOTIFICATION_CANCEL_DELAY);
            else {
                protectTimer.cancel2();
                cancelNotification();
            }

            // Assigned before the listeners are posted, so they read the new state through
            // getState.
            state = newState;

            stateListeners.postAll();

            setLevel(newState.isProtected() ? 100 : newState.isSecureUnprotected() ? 50 : 0);
        }
    }

    private void startProtectQuery() {
        stopProtectQuery();

        StatsManager statsManager = StatsManager.getInstance(BoostApplication.getContext());
        // Pending stats are flushed before the new monitor is created.
        statsManager.flush();

        long startTime = TimeSpan.now() - getStateDuration();

        // Same open-ended span as in BoostController: it ends at Long.MAX_VALUE without overflow.
        usageQuery = statsManager.createAppTrafficMonitor(
                new TimeSpan(startTime, Long.MAX_VALUE - startTime),
                WebUsageMonitors.TrafficFilter.ofConnectionTypes(getNetwork().getCarriers()),
                usageQueryListener);

        usageQuery.schedule(new TimeManager.TimeManagerListener() {
            @Override
            public void onTimeChanged() {
                // Rebuilds the query on a time change unless stopProtectQuery has already cleared
                // it.
                if (usageQuery != null)
                    startProtectQuery();
            }
        });
        usageQuery.setActive(true);

        refreshProtectedApps();
    }

    private void stopProtectQuery() {
        if (usageQuery != null) {
            usageQuery.close();
            usageQuery = null;
            // List listeners are posted only when the list actually went from non-empty to empty.
            if (!protectedApps.isEmpty()) {
                protectedApps.clear();
                listListeners.postAll();
            }
        }
    }

    private void refreshProtectedApps() {
        // No snapshot is taken until the monitor reports it has started.
        if (usageQuery.isStarted()) {
            protectedApps = usageQuery.snapshot(true);
            listListeners.postAll();
        }
    }

    private boolean isSupportedNetwork(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return false;

        CarrierTypes.CarrierType carrierType = CarrierTypes.fromNetworkInfo(networkInfo);
        // A network counts only if its carrier type is among this meter's network carriers;
        // otherwise updateNetworkState treats it as offline.
        return BitFlags.contains(getNetwork().getCarriers(), carrierType);
    }

    private String getNetworkKey(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return null;

        CarrierTypes.CarrierType carrierType = CarrierTypes.fromNetworkInfo(networkInfo);
        switch (carrierType) {
            // When the SSID is unknown the key is a bare "wifi", which isSameNetwork matches
            // against any Wi-Fi key.
            case CARRIER_WIFI: return "wifi" + getWifiSsid();
            case CARRIER_CELLULAR: return "mobile";
            default: return "net";
        }
    }

    private static boolean isSameNetwork(String key1, String key2) {
        // Null matches only null; "wifiHome" matches "wifiHome" and a bare "wifi", but not
        // "wifiCafe".
        return (key1 == null && key2 == null) ||
                (key1 != null && key2 != null &&
                        (key1.equals(key2) ||
                                isSameTypeWithoutId(key1, key2, "wifi") ||
                                isSameTypeWithoutId(key1, key2, "mobile") ||
                                isSameTypeWithoutId(key1, key2, "net")));
    }

    // Two keys of the same type match when at least one of them carries no network id.
    private static boolean isSameTypeWithoutId(String key1, String key2, String prefix) {
        return (key1.length() == prefix.length() || key2.length() == prefix.length()) &&
                key1.startsWith(prefix) && key2.startsWith(prefix);
    }

    private String getWifiSsid() {
        if (wifiManager == null)
            wifiManager = (WifiManager) BoostApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                String ssid = connectionInfo.getSSID();
                // The platform's placeholder for an unavailable SSID counts as no SSID.
                if (ssid != null && !StringUtils.areEqual(ssid, "<unknown ssid>"))
                    return ssid;
            }
        }
        return "";
    }

    private boolean isSecureWifi(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return false;

        CarrierTypes.CarrierType carrierType = CarrierTypes.fromNetworkInfo(networkInfo);
        switch (carrierType) {
            case CARRIER_WIFI: return hasSecureConfiguredNetwork();
            default: return false;
        }
    }

    /**
     * Judges only the first configured network whose status is CURRENT; with no configurations, or
     * none current, the network is not secure.
     */
    private boolean hasSecureConfiguredNetwork() {
        if (wifiManager == null)
            wifiManager = (WifiManager) BoostApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            if (!BitFlags.isNullOrEmpty(configuredNetworks)) {
                for (WifiConfiguration configuration : configuredNetworks) {
                    if (configuration != null && configuration.status == WifiConfiguration.Status.CURRENT)
                        return isSecureConfiguration(configuration);
                }
            }
        }
        return false;
    }

    private static boolean isSecureConfiguration(WifiConfiguration configuration) {
        BitSet allowedKeyManagement = configuration.allowedKeyManagement;
        // Any of WPA pre-shared key, WPA enterprise or 802.1X key management marks the network as
        // secure.
        if (allowedKeyManagement != null &&
               (allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)
            || allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
            || allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)))
            return true;

        // Otherwise the network counts as secure only if a WEP key is set.
        if (configuration.wepKeys != null) {
            for (String wepKey : configuration.wepKeys) {
                if (!StringUtils.isEmpty(wepKey))
                    return true;
            }
        }
        return false;
    }

    private static void showProtectNotification() {
        Context context = BoostApplication.getContext();

        // Tapping the body and the protect button share the same broadcast; the ignore button
        // sends the other action.
        PendingIntent protectIntent = createActionIntent(context, "ProtectMeter.NotificationReceiver.protect");
        PendingIntent ignoreIntent = createActionIntent(context, "ProtectMeter.NotificationReceiver.ignore");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder
                .setSmallIcon(R.drawable.v2_sb_savings_on)
                .setContentTitle(context.getString(R.string.v2_protect_notification_title))
                .setContentText(context.getString(R.string.v2_protect_notification_message))
                .setColor(ContextCompat.getColor(context, R.color.v2_master_notification_circle))
                .setAutoCancel(true)
                .setContentIntent(protectIntent)
                .addAction(R.drawable.ic_close_gray_24x24, context.getString(R.string.v2_ignore), ignoreIntent)
                .addAction(R.drawable.ic_protect_24x24, context.getString(R.string.v2_protect_wifi), protectIntent)
                .setVisibility(1)
                .setCategory("recommendation")
                .setPriority(2)
                .setVibrate(new long[]{200, 0});

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private static PendingIntent createActionIntent(Context context, String action) {
        Intent intent = new Intent(context, NotificationReceiver.class);
        intent.setAction(action);

        // Both intents use request code 0 but differ in action, so the system keeps them as two
        // separate PendingIntents.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void onProtectClicked(Context context) {
        context.startActivity(LaunchIntents.createMadIntent20(context));
        cancelNotification();
        // Closing system dialogs collapses the notification shade after the activity is launched.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        AnalyticsTracker.trackUiEvent(context, AnalyticsTracker.AnalyticsEvent.PROTECT_WIFI_NOTIFICATION_PROTECTED);
    }

    private static void onIgnoreClicked(Context context) {
        cancelNotification();
        AnalyticsTracker.trackUiEvent(context, AnalyticsTracker.AnalyticsEvent.PROTECT_WIFI_NOTIFICATION_IGNORED);
    }

    private static void cancelNotification() {
        Context context = BoostApplication.getContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * Public and static so the system can create it without an outer instance; actions other than
     * the two strings above are ignored.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ProtectMeter.NotificationReceiver.protect".equals(intent.getAction()))
                onProtectClicked(context);
            else if ("ProtectMeter.NotificationReceiver.ignore".equals(intent.getAction()))
                onIgnoreClicked(context);
        }
    }
}
