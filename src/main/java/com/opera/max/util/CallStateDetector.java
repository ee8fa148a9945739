/*
 * Runs a single stored action when an ongoing phone call ends, by registering a call-state
 * listener with the TelephonyManager only while a call is active. whenCallEnds registers first and
 * then checks the current state, dropping the registration if no call is in progress. The listener
 * unregisters itself on the first idle state it sees and then runs the action. At most one
 * listener is registered at a time, held in the listener field.
 */
package com.opera.max.util;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class CallStateDetector {

    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Comparing with the current listener field makes a listener that was already stopped
            // or replaced ignore late callbacks.
            if (listener == this && state == TelephonyManager.CALL_STATE_IDLE) {
                stopListening();
                runCallEndAction();
            }
        }
    }

    private final Context context;
    private final TelephonyManager telephonyManager;
    private Runnable callEndAction;
    private CallStateListener listener;

    public CallStateDetector(Context context) {
        this.context = context.getApplicationContext();
        this.telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Returns true only when a call is active and the action is now pending; a null action just
     * reports whether a call is active.
     */
    public boolean whenCallEnds(Runnable callEndAction) {
        if (callEndAction == null) {
            return isInCall();
        }

        // Listening starts before the state check, so a call that ends right after the check still
        // reaches the listener.
        startListening();

        if (isInCall()) {
            // Replaces any action stored by an earlier call.
            this.callEndAction = callEndAction;
            return true;
        } else {
            stopListening();
            return false;
        }
    }

    public void stop() {
        stopListening();
    }

    public boolean isInCall() {
        int state = telephonyManager.getCallState();
        return state != TelephonyManager.CALL_STATE_IDLE;
    }

    private void runCallEndAction() {
        if (callEndAction != null) {
            callEndAction.run();
        }
    }

    private void startListening() {
        if (listener == null) {
            listener = new CallStateListener();
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopListening() {
        if (listener != null) {
            telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
            listener = null;
        }
    }

}
