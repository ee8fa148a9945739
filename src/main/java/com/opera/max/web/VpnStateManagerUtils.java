/*
 * Helpers around the VPN: choosing the service class, requesting system VPN consent, tracking
 * whether the VPN is effectively active per network type, and switching mobile data. VpnState
 * combines the VPN on/off flag with per-network direct-mode settings and notifies the carrier-type
 * monitor and listeners only when an effective value flips. VpnPreparationActivity hosts a
 * VpnPreparer, which calls prepareVpn, launches the consent intent when one is returned, and ends
 * each attempt in finishInternal. MobileDataSwitcher applies the mobile data state and re-enables
 * mobile data through reflection on ConnectivityManager.
 */
package com.opera.max.web;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.OverlayWarningDialog;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.dialogs.XposedWarningDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.Logger;
import com.opera.max.vpn.NativeVPN;
import com.opera.max.vpn.NativeVPNRunnerService;
import com.opera.max.vpn.NativeVPNService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class VpnStateManagerUtils {
    /**
     * Read once when the class loads; it decides both the service class and whether system
     * preparation is skipped.
     */
    public static final boolean useNativeVpn = NativeVPN.isEnabled();

    public static Class getVpnServiceClass() {
        return useNativeVpn ? NativeVPNRunnerService.class : NativeVPNService.class;
    }

    // True when the user still has to grant VPN permission, or when it can't be determined.
    public static boolean needsVpnPreparation(final Context context) {
        try {
            return prepareVpn(context) != null;
        } catch (VpnPrepareException ignored) {
        }
        return true;
    }


    /**
     * Returns null when no consent is needed, and always null when the native VPN is used. Any
     * Throwable from VpnService.prepare, runtime errors included, becomes VpnPrepareException. The
     * lock on VpnService.class serializes these calls within the process.
     */
    public static Intent prepareVpn(final Context context) throws VpnPrepareException {
        try {
            synchronized (VpnService.class) {
                return useNativeVpn ? null : VpnService.prepare(context);
            }

        } catch (Throwable t) {
            throw new VpnPrepareException();
        }
    }

    /**
     * A network counts as VPN-active only when the VPN is on and direct mode is off for that
     * network. For example, VPN on with mobile direct mode on gives false for mobile, and true for
     * Wi-Fi when Wi-Fi direct mode is off.
     */
    public static class VpnState {
        private final Context appContext;

        private boolean vpnActive;
        private boolean mobileDirectMode;
        private boolean wifiDirectMode;

        private final ListenerList listeners;

        /**
         * Initial values are read once, and no notification is sent for them.
         */
        public VpnState(Context context, VpnStateManager.VpnStateSource vpnStateSource) {
            this.listeners = new ListenerList();

            appContext = context.getApplicationContext();

            vpnActive = vpnStateSource.isVpnOn();
            BoostSettings boostSettings = BoostSettings.getInstance(appContext);
            mobileDirectMode = boostSettings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
            wifiDirectMode = boostSettings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
        }

        synchronized public boolean isVpnActiveOnMobile() {
            return vpnActive && !mobileDirectMode;
        }

        synchronized public boolean isVpnActiveOnWifi() {
            return vpnActive && !wifiDirectMode;
        }

        public void addListener(VpnStateManager.VpnStateListener listener) {
            listeners.add(listener);
        }

        public void removeListener(VpnStateManager.VpnStateListener listener) {
            listeners.remove(listener);
        }

        /**
         * Notifies only when the effective mobile value flips: with the VPN off, toggling direct
         * mode changes the field but sends nothing.
         */
        synchronized public void setMobileDirectMode(boolean directMode) {
            if (directMode != mobileDirectMode) {
                boolean wasVpnActiveOnMobile = isVpnActiveOnMobile();
                mobileDirectMode = directMode;
                if (wasVpnActiveOnMobile != isVpnActiveOnMobile())
                    notifyStateChanged();
            }
        }

        synchronized public void setWifiDirectMode(boolean directMode) {
            if (directMode != wifiDirectMode) {
                boolean wasVpnActiveOnWifi = isVpnActiveOnWifi();
                wifiDirectMode = directMode;
                if (wasVpnActiveOnWifi != isVpnActiveOnWifi())
                    notifyStateChanged();
            }
        }

        /**
         * Both networks are compared before and after the change, and a single notification covers
         * a flip on either or both.
         */
        synchronized public void updateFrom(VpnStateManager.VpnStateSource vpnStateSource) {
            boolean vpnIsOn = vpnStateSource.isVpnOn();
            if (vpnIsOn != vpnActive) {
                boolean wasVpnActiveOnMobile = isVpnActiveOnMobile();
                boolean wasVpnActiveOnWifi = isVpnActiveOnWifi();
                vpnActive = vpnIsOn;
                if (wasVpnActiveOnMobile != isVpnActiveOnMobile() || wasVpnActiveOnWifi != isVpnActiveOnWifi())
                    notifyStateChanged();
            }
        }

        /**
         * Runs while the VpnState lock is held. The carrier monitor is called synchronously with
         * the new values, and each listener has its notifier posted.
         */
        private void notifyStateChanged() {
            StatsManager statsManager = StatsManager.getInstance(appContext);
            CarrierTypes.Monitor carrierTypeMonitor = statsManager.getCarrierTypeMonitor();
            if (carrierTypeMonitor != null) {
                carrierTypeMonitor.onVpnStateChanged(isVpnActiveOnMobile(), isVpnActiveOnWifi());
            }

            listeners.notifyAllListeners();
        }

        /**
         * Listeners are matched by identity, and add does not check for duplicates, so a listener
         * added twice gets two notifiers and needs two removes.
         */
        private class ListenerList {
            private final List<ListenerNotifier> items = new ArrayList<>();

            public synchronized void add(VpnStateManager.VpnStateListener callback) {
                items.add(new ListenerNotifier(callback));
            }

            public synchronized boolean remove(VpnStateManager.VpnStateListener callback) {
                for (int index = 0; index < items.size(); index++) {
                    ListenerNotifier notifier = items.get(index);
                    if (notifier.listener == callback) {
                        // Cancels any pending notification so a removed listener isn't called for
                        // an earlier change.
                        notifier.cancel2();
                        items.remove(index);
                        return true;
                    }
                }

                return false;
            }

            public synchronized void notifyAllListeners() {
                for (ListenerNotifier notifier : items) {
                    notifier.post2();
                }
            }
        }


        private class ListenerNotifier extends HandlerTask {
            private final VpnStateManager.VpnStateListener listener;

            public ListenerNotifier(VpnStateManager.VpnStateListener listener) {
                this.listener = listener;
            }

            @Override
            protected void execute() {
                // Values are read when the task runs, not when it was posted, so a listener sees
                // the state current at that moment.
                listener.onVpnStateChanged(VpnState.this.isVpnActiveOnMobile(), VpnState.this.isVpnActiveOnWifi());
            }
        }
    }

    /**
     * create applies the mobile data state, and start marks the transition finished and enables
     * mobile data. The connectivity callback and the two timers form a second path: a drop in
     * mobile data applies the state, and the transition finishes 7000 ms later.
     */
    public static class MobileDataSwitcher implements ConnectivityMonitor.ConnectivityListener {
        private final Context context;
        private final ConnectivityMonitor monitor;
        private final boolean restoreMobileData;

        private boolean transitionFinished;

        /**
         * Both timers are given the looper of the thread that constructs the switcher.
         */
        private final HandlerTask disableTimer = new HandlerTask(Looper.myLooper()) {
            @Override
            protected void execute() {
                onMobileDataDisabled();
            }
        };

        private final HandlerTask transitionTimer = new HandlerTask(Looper.myLooper()) {
            @Override
            protected void execute() {
                onVpnTransitionFinished();
            }
        };

        private MobileDataSwitcher(Context context, boolean restoreMobileData) {
            this.context = context;
            this.monitor = ConnectivityMonitor.getInstance(this.context);
            this.restoreMobileData = restoreMobileData;
        }

        public static MobileDataSwitcher create(Context context, boolean restoreMobileData) {
            MobileDataSwitcher switcher = new MobileDataSwitcher(context, restoreMobileData);
            // The switcher is returned only when restoreFailed returns true; restoreFailed applies
            // the mobile data state as a side effect.
            return !switcher.restoreFailed() ? null : switcher;
        }

        public void start() {
            onVpnTransitionFinished();
        }

        private void applyMobileDataState() {
            // true starts the VPN service; false only sends the blocked package list.
            if (restoreMobileData) {
                VpnServiceManager.startVpnService(context);
            } else {
                VpnServiceManager.sendBlockedPackages();
            }
        }

        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            if (isMobileDataInactive()) {
                onMobileDataDisabled();
            }
        }

        private boolean restoreFailed() {
            applyMobileDataState();
            return false;
        }

        private void onMobileDataDisabled() {
            Logger.info("VpnStateManagerUtils", "onMobileDataDisabled");
            disableTimer.cancel2();
            monitor.removeListener(this);

            applyMobileDataState();

            // Delay in milliseconds before the transition is treated as finished.
            transitionTimer.postDelayed(7000L);
        }

        private void onVpnTransitionFinished() {
            // transitionFinished makes this run at most once, whether it is reached from start or
            // from transitionTimer.
            if (!transitionFinished) {
                Logger.info("VpnStateManagerUtils", "onVpnTransitionFinished");
                transitionFinished = true;
                transitionTimer.cancel2();

                enableMobileData();
            }
        }

        private boolean isMobileDataConnected() {
            NetworkInfo networkInfo = monitor.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                // DISCONNECTING still counts as connected; DISCONNECTED, SUSPENDED, UNKNOWN or a
                // missing NetworkInfo count as inactive.
                switch (networkInfo.getState()) {
                    case CONNECTED:
                    case CONNECTING:
                    case DISCONNECTING:
                        return true;
                }
            }
            return false;
        }

        private boolean isMobileDataInactive() {
            return !isMobileDataConnected();
        }

        private boolean enableMobileData() {
            return setMobileDataEnabled(true);
        }

        /**
         * Reads the private mService field of the runtime ConnectivityManager class and calls that
         * object's setMobileDataEnabled(boolean). getDeclaredField and getDeclaredMethod find only
         * members declared on that exact class, so a missing member, a refused access or a failed
         * invocation is logged through Logger.wtf and yields false.
         */
        private boolean setMobileDataEnabled(boolean enabled) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                Class<?> cmClass = Class.forName(cm.getClass().getName());
                Field cmConnService = cmClass.getDeclaredField("mService");
                cmConnService.setAccessible(true);

                Object iCmConnService = cmConnService.get(cm);
                Class<?> iCmConnServiceClass = Class.forName(iCmConnService.getClass().getName());
                Method setMobileDataEnabled = iCmConnServiceClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
                setMobileDataEnabled.setAccessible(true);
                Logger.info("VpnStateManagerUtils", "Mobile data ", (enabled ? "enable" : "disable"));
                setMobileDataEnabled.invoke(iCmConnService, enabled);
                return true;
            } catch (Exception e) {
                Logger.wtf("VpnStateManagerUtils", e);
            }

            return false;
        }
    }

    public static class VpnPrepareException extends Exception {
    }

    /**
     * onPreparationFinished is called at the end of each finished attempt; onPreparationDone
     * follows only when the host is to be notified, which abort skips.
     */
    private static interface VpnPreparationHost {
        Context getHostContext();

        boolean startPrepareIntent(Intent prepareIntent, TimelineDataMode pendingItem);

        void onPreparationFinished(boolean success);

        void onPreparationDone();
    }

    public static interface VpnPreparationCallback {
        void prepare(TimelineDataMode pendingItem) throws VpnPrepareException;

        boolean canPrepareVpn();
    }

    /**
     * prepare launches the system consent dialog with request code 0. A result other than
     * RESULT_CANCELED finishes with the stored pendingItem, while a cancellation is deferred to
     * onResume so warning dialogs can be shown first.
     */
    public static class VpnPreparationActivity extends BoostBaseActivity
            implements XposedWarningDialog.XposedWarningDismissListener, OverlayWarningDialog.DismissListener,
            VpnPreparationHost, VpnPreparationCallback {
        private final VpnPreparer preparer = new VpnPreparer(this);
        private final boolean finishWhenDone;
        private boolean resumePending;
        private long startTime;

        private TimelineDataMode pendingItem;

        private boolean touchObscured;

        public VpnPreparationActivity(boolean finishWhenDone) {
            this.finishWhenDone = finishWhenDone;
        }

        @Override
        protected void onResume() {
            super.onResume();
            // If the last touch was obscured, the overlay warning is tried first, then the Xposed
            // warning with the time elapsed since the dialog opened. If neither is shown, the
            // attempt ends as cancelled with no pending item; a dismissed warning ends it through
            // finishIfInProgress.
            if (resumePending) {
                boolean shown = false;
                if (touchObscured)
                    shown = OverlayWarningDialog.showIfNeeded(this, this);

                if (!shown)
                    shown = XposedWarningDialog.showXposedWarningIfNeeded(this, SystemClock.elapsedRealtime() - startTime, this);

                if (!shown)
                    preparer.onActivityResult2(Activity.RESULT_CANCELED, null);

                resumePending = false;
            }

        }

        @Override
        public boolean canPrepareVpn() {
            return needsVpnPreparation(this);
        }

        @Override
        public void prepare(TimelineDataMode pendingItem) throws VpnPrepareException {
            preparer.prepare(pendingItem);
        }

        /**
         * Ends any preparation in progress as a failure, notifying the host, and returns whether
         * one was running.
         */
        public boolean isPreparing() {
            return preparer.finishIfInProgress();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Recorded on each touch so onResume knows whether the last touch reached a window
            // covered by another.
            touchObscured = (event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED;
            return super.dispatchTouchEvent(event);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    resumePending = true;
                } else {
                    preparer.onActivityResult2(resultCode, pendingItem);
                }
            }
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // abort fails an attempt still in progress without calling onPreparationDone.
            preparer.abort();
        }

        @Override
        public boolean startPrepareIntent(Intent prepareIntent, TimelineDataMode pendingItem) {
            boolean result = true;
            // Stored before launching so onActivityResult can pass it to the preparer.
            this.pendingItem = pendingItem;
            try {
                startActivityForResult(prepareIntent, 0);
                startTime = SystemClock.elapsedRealtime();
            } catch (ActivityNotFoundException e) {
                assert (false);
                e.printStackTrace();
                result = false;
            }

            return result;

        }

        @Override
        public Context getHostContext() {
            return this;
        }

        @Override
        public void onPreparationFinished(boolean success) {

        }

        @Override
        public void onPreparationDone() {
            if (finishWhenDone) {
                finish();
            }
        }

        @Override
        public void onDismissed2() {
            preparer.finishIfInProgress();
        }

        @Override
        public void onDismissed() {
            preparer.finishIfInProgress();
        }

    }

    private static class VpnPreparer {
        private final VpnPreparationHost host;
        private boolean inProgress;

        public VpnPreparer(VpnPreparationHost host) {
            this.host = host;
        }

        /**
         * A call while an attempt is in progress does nothing beyond the assert, which fires only
         * with assertions enabled. A null intent means consent is already granted, so the attempt
         * finishes at once with success. On VpnPrepareException the attempt is ended as failed
         * before the exception is rethrown.
         */
        public void prepare(TimelineDataMode pendingItem) throws VpnPrepareException {
            if (inProgress) {
                assert (false);
            } else {
                inProgress = true;
                try {
                    Intent intent = prepareVpn(host.getHostContext());
                    if (intent != null) {
                        if (!host.startPrepareIntent(intent, pendingItem))
                            finish2(false, null);
                    } else {
                        finish2(true, pendingItem);
                    }
                } catch (VpnPrepareException e) {
                    finish2(false, null);
                    throw e;
                }
            }
        }

        public void onActivityResult2(int resultCode, TimelineDataMode pendingItem) {
            assert (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED);

            // Only RESULT_OK counts as success.
            finish2(resultCode == Activity.RESULT_OK, pendingItem);
        }

        public boolean finishIfInProgress() {
            if (inProgress) {
                finishInternal(false, true, null);
                return true;
            }
            return false;
        }

        public void abort() {
            if (inProgress) {
                finishInternal(false, false, null);
            }
        }

        private void finish2(boolean success, TimelineDataMode pendingItem) {
            finishInternal(success, true, pendingItem);
        }

        /**
         * inProgress is cleared first, so finishes after the first are ignored. Example: a
         * pendingItem that includes mobile but not Wi-Fi turns on mobile savings only, then
         * onPrepared is reported. A failure reports onPreparationFailed and leaves savings
         * unchanged.
         */
        private void finishInternal(boolean success, boolean notifyHost, TimelineDataMode pendingItem) {
            assert (inProgress);
            if (inProgress) {
                inProgress = false;
                final Context context = host.getHostContext();
                if (success) {
                    if (pendingItem != null) {
                        if (pendingItem.includesMobile())
                            VpnSettings.setMobileSavingsOn(true);
                        if (pendingItem.includesWifi())
                            VpnSettings.setWifiSavingsOn(true);
                    }

                    VpnStateManager.getInstance(context).getPreparationListener().onPrepared();
                } else {
                    VpnStateManager.getInstance(context).getPreparationListener().onPreparationFailed();
                }

                host.onPreparationFinished(success);
                if (notifyHost)
                    host.onPreparationDone();
            }
        }
    }
}
