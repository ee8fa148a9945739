package com.opera.max.web;

import android.content.Context;
import android.content.Intent;

import com.opera.max.BoostApplication;
import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.Logger;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

/**
 * The state of the app's VPN service: started here when savings are wanted and the user has
 * given consent, reported connected or disconnected by the service (through the service
 * connection), stopped when the user disconnects or an update is forced.
 */
public class VpnStateManager {

    public enum State {
        DISABLED,
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    /**
     * Told when the VPN state (getState()) changes.
     */
    public interface StateListener {
        void onVpnStateChanged();
    }

    /**
     * Told when traffic on mobile or Wi-Fi starts or stops going through the VPN.
     */
    public interface VpnStateListener {
        void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi);
    }

    public interface VpnStateSource {
        boolean isVpnOn();
    }

    /**
     * The VPN service side reports here when it is up or down. vpnRequested is true when the
     * VPN itself ended (revoked by the system or replaced by another VPN).
     */
    public interface ServiceConnection {
        void onConnected();

        void onDisconnected(boolean vpnRequested);
    }

    /**
     * Told by the VPN consent flow how it ended.
     */
    public interface PreparationListener {
        void onPrepared();

        void onPreparationFailed();
    }

    private static final String TAG = "VpnStateManager";

    private static VpnStateManager instance;

    private final Context context;
    private final TaskRegistry listeners = new TaskRegistry();
    private final VpnStateManagerUtils.VpnState vpnState;
    private State state = State.DISCONNECTED;
    private boolean revoked;
    private boolean prepareFailed;

    private final VpnStateSource vpnStateSource = new VpnStateSource() {
        @Override
        public boolean isVpnOn() {
            return VpnStateManager.this.isVpnOn();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onConnected() {
            setState(State.CONNECTED);
        }

        @Override
        public void onDisconnected(boolean vpnRequested) {
            synchronized (VpnStateManager.this) {
                if (vpnRequested)
                    revoked = true;
            }
            setState(ForceUpdateManager.isForceUpdateRequired() ? State.DISABLED : State.DISCONNECTED);
        }
    };

    private final PreparationListener preparationListener = new PreparationListener() {
        @Override
        public void onPrepared() {
            synchronized (VpnStateManager.this) {
                revoked = false;
                prepareFailed = false;
            }
            update();
        }

        @Override
        public void onPreparationFailed() {
            listeners.postAll();
        }
    };

    private final BoostSettings.NoOpListener settingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean enabled) {
            if (setting == BoostSettings.BooleanSetting.DISCONNECTED_BY_USER)
                update();
        }
    };

    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(StateListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((StateListener) getTarget()).onVpnStateChanged();
        }
    }

    public static synchronized VpnStateManager getInstance(Context context) {
        if (instance == null)
            instance = new VpnStateManager(context);
        return instance;
    }

    private static VpnStateManager get() {
        return getInstance(BoostApplication.getAppContext());
    }

    private VpnStateManager(Context context) {
        this.context = context.getApplicationContext();
        this.vpnState = new VpnStateManagerUtils.VpnState(this.context, vpnStateSource);
        BoostSettings.getInstance(this.context).addListener(settingsListener);
    }

    public void addListener(StateListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void addListener(VpnStateListener listener) {
        vpnState.addListener(listener);
    }

    public void removeListener(VpnStateListener listener) {
        vpnState.removeListener(listener);
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public PreparationListener getPreparationListener() {
        return preparationListener;
    }

    /**
     * The per-network VPN state; the settings hand the direct modes to it.
     */
    public VpnStateManagerUtils.VpnState getSettings() {
        return vpnState;
    }

    public synchronized State getState() {
        return state;
    }

    public synchronized boolean isVpnOn() {
        return state == State.CONNECTED;
    }

    public boolean isConnected() {
        return isVpnOn();
    }

    /**
     * Savings are wanted: the VPN may run and the user has not switched it off.
     */
    public boolean isEnabled() {
        return isVpnAvailable() && !VpnSettings.isDisconnectedByUser(context) && !isRevoked();
    }

    /**
     * False when asking the system for VPN consent failed outright, which takes a restart of
     * the phone to mend.
     */
    public synchronized boolean isVpnServiceValid() {
        return !prepareFailed;
    }

    /**
     * This device offers the VPN service: asking the system for VPN consent does not fail.
     */
    public boolean isVpnSupported() {
        checkPrepared();
        return isVpnServiceValid();
    }

    private synchronized boolean isRevoked() {
        return revoked;
    }

    /**
     * The VPN may not run once the server has asked for an update.
     */
    public static boolean isVpnAvailable() {
        return !ForceUpdateManager.isForceUpdateRequired();
    }

    public static boolean isVpnPrepared() {
        return get().checkPrepared();
    }

    /**
     * Lets the VPN start again after it was revoked or stopped from outside.
     */
    public static void clearUserDisconnect() {
        VpnStateManager manager = get();
        synchronized (manager) {
            manager.revoked = false;
        }
    }

    /**
     * Starts the VPN service unless it already runs, it isn't available or consent is missing.
     */
    public static void requestStart() {
        VpnStateManager manager = get();
        synchronized (manager) {
            manager.revoked = false;
        }
        if (isVpnAvailable() && manager.checkPrepared() && manager.getState() == State.DISCONNECTED)
            manager.start();
    }

    /**
     * Brings the service in line with the settings: starts it when savings are wanted, stops it
     * when not.
     */
    public static void refresh() {
        get().update();
    }

    /**
     * Stops the VPN for good (until the process ends); used when an update is forced.
     */
    public void disable() {
        stop();
        setState(State.DISABLED);
    }

    private void update() {
        State current = getState();
        if (!isVpnAvailable()) {
            if (current != State.DISABLED)
                disable();
            return;
        }
        boolean wanted = isEnabled() && VpnSettings.isFirstRunExperienceShown(context);
        if (wanted && (current == State.DISCONNECTED || current == State.DISABLED)) {
            if (checkPrepared())
                start();
        } else if (!wanted && (current == State.CONNECTING || current == State.CONNECTED)) {
            stop();
            setState(State.DISCONNECTED);
        }
    }

    private boolean checkPrepared() {
        try {
            boolean prepared = VpnStateManagerUtils.prepareVpn(context) == null;
            synchronized (this) {
                prepareFailed = false;
            }
            return prepared;
        } catch (VpnStateManagerUtils.VpnPrepareException e) {
            synchronized (this) {
                prepareFailed = true;
            }
            return false;
        }
    }

    private void start() {
        Logger.info(TAG, "starting VPN service");
        setState(State.CONNECTING);
        VpnServiceManager.startVpnService(context);
    }

    private void stop() {
        Logger.info(TAG, "stopping VPN service");
        context.stopService(new Intent(context, VpnStateManagerUtils.getVpnServiceClass()));
    }

    private void setState(State newState) {
        synchronized (this) {
            if (state == newState)
                return;
            // A disabled VPN stays disabled; only a connect report from a service still running
            // is recorded.
            if (state == State.DISABLED && newState == State.CONNECTING)
                return;
            state = newState;
        }
        vpnState.updateFrom(vpnStateSource);
        listeners.postAll();
    }
}
