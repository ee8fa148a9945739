/*
 * Runs one Wi-Fi scan through a fixed series of states: turn Wi-Fi on if needed, ask for
 * permissions if they are missing, scan, then end in Done or Error. start() registers a WifiHelper
 * listener, and the run then moves on from that listener's callbacks, each of which leads back to
 * checkPermissions or to fail. Every state change goes through setStateAndNotify, which keeps the
 * prior state for getPreviousErrorState and calls the StateListener on the calling thread. Done,
 * Error and stop() all drop the listener, so a new run needs start() again.
 */
package com.opera.max.ui.v2.boost.components;

import android.app.Activity;

import com.opera.max.web.WifiHelper;

public class WifiScanController {

    public interface StateListener {
        void onStateChanged(ScanState newState);
    }

    public enum ScanState {Initial, EnablingWifi, RequestingPermissions, Scanning, Done, Error}

    private ScanState state = ScanState.Initial;
    private ScanState previousState = ScanState.Initial;

    private final Activity activity;
    private final WifiHelper wifi;
    private final StateListener stateListener;

    public WifiScanController(Activity activity, WifiHelper wifi, StateListener listener) {
        this.activity = activity;
        this.wifi = wifi;
        this.stateListener = listener;
    }

    public ScanState getState() {
        return state;
    }

    /**
     * Tells which step failed: for example, going from Scanning to Error returns Scanning; in any
     * state other than Error it returns null.
     */
    public ScanState getPreviousErrorState() {
        return (state == ScanState.Error) ? previousState : null;
    }

    public void start() {
        registerListener();
        // On the first run the state is already Initial, so without the force flag the listener
        // would hear nothing; registering before setEnabled means the Wi-Fi callback reaches the
        // listener.
        setStateAndNotify(ScanState.Initial, true);
        if (!wifi.isEnabled()) {
            setState(ScanState.EnablingWifi);
            // A false return from setEnabled ends the run at once in Error; otherwise
            // onWifiStateChanged carries the run on.
            if (!wifi.setEnabled(true)) {
                fail();
            }
        } else {
            checkPermissions();
        }
    }

    /**
     * Stops listening, so a run left unfinished holds nothing once its screen is gone.
     */
    public void stop() {
        unregisterListener();
    }

    private void fail() {
        setState(ScanState.Error);
        // Error, Done and stop() stop listening. Only start() registers again.
        unregisterListener();
    }

    private void checkPermissions() {
        if (!wifi.hasPermissions()) {
            // onPermissionsResult continues the run from here once the user answers.
            wifi.requestPermissions(activity);
            setState(ScanState.RequestingPermissions);
        } else {
            startScan();
        }
    }

    private void startScan() {
        wifi.startScan();
        setState(ScanState.Scanning);
    }

    private void finishScan() {
        setState(ScanState.Done);
        unregisterListener();
    }

    private void setState(ScanState newState) {
        setStateAndNotify(newState, false);
    }

    // Notifies the listener when the state changes, or always when forceNotify is set.
    private void setStateAndNotify(ScanState newState, boolean forceNotify) {
        boolean changed = false;
        if (state != newState) {
            // previousState moves only on a real change, so setting the same state again keeps the
            // earlier value.
            previousState = state;
            state = newState;
            changed = true;
        }
        if (changed || forceNotify) {
            stateListener.onStateChanged(newState);
        }
    }

    /**
     * Guards add and remove, so repeated start() or stop() calls never add the listener twice or
     * remove it when it is absent.
     */
    private boolean listening;

    private void registerListener() {
        if (!listening) {
            wifi.addListener(wifiListener);
            listening = true;
        }
    }

    private void unregisterListener() {
        if (listening) {
            wifi.removeListener(wifiListener);
            listening = false;
        }
    }

    private final WifiHelper.Listener wifiListener = new WifiHelper.Listener() {
        @Override
        public void onWifiStateChanged(boolean userRequested) {
            // Any Wi-Fi state change, even one not started by this run, re-enters checkPermissions
            // while Wi-Fi is on and fails the run while it is off.
            if (wifi.isEnabled()) checkPermissions();
            else fail();
        }

        @Override
        public void onPermissionsResult(boolean granted) {
            if (granted) checkPermissions();
            else fail();
        }

        @Override
        public void onScanFinished() {
            // Scan results that arrive in another state, such as while permissions are pending,
            // are ignored.
            if (state == ScanState.Scanning) finishScan();
        }

        @Override public void onWifiStateChanging() {}
        @Override public void onScanStarted() {}
        @Override public void onNetworksChanged() {}
        @Override public void onConnectionStateChanged() {}
        @Override public void onConnectResult(WifiHelper.ConnectResult status) {}
        @Override public void onConnected() {}
        @Override public void onDisconnected() {}
        @Override public void onSavedNetworksChanged() {}
    };
}
