/*
 * Tracks whether the device shares its connection, using two system broadcasts: the tether-state
 * broadcast sets tethered from its list of active interfaces, and the hotspot-state broadcast sets
 * hotspotOn from its state number. The constructor registers one receiver for both and applies the
 * last sticky broadcast without notifying anyone. Each later broadcast goes through onBroadcast,
 * which posts every registered listener and may show the tethering dialog when a change leaves
 * some sharing on. Switching the hotspot off uses the WifiManager method setWifiApEnabled, found
 * by reflection, so it works only where the runtime class still has it.
 */
package com.opera.max.web;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.opera.max.ui.v2.dialogs.DialogTetheringActivated;
import com.opera.max.util.Logger;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Follows the system's tethering broadcasts: interfaces shared over USB, Bluetooth or the Wi-Fi
 * hotspot. Tethered traffic bypasses the VPN, so savings can't cover it.
 */
public class TetheringManager {

    public interface TetheringListener {
        void onTetheringChanged();
    }

    static final String ACTION_TETHER_STATE_CHANGED = "android.net.conn.TETHER_STATE_CHANGED";
    static final String EXTRA_ACTIVE_TETHER = "tetherArray";
    static final String ACTION_WIFI_AP_STATE_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    static final String EXTRA_WIFI_AP_STATE = "wifi_state";
    /**
     * The hotspot counts as on in both the enabling and the enabled state, so listeners hear of it
     * before it is fully up.
     */
    static final int WIFI_AP_STATE_ENABLING = 12;
    static final int WIFI_AP_STATE_ENABLED = 13;

    private static TetheringManager instance;

    private final Context context;
    private final WifiManager wifiManager;
    /**
     * Holds ListenerNotifier tasks; postAll runs each one, which calls onTetheringChanged on its
     * listener.
     */
    private final TaskRegistry listeners = new TaskRegistry();
    /**
     * Both flags are guarded by this instance's lock. Each broadcast updates only its own flag:
     * tethered comes only from the tether-state broadcast and hotspotOn only from the
     * hotspot-state broadcast.
     */
    private boolean tethered;
    private boolean hotspotOn;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcast(intent, true);
        }
    };

    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(TetheringListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((TetheringListener) getTarget()).onTetheringChanged();
        }
    }

    public static synchronized TetheringManager getInstance(Context context) {
        if (instance == null)
            instance = new TetheringManager(context);
        return instance;
    }

    private TetheringManager(Context context) {
        this.context = context.getApplicationContext();
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_TETHER_STATE_CHANGED);
        filter.addAction(ACTION_WIFI_AP_STATE_CHANGED);
        // Both broadcasts are sticky: the last one sets the initial state.
        Intent sticky = this.context.registerReceiver(receiver, filter);
        // When neither broadcast has been sent yet, registerReceiver returns null and both flags
        // stay false.
        if (sticky != null)
            onBroadcast(sticky, false);
    }

    public void addListener(TetheringListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(TetheringListener listener) {
        listeners.remove(listener);
    }

    /**
     * Some interface is shared with other devices.
     */
    public synchronized boolean isTethering() {
        return tethered || hotspotOn;
    }

    /**
     * The Wi-Fi hotspot is on.
     */
    public synchronized boolean isTetheringEnabled() {
        return hotspotOn;
    }

    /**
     * Tethering is on while savings are wanted, so the VPN can't do its work.
     */
    public boolean isBlockingVpn() {
        return isTethering() && VpnStateManager.getInstance(context).isEnabled();
    }

    /**
     * The hotspot can be switched off from here only where the system still offers it.
     */
    public boolean canDisableTethering() {
        return findSetWifiApEnabled() != null;
    }

    public void disableTethering() {
        Method method = findSetWifiApEnabled();
        if (method != null) {
            try {
                // The null first argument is passed as the WifiConfiguration and false switches
                // the access point off. Any exception from the reflective call is only logged, so
                // the caller gets no sign if the hotspot stays on.
                method.invoke(wifiManager, null, false);
            } catch (Exception e) {
                Logger.wtf("TetheringManager", e);
            }
        }
    }

    public static Intent createSettingsIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The settings app's own tethering screen is preferred. When no activity resolves for it,
        // the general wireless settings screen is used instead, again started as a new task.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void openTetheringSettings(Context context) {
        try {
            context.startActivity(createSettingsIntent(context));
        } catch (ActivityNotFoundException e) {
            Logger.error("TetheringManager", "no tethering settings: ", e);
        }
    }

    private Method findSetWifiApEnabled() {
        if (wifiManager == null)
            return null;
        try {
            // Returns null when the runtime WifiManager class has no public
            // setWifiApEnabled(WifiConfiguration, boolean), and that makes canDisableTethering
            // false.
            return wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void onBroadcast(Intent intent, boolean notify) {
        boolean changed;
        synchronized (this) {
            boolean oldTethered = tethered;
            boolean oldHotspotOn = hotspotOn;
            if (ACTION_TETHER_STATE_CHANGED.equals(intent.getAction())) {
                ArrayList<String> active = intent.getStringArrayListExtra(EXTRA_ACTIVE_TETHER);
                // A missing extra and an empty list both mean nothing is tethered; a list holding
                // one interface name sets tethered to true.
                tethered = active != null && !active.isEmpty();
            } else if (ACTION_WIFI_AP_STATE_CHANGED.equals(intent.getAction())) {
                // A missing state extra reads as 0, which, like every state other than 12 and 13,
                // counts as hotspot off.
                int apState = intent.getIntExtra(EXTRA_WIFI_AP_STATE, 0);
                hotspotOn = apState == WIFI_AP_STATE_ENABLED || apState == WIFI_AP_STATE_ENABLING;
            }
            // The old values are read under the same lock as the update, so a broadcast that
            // repeats the current state reports no change.
            changed = oldTethered != tethered || oldHotspotOn != hotspotOn;
        }
        // Listeners and the dialog run outside the lock. The initial sticky broadcast passes
        // notify as false, so construction posts nothing.
        if (changed && notify) {
            listeners.postAll();
            if (isTethering())
                DialogTetheringActivated.showIfNeeded(context);
        }
    }
}
