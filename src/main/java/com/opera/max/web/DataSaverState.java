package com.opera.max.web;

import android.content.Context;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

/**
 * Whether data savings run, as one set of flags: each set flag is a reason they don't. Zero means
 * savings are on (the VPN is connected).
 */
public class DataSaverState {

    /** The user has not yet given the system's VPN consent. */
    public static final int FLAG_NOT_PREPARED = 1;
    /** The user switched savings off. */
    public static final int FLAG_DISCONNECTED_BY_USER = 2;
    /** The VPN may not run (an update is forced). */
    public static final int FLAG_BLOCKED = 4;
    /** The VPN service is not connected (yet). */
    public static final int FLAG_NOT_CONNECTED = 8;

    public enum VpnConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    public interface VpnListener {
        void onStateChanged();
    }

    private static DataSaverState instance;

    private final Context context;
    private final VpnStateManager vpnStateManager;
    private final TaskRegistry listeners = new TaskRegistry();
    private int flags;

    private final VpnStateManager.StateListener stateListener = new VpnStateManager.StateListener() {
        @Override
        public void onVpnStateChanged() {
            refresh();
        }
    };

    private final BoostSettings.NoOpListener settingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean enabled) {
            if (setting == BoostSettings.BooleanSetting.DISCONNECTED_BY_USER)
                refresh();
        }
    };

    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(VpnListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((VpnListener) getTarget()).onStateChanged();
        }
    }

    public static synchronized DataSaverState getInstance(Context context) {
        if (instance == null)
            instance = new DataSaverState(context);
        return instance;
    }

    public static synchronized DataSaverState peekInstance() {
        return instance;
    }

    private DataSaverState(Context context) {
        this.context = context.getApplicationContext();
        this.vpnStateManager = VpnStateManager.getInstance(this.context);
        this.flags = computeFlags();
        vpnStateManager.addListener(stateListener);
        BoostSettings.getInstance(this.context).addListener(settingsListener);
    }

    public void addListener(VpnListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(VpnListener listener) {
        listeners.remove(listener);
    }

    public int getFlags() {
        return computeFlags();
    }

    public boolean isEnabled() {
        return getFlags() == 0;
    }

    /**
     * Savings' VPN is up and saving: consented, not switched off, not blocked and connected.
     */
    public boolean isVpnActive() {
        return isEnabled();
    }

    /**
     * Savings are off by choice: switched off by the user or never consented to.
     */
    public boolean isDisconnected() {
        return (getFlags() & (FLAG_NOT_PREPARED | FLAG_DISCONNECTED_BY_USER)) != 0;
    }

    public boolean isBlocked() {
        return (getFlags() & FLAG_BLOCKED) != 0;
    }

    public VpnConnectionState getConnectionState() {
        switch (vpnStateManager.getState()) {
            case CONNECTED:
                return VpnConnectionState.CONNECTED;
            case CONNECTING:
                return VpnConnectionState.CONNECTING;
            default:
                return VpnConnectionState.DISCONNECTED;
        }
    }

    /**
     * Switches savings on: asks for VPN consent through the activity when it is still missing,
     * otherwise turns savings on for the given mode (both when null) and starts the VPN.
     */
    public void connect(Context activity, VpnStateManagerUtils.VpnPreparationCallback callback, TimelineDataMode mode) {
        VpnSettings.setDisconnectedByUser(activity, false);
        VpnStateManager.clearUserDisconnect();
        if (isBlocked())
            return;

        try {
            if (callback.canPrepareVpn()) {
                callback.prepare(mode);
                return;
            }
        } catch (VpnStateManagerUtils.VpnPrepareException e) {
            refresh();
            return;
        }

        if (mode == null || mode.includesMobile())
            VpnSettings.setMobileSavingsOn(true);
        if (mode == null || mode.includesWifi())
            VpnSettings.setWifiSavingsOn(true);
        VpnStateManager.requestStart();
    }

    private int computeFlags() {
        int result = 0;
        if (VpnStateManagerUtils.needsVpnPreparation(context))
            result |= FLAG_NOT_PREPARED;
        if (VpnSettings.isDisconnectedByUser(context))
            result |= FLAG_DISCONNECTED_BY_USER;
        if (!VpnStateManager.isVpnAvailable())
            result |= FLAG_BLOCKED;
        if (!vpnStateManager.isConnected())
            result |= FLAG_NOT_CONNECTED;
        return result;
    }

    private void refresh() {
        int newFlags = computeFlags();
        boolean changed;
        synchronized (this) {
            changed = newFlags != flags;
            flags = newFlags;
        }
        if (changed)
            listeners.postAll();
    }
}
