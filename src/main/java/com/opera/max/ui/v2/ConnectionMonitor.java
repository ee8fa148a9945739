package com.opera.max.ui.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the settings that connect or disconnect savings (the user's own disconnect and the
 * periodic geo-IP check) and tells its listeners which one changed and whether savings are now
 * connected. The time of the last change is kept in the settings, so timelines can start there.
 */
public class ConnectionMonitor {
    public enum ConnectionEvent {
        DISCONNECTED_BY_USER,
        PERIODIC_GEOIP_CHECK_ENABLED
    }

    public interface ConnectionListener {
        void onConnectionEvent(ConnectionEvent connectionEvent, boolean connected);
    }

    private static final String PREF_LAST_CHANGE_TIME = "PREF_CONNECTION_LAST_CHANGE_TIME";

    private static ConnectionMonitor instance;

    private final BoostSettings settings;
    private final BoostSettings.LongPref lastChangeTime;
    private final List<ConnectionListener> listeners = new ArrayList<>();

    private final BoostSettings.SettingsListener settingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting booleanSetting, boolean enabled) {
            ConnectionEvent event;
            if (booleanSetting == BoostSettings.BooleanSetting.DISCONNECTED_BY_USER) {
                event = ConnectionEvent.DISCONNECTED_BY_USER;
            } else if (booleanSetting == BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED) {
                event = ConnectionEvent.PERIODIC_GEOIP_CHECK_ENABLED;
            } else {
                return;
            }
            lastChangeTime.set(System.currentTimeMillis());
            notifyListeners(event, isConnected());
        }
    };

    public static synchronized ConnectionMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionMonitor(context.getApplicationContext());
        }
        return instance;
    }

    private ConnectionMonitor(Context context) {
        settings = BoostSettings.getInstance(context);
        lastChangeTime = settings.longPref(PREF_LAST_CHANGE_TIME, 0L);
        settings.addListener(settingsListener);
    }

    /**
     * Savings count as connected unless the user disconnected them or the geo-IP check holds them
     * off.
     */
    public boolean isConnected() {
        return !settings.getBooleanSetting(BoostSettings.BooleanSetting.DISCONNECTED_BY_USER)
                && !settings.getBooleanSetting(BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED);
    }

    /**
     * Time in milliseconds of the last connect or disconnect, 0 when there was none yet.
     */
    public long getLastChangeTime() {
        return lastChangeTime.get();
    }

    public synchronized void addListener(ConnectionListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(ConnectionListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(ConnectionEvent event, boolean connected) {
        List<ConnectionListener> copy;
        synchronized (this) {
            copy = new ArrayList<>(listeners);
        }
        for (ConnectionListener listener : copy) {
            listener.onConnectionEvent(event, connected);
        }
    }
}
