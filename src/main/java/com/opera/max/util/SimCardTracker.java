/*
 * Caches the SIM state and operator code read from TelephonyManager and notifies registered
 * listeners when either changes. The singleton is created by getInstance(Context), which reads the
 * state once. After that, SimStateChangeReceiver calls updateState on the existing instance, so
 * broadcasts that arrive before creation are ignored. Listeners are wrapped in TargetedTask
 * objects held in two TaskRegistry instances, and postAll on a registry delivers the change
 * notice.
 */
package com.opera.max.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.opera.max.AppConfig;

public class SimCardTracker {
    private static SimCardTracker instance = null;

    private final TaskRegistry operatorListeners;
    private final TaskRegistry stateListeners;

    private final Context appContext;

    private String operatorCode;
    private int simState;

    /**
     * Returns null until getInstance(Context) has run; the broadcast receiver checks for that
     * null.
     */
    public synchronized static SimCardTracker getInstance() {
        return instance;
    }

    public synchronized static SimCardTracker getInstance(Context context) {
        if (instance == null)
            instance = new SimCardTracker(context);
        return instance;
    }

    /**
     * The constructor is public, so callers can also build instances that are not the singleton
     * and that the receiver never refreshes.
     */
    public SimCardTracker(Context context) {
        // No SIM state has been read yet
        simState = -1;

        operatorListeners = new TaskRegistry();
        stateListeners = new TaskRegistry();

        // Do not hold the reference to the activity
        this.appContext = context.getApplicationContext();

        // Runs before any listener can be added, so the first reading fills the cache without
        // notifying anyone.
        updateState();
    }

    public synchronized String getOperatorCode() {
        return this.operatorCode;
    }

    public synchronized int getSimState() {
        return this.simState;
    }

    public boolean isSimReady() {
        return getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    private synchronized void setOperatorCode(String operatorCode) {
        this.operatorCode = operatorCode;
    }

    private synchronized void setSimState(int state) {
        this.simState = state;
    }

    private void updateState() {
        TelephonyManager tm = (TelephonyManager) this.appContext.getSystemService(Context.TELEPHONY_SERVICE);
        final int simState = tm.getSimState();
        String operatorCode = null;

        // A forced operator code from AppConfig wins over the SIM. Otherwise, the code is read
        // only when the SIM is ready.
        if (!TextUtils.isEmpty(AppConfig.FORCED_MCC_MNC))
            operatorCode = AppConfig.FORCED_MCC_MNC;
        else if (simState == TelephonyManager.SIM_STATE_READY)
            operatorCode = tm.getSimOperator();

        // Null or empty codes never overwrite the cache, so the last known operator stays after
        // the SIM leaves the ready state.
        if (!TextUtils.equals(operatorCode, getOperatorCode())
                && !TextUtils.isEmpty(operatorCode)) {

            setOperatorCode(operatorCode);
            notifyOperatorChanged();
        }

        // The constructor's -1 matches no SIM state constant, so the first read always counts as a
        // change. Operator listeners are notified before state listeners.
        if (simState != this.simState) {
            setSimState(simState);
            this.stateListeners.postAll();
        }
    }

    private void notifyOperatorChanged() {
        this.operatorListeners.postAll();
    }

    public static class SimStateChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SimCardTracker simStateProvider = SimCardTracker.getInstance();
            if (simStateProvider != null) {
                simStateProvider.updateState();
            }
        }
    }

    /**
     * Adapts a listener to TargetedTask so the registry can run it; execute casts the stored
     * target back.
     */
    private class OperatorListenerWrapper extends TargetedTask {
        public OperatorListenerWrapper(OperatorListener operatorListener) {
            super(operatorListener);
        }

        @Override
        protected void execute() {
            ((OperatorListener) getTarget()).onOperatorChanged();
        }
    }

    private class StateListenerWrapper extends TargetedTask {
        public StateListenerWrapper(SimStateListener simStateListener) {
            super(simStateListener);
        }

        @Override
        protected void execute() {
            ((SimStateListener) getTarget()).onChanged();
        }
    }

    public void addOperatorListener(OperatorListener operatorListener) {
        this.operatorListeners.add(new OperatorListenerWrapper(operatorListener));
    }

    public void removeOperatorListener(OperatorListener operatorListener) {
        // Removal passes the listener itself, not the wrapper created in addOperatorListener.
        this.operatorListeners.remove(operatorListener);
    }

    public void addStateListener(SimStateListener simStateListener) {
        this.stateListeners.add(new StateListenerWrapper(simStateListener));
    }

    public void removeStateListener(SimStateListener simStateListener) {
        this.stateListeners.remove(simStateListener);
    }

    public interface OperatorListener {
        public void onOperatorChanged();
    }

    public interface SimStateListener {
        public void onChanged();
    }
}
