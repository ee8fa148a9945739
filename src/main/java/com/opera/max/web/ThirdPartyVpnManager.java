/*
 * Reports whether a VPN other than the app's own holds the device. detect scans every network for
 * the VPN transport, but only while the app's VPN is not connected. The result is computed once in
 * the constructor, then again on each connectivity change and each change of the app's VPN state.
 * When refresh sees the value flip, it posts every registered listener and, if it became active,
 * may show the third-party VPN dialog.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.dialogs.DialogThirdPartyVpnActivated;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

/**
 * Whether another app's VPN holds the device: a VPN network is up while the app's own VPN is not
 * connected. Only one VPN can run at a time, so savings can't run then.
 */
public class ThirdPartyVpnManager {

    public interface ThirdPartyVpnListener {
        void onStateChanged();
    }

    private static ThirdPartyVpnManager instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final TaskRegistry listeners = new TaskRegistry();
    /**
     * Guarded by this instance's lock; written in the constructor and in refresh.
     */
    private boolean active;

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            refresh();
        }
    };

    private final VpnStateManager.StateListener vpnListener = new VpnStateManager.StateListener() {
        @Override
        public void onVpnStateChanged() {
            refresh();
        }
    };

    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(ThirdPartyVpnListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((ThirdPartyVpnListener) getTarget()).onStateChanged();
        }
    }

    public static synchronized ThirdPartyVpnManager getInstance() {
        if (instance == null)
            instance = new ThirdPartyVpnManager(BoostApplication.getAppContext());
        return instance;
    }

    private ThirdPartyVpnManager(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The initial value is set before the two listeners are added, so the first refresh
        // compares against a real detection result rather than the default false.
        this.active = detect();
        ConnectivityMonitor.getInstance(this.context).addListener(connectivityListener);
        VpnStateManager.getInstance(this.context).addListener(vpnListener);
    }

    public void addListener(ThirdPartyVpnListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(ThirdPartyVpnListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isActive() {
        return active;
    }

    private boolean detect() {
        // A connected VPN of the app returns false without scanning, so the app's own VPN network
        // is never reported as another app's.
        if (VpnStateManager.getInstance(context).isConnected())
            return false;
        Network[] networks = connectivityManager.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // Networks whose capabilities are null are skipped, and the first network with the
                // VPN transport ends the scan with true.
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return true;
            }
        }
        return false;
    }

    private void refresh() {
        // Detection runs outside the lock, and only the compare and store are locked, so each flip
        // of the stored value triggers one round of notification.
        boolean newActive = detect();
        boolean changed;
        synchronized (this) {
            changed = newActive != active;
            active = newActive;
        }
        if (changed) {
            listeners.postAll();
            if (newActive)
                DialogThirdPartyVpnActivated.showIfNeeded(context);
        }
    }
}
