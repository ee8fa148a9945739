/*
 * Sorts traffic by carrier, roaming category and screen state, and tracks the traffic policy in
 * force. Monitor builds a TrafficPolicy from the active network, the roaming state, the
 * co-branding operator and its own two VPN flags. It rebuilds the policy whenever the
 * connectivity, roaming or co-branding monitors call back or onVpnStateChanged is called. A
 * rebuilt policy replaces the current one, and reaches the PolicyListener, only when sameAs finds
 * it different, so callbacks that change nothing stay silent. Call stop to unregister from the
 * three monitors.
 */
package com.opera.max.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.OperatorInfo;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.util.TimeSpan;

/**
 * The kinds a piece of traffic is sorted by: the carrier it went over, the roaming category and
 * the screen state filter, plus the traffic policy in force while it was counted.
 */
public class CarrierTypes {

    public enum CarrierType {
        CARRIER_CELLULAR,
        CARRIER_WIFI,
        CARRIER_OTHER;

        /**
         * Cellular is the primary carrier: its records follow the policy's primary flag, the
         * others its secondary flag.
         */
        public boolean isPrimary() {
            // Only CARRIER_CELLULAR is primary; Wi-Fi and other carriers both read the secondary
            // flag.
            return this == CARRIER_CELLULAR;
        }
    }

    public enum Category {
        ROAMING_HOME,
        ROAMING_ABROAD;

        public static Category from(RoamingMonitor.RoamingState state) {
            // Only ROAMING_YES counts as abroad; every other state, null included, maps to
            // ROAMING_HOME.
            return state == RoamingMonitor.RoamingState.ROAMING_YES ? ROAMING_ABROAD : ROAMING_HOME;
        }
    }

    public enum ScreenState {
        IGNORE,
        ON,
        OFF
    }

    /**
     * Maps the five mobile network types to cellular and TYPE_WIFI to Wi-Fi; a null info or any
     * other type, such as ethernet, falls through to CARRIER_OTHER.
     */
    public static CarrierType fromNetworkInfo(NetworkInfo networkInfo) {
        if (networkInfo != null) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                case ConnectivityManager.TYPE_MOBILE_DUN:
                case ConnectivityManager.TYPE_MOBILE_HIPRI:
                case ConnectivityManager.TYPE_MOBILE_MMS:
                case ConnectivityManager.TYPE_MOBILE_SUPL:
                    return CarrierType.CARRIER_CELLULAR;
                case ConnectivityManager.TYPE_WIFI:
                    return CarrierType.CARRIER_WIFI;
            }
        }
        return CarrierType.CARRIER_OTHER;
    }

    /**
     * The policy from its timestamp on: carrier, roaming category, operator, and whether savings
     * (the VPN) covered the primary (mobile) and the secondary (Wi-Fi) carriers.
     */
    public static class TrafficPolicy {
        /**
         * Set from TimeSpan.now() when the policy is built; sameAs ignores it, so two policies
         * built at different times can still count as the same.
         */
        public final long timestamp;
        public final CarrierType connectionType;
        public final Category category;
        public final OperatorInfo operator;
        private final boolean primaryFlag;
        private final boolean secondaryFlag;

        public TrafficPolicy(long timestamp, CarrierType connectionType, Category category, OperatorInfo operator,
                             boolean primaryFlag, boolean secondaryFlag) {
            this.timestamp = timestamp;
            this.connectionType = connectionType;
            this.category = category;
            this.operator = operator;
            this.primaryFlag = primaryFlag;
            this.secondaryFlag = secondaryFlag;
        }

        public boolean primaryFlag() {
            return primaryFlag;
        }

        public boolean secondaryFlag() {
            return secondaryFlag;
        }

        /**
         * Compares every field but the timestamp, the operator by reference; a null other is never
         * the same.
         */
        public boolean sameAs(TrafficPolicy other) {
            return other != null && connectionType == other.connectionType && category == other.category
                    && operator == other.operator && primaryFlag == other.primaryFlag && secondaryFlag == other.secondaryFlag;
        }
    }

    /**
     * Keeps the current policy up to date from the active network, the roaming state, the VPN
     * state and the co-branding, and hands each new policy to its listener.
     */
    public static class Monitor implements ConnectivityMonitor.ConnectivityListener, RoamingMonitor.RoamingListener,
            CoBrandingManager.CoBrandingListener {
        public interface PolicyListener {
            void onPolicyChanged(TrafficPolicy policy);
        }

        private final Context context;
        private final PolicyListener listener;
        private TrafficPolicy current;
        private boolean vpnOnMobile;
        private boolean vpnOnWifi;

        public Monitor(Context context, boolean vpnOnMobile, boolean vpnOnWifi, PolicyListener listener) {
            this.context = context.getApplicationContext();
            this.listener = listener;
            this.vpnOnMobile = vpnOnMobile;
            this.vpnOnWifi = vpnOnWifi;
            // The first policy is built before the listeners are registered and is never sent to
            // the PolicyListener; read it with getCurrentPolicy.
            this.current = buildPolicy();
            // The one-argument addListener uses the calling thread's looper, so connectivity
            // callbacks come back on the thread that built this monitor.
            ConnectivityMonitor.getInstance(this.context).addListener(this);
            RoamingMonitor.getInstance(this.context).addListener(this);
            CoBrandingManager.getInstance(this.context).addListener(this);
        }

        public void stop() {
            ConnectivityMonitor.getInstance(context).removeListener(this);
            RoamingMonitor.getInstance(context).removeListener(this);
            CoBrandingManager.getInstance(context).removeListener(this);
        }

        public synchronized TrafficPolicy getCurrentPolicy() {
            return current;
        }

        public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
            // The flags change under the lock, and update then takes the lock again on its own.
            synchronized (this) {
                vpnOnMobile = vpnActiveOnMobile;
                vpnOnWifi = vpnActiveOnWifi;
            }
            update();
        }

        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            update();
        }

        @Override
        public void onRoamingChanged() {
            update();
        }

        @Override
        public void onCoBrandingChanged(OperatorInfo operatorInfo) {
            update();
        }

        private void update() {
            TrafficPolicy changed = null;
            synchronized (this) {
                TrafficPolicy policy = buildPolicy();
                // Example: a switch from Wi-Fi to mobile changes connectionType, so the new policy
                // replaces current and is passed on; a roaming callback with nothing new builds an
                // equal policy and nothing happens.
                if (!policy.sameAs(current)) {
                    current = policy;
                    changed = policy;
                }
            }
            // The listener is called after the lock is released, so its work never runs under this
            // monitor's lock.
            if (changed != null && listener != null)
                listener.onPolicyChanged(changed);
        }

        private TrafficPolicy buildPolicy() {
            // Reads the live state of the three sources on each call, while the VPN flags come
            // from the fields that update reads under the lock.
            NetworkInfo networkInfo = ConnectivityMonitor.getInstance(context).getActiveNetworkInfo();
            Category category = Category.from(RoamingMonitor.getInstance(context).getRoamingState());
            return new TrafficPolicy(TimeSpan.now(), fromNetworkInfo(networkInfo), category,
                    CoBrandingManager.getOperatorInfo(context), vpnOnMobile, vpnOnWifi);
        }
    }
}
