package com.opera.max;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.opera.max.util.CallStateDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's state as the app's notices need it: whether one of the app's screens is open
 * (active), whether the user is in a call (busy), network changes and roaming.
 */
public class DeviceStateMonitor {
    public interface DeviceStateListener {
        void onNetworkStateChanged();

        void onRoamingStateChanged();
    }

    private static DeviceStateMonitor instance;

    private final Context context;
    private final CallStateDetector callStateDetector;
    private final TelephonyManager telephonyManager;
    private final SparseArray<Activity> activities = new SparseArray<Activity>();
    private final List<DeviceStateListener> listeners = new ArrayList<DeviceStateListener>();
    private boolean roaming;

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNetworkChanged();
        }
    };

    public static synchronized DeviceStateMonitor getInstance() {
        if (instance == null)
            instance = new DeviceStateMonitor(BoostApplication.getAppContext());
        return instance;
    }

    /**
     * Created by the application at its start.
     */
    static synchronized void init(Context context) {
        instance = new DeviceStateMonitor(context);
    }

    private DeviceStateMonitor(Context context) {
        this.context = context.getApplicationContext();
        callStateDetector = new CallStateDetector(this.context);
        telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        roaming = readRoaming();
        this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Keeps the app's screen open in the given slot; null clears the slot.
     */
    public synchronized void setActivity(int slot, Activity activity) {
        if (activity != null)
            activities.put(slot, activity);
        else
            activities.remove(slot);
    }

    /**
     * True while one of the app's screens (activity or dialog) is open.
     */
    public synchronized boolean isActive() {
        return activities.size() > 0 || ScreenTracker.hasOpenScreens();
    }

    /**
     * True while the user is in a phone call. Without the phone-state permission (a runtime
     * permission the user may refuse) no call is seen.
     */
    public boolean isBusy() {
        try {
            return callStateDetector.isInCall();
        } catch (SecurityException e) {
            return false;
        }
    }

    public synchronized boolean isRoaming() {
        return roaming;
    }

    public synchronized void addListener(DeviceStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(DeviceStateListener listener) {
        listeners.remove(listener);
    }

    private boolean readRoaming() {
        return telephonyManager != null && telephonyManager.isNetworkRoaming();
    }

    private void onNetworkChanged() {
        List<DeviceStateListener> copy;
        boolean roamingChanged;
        synchronized (this) {
            boolean nowRoaming = readRoaming();
            roamingChanged = nowRoaming != roaming;
            roaming = nowRoaming;
            copy = new ArrayList<DeviceStateListener>(listeners);
        }
        for (DeviceStateListener listener : copy) {
            listener.onNetworkStateChanged();
            if (roamingChanged)
                listener.onRoamingStateChanged();
        }
    }
}
