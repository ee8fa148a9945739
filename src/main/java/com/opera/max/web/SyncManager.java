package com.opera.max.web;

import android.content.Context;

/**
 * A refresh of the system state the app shows (VPN state, Wi-Fi networks) requested while the
 * user is sent to the system settings, run when the main screen comes back.
 */
public class SyncManager {
    private static SyncManager instance;

    private final Context context;
    private boolean syncRequested;

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null)
            instance = new SyncManager(context);
        return instance;
    }

    private SyncManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void requestSync() {
        syncRequested = true;
    }

    public void sync() {
        synchronized (this) {
            if (!syncRequested)
                return;
            syncRequested = false;
        }
        VpnStateManager.refresh();
        WifiHelper wifiHelper = WifiHelper.getInstance(context);
        if (wifiHelper.isEnabled() && wifiHelper.hasPermissions())
            wifiHelper.startScan();
    }
}
