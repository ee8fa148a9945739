/*
 * Caches a two-value roaming state read from TelephonyManager.isNetworkRoaming. A receiver
 * registered for connectivity and service-state broadcasts re-reads the state on each broadcast
 * and posts every notifier only when the value changes. Listeners receive no value and query
 * getRoamingState or isRoaming instead. With no telephony manager the state stays ROAMING_NO.
 */
package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

/**
 * Whether the phone roams on its mobile network, read from the telephony manager whenever the
 * service state or connectivity changes. Listeners hear of each change of the roaming state.
 */
public class RoamingMonitor {

    public enum RoamingState {
        ROAMING_NO,
        ROAMING_YES
    }

    public interface RoamingListener {
        void onRoamingChanged();
    }

    /**
     * The service-state action is given as a literal string.
     */
    private static final String ACTION_SERVICE_STATE = "android.intent.action.SERVICE_STATE";

    private static RoamingMonitor instance;

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final TaskRegistry listeners = new TaskRegistry();
    /**
     * Read and written only under the instance lock.
     */
    private RoamingState state;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either broadcast triggers a re-read; the intent's extras are not used.
            refresh();
        }
    };

    /**
     * Carries no state, so a listener calling getRoamingState gets the value current when it runs.
     */
    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(RoamingListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((RoamingListener) getTarget()).onRoamingChanged();
        }
    }

    public static synchronized RoamingMonitor getInstance(Context context) {
        if (instance == null)
            instance = new RoamingMonitor(context);
        return instance;
    }

    private RoamingMonitor(Context context) {
        this.context = context.getApplicationContext();
        // May be null. readState then reports ROAMING_NO and getOperatorName returns null.
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        // Read before the receiver is registered, so the first broadcast compares against a real
        // value.
        this.state = readState();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_SERVICE_STATE);
        // Registered on the application context for the life of the process.
        this.context.registerReceiver(receiver, filter);
    }

    public void addListener(RoamingListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(RoamingListener listener) {
        listeners.remove(listener);
    }

    public synchronized RoamingState getRoamingState() {
        return state;
    }

    public boolean isRoaming() {
        return getRoamingState() == RoamingState.ROAMING_YES;
    }

    /**
     * The name of the registered mobile network operator, or null when there is none.
     */
    public String getOperatorName() {
        return telephonyManager != null ? telephonyManager.getNetworkOperatorName() : null;
    }

    private RoamingState readState() {
        return telephonyManager != null && telephonyManager.isNetworkRoaming() ? RoamingState.ROAMING_YES : RoamingState.ROAMING_NO;
    }

    private void refresh() {
        RoamingState newState = readState();
        boolean changed;
        synchronized (this) {
            // Enum values are compared by identity, so only a real switch between the two values
            // counts.
            changed = newState != state;
            state = newState;
        }
        if (changed)
            listeners.postAll();
    }
}
