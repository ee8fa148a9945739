/*
 * Links this app process with a separate VPN service over Binder. The service calls into
 * ServiceStub, and the bridge sends app state back through a binder that the service hands over. A
 * get-state transaction (code 1) attaches that binder, registers connectivity, application and
 * boost-setting listeners, and replies with the uid map, the blocked packages and both direct-mode
 * flags. From then on, listener callbacks send one-way transactions when the network type, app
 * data or a direct-mode setting changes, while incoming transactions feed usage counters, blocked
 * packages and uids into local managers. A shutdown transaction, or any RemoteException on an
 * outgoing call, detaches: the binder is nulled and all four listeners are removed.
 */
package com.opera.max.interop.service;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.opera.max.interop.AppsInterop;
import com.opera.max.interop.DataUsageInterop;
import com.opera.max.interop.InteropFlags;
import com.opera.max.interop.ListenerHub;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.vpn.NetworkStateManager;
import com.opera.max.web.AppIdTracker;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.ManagerObserver;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;

import java.util.Collection;

public class VpnServiceBridge extends InteropFlags {
    private final Context context;
    private final ServiceStub stub;
    private final StatsManager usageManager;
    private final ConnectivityMonitor connectivityMonitor;
    private final ApplicationManager applicationManager;
    private final ManagerObserver managerObserver;
    /**
     * Binder received from the service in attach; non-null means connected. Every outgoing send
     * checks it first, so nothing is sent between detach and the next attach.
     */
    private IBinder binder;
    // -1 until a network type has been seen
    private int networkId = -1;
    /**
     * Created with the constructing thread's looper; connectivity and application listener
     * callbacks are delivered on that looper.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Last direct-mode values known to the service. Change handlers compare against these so that
     * only real changes are transmitted.
     */
    private volatile boolean directModeMobile;
    private volatile boolean directModeWifi;
    private final BoostSettings directModeManager;
    /**
     * Every connectivity change goes through onNetworkChanged, which drops notifications where the
     * network type did not change.
     */
    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            onNetworkChanged();
        }
    };
    /**
     * Any application-manager event resends the blocked packages computed for the current network.
     */
    private final ListenerHub.Listener appsListener = new ListenerHub.Listener() {
        @Override
        public void onEvent() {
            sendNetworkState();
        }
    };
    /**
     * Receives every boolean setting change, but forwards only the two direct-mode settings, each
     * through its own change check.
     */
    private final BoostSettings.NoOpListener directModeListener = new BoostSettings.NoOpListener() {
        @Override 
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
            if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
                onDirectModeMobileChanged();
            else if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)
                onDirectModeWifiChanged();
        }
    };
    
    /**
     * Only collects the singletons and builds the stub. No listener is registered until the
     * service sends code 1 and attach runs.
     */
    public VpnServiceBridge(final Context context) {
        this.context = context;
        this.usageManager = StatsManager.getInstance(context);
        this.connectivityMonitor = ConnectivityMonitor.getInstance(context);
        this.applicationManager = ApplicationManager.getInstance(context);
        this.directModeManager = BoostSettings.getInstance(context);
        this.stub = new ServiceStub();
        // Sends the full uid and blocked-package state whenever the application manager changes;
        // it starts listening only in attach.
        this.managerObserver = new ManagerObserver(context) {
            @Override
            public void onManagerChanged(ApplicationManager manager) {
                sendAppState(manager);
            }
        };
    }
    
    /**
     * Handed out as the IBinder the service transacts against; incoming calls arrive in
     * ServiceStub.onTransact.
     */
    public IBinder getStub() {
        return stub;
    }
    
    public void stop() {
        detach(false);
    }
    
    /**
     * Sends code 3 with an empty parcel as a bare signal; does nothing while detached.
     */
    public synchronized void sendBlockedPackages() {
        if (isConnected()) {
            Parcel data = Parcel.obtain();
            try {
                // One-way call with a null reply, so the caller does not wait for the service.
                binder.transact(3, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed transaction is treated as the service being gone: detach with
                // vpnRequested false, which drops all listeners.
                detach(false);
            }
            // Reached after both success and failure, because the catch does not return, so the
            // parcel is always recycled.
            data.recycle();
        }
    }
    
    /**
     * Writes the uid map and then the blocked packages. The service must read them in this order,
     * which is also the order of the first two fields in handleGetState's reply.
     */
    private synchronized void sendAppState(ApplicationManager manager) {
        assert isConnected();
        if (isConnected()) {
            Parcel data = Parcel.obtain();
            manager.getUidsWithPackages().writeToParcel(data, 0);
            // The blocked set depends on whether NetworkStateManager counts the current network
            // type as connected.
            manager.getBlockedPackages(NetworkStateManager.isNetworkConnected(networkId)).writeToParcel(data, 0);
            try {
                binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
                detach(false);
            }
            data.recycle();
        }
    }
    
    private synchronized boolean isNetworkConnected() {
        return NetworkStateManager.isNetworkConnected(networkId);
    }
    
    /**
     * Sends only on a real change. For example, a type going from 1 to 0 sends once; a second
     * report of 0 is skipped.
     */
    private synchronized void onNetworkChanged() {
        int networkId = connectivityMonitor.getNetworkType();
        if (this.networkId != networkId) {
            this.networkId = networkId;
            sendNetworkState();
        }
    }
    
    /**
     * Sends only the blocked packages, as code 2. It is skipped while networkId is still -1,
     * meaning no network type has been seen.
     */
    private synchronized void sendNetworkState() {
        assert isConnected();
        if (isConnected() && networkId != -1) {
            Parcel data = Parcel.obtain();
            applicationManager.getBlockedPackages(NetworkStateManager.isNetworkConnected(networkId)).writeToParcel(data, 0);
            try {
                binder.transact(2, data, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
                detach(false);
            }
            data.recycle();
        }
    }
    
    private boolean isDirectModeMobile() {
        return directModeManager.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
    }
    
    private boolean isDirectModeWifi() {
        return directModeManager.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
    }
    
    /**
     * Encodes a boolean as one byte, 1 or 0. handleShutdown reads its flag with the same
     * convention (byte == 1).
     */
    private static void writeBoolean(final Parcel data, boolean value) {
        data.writeByte(value ? (byte)1 : 0);
    }
    
    /**
     * The cached flag is updated even while detached; attach re-reads both settings in any case.
     * Transaction code 4 carries the mobile flag.
     */
    private synchronized void onDirectModeMobileChanged() {
        boolean directModeMobile = isDirectModeMobile();
        if (this.directModeMobile != directModeMobile) {
            this.directModeMobile = directModeMobile;
            if (isConnected()) {
                Parcel data = Parcel.obtain();
                writeBoolean(data, directModeMobile);
                try {
                    binder.transact(4, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    detach(false);
                }
                data.recycle();
            }
        }
    }
    
    /**
     * Same as the mobile variant, but for the Wi-Fi setting, using transaction code 5.
     */
    private synchronized void onDirectModeWifiChanged() {
        boolean directModeWifi = isDirectModeWifi();
        if (this.directModeWifi != directModeWifi) {
            this.directModeWifi = directModeWifi;
            if (isConnected()) {
                Parcel data = Parcel.obtain();
                writeBoolean(data, directModeWifi);
                try {
                    binder.transact(5, data, null, IBinder.FLAG_ONEWAY);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    detach(false);
                }
                data.recycle();
            }
        }
    }
    
    private boolean isConnected() {
        return binder != null;
    }
    
    /**
     * Ignored when already connected, so a repeated get-state keeps the first binder. The binder
     * is stored before the listeners are registered. The change handlers are synchronized on this
     * object, so they cannot run until attach has taken its flag and network snapshots.
     */
    private synchronized void attach(IBinder binder) {
        assert !isConnected();
        if (!isConnected()) {
            this.binder = binder;
            VpnStateManager.getInstance(context).getServiceConnection().onConnected();
            managerObserver.startListening();
            connectivityMonitor.addListener(connectivityListener, handler.getLooper());
            applicationManager.addListener(appsListener, handler.getLooper());
            directModeManager.addListener(directModeListener);
            directModeMobile = isDirectModeMobile();
            directModeWifi = isDirectModeWifi();
            networkId = connectivityMonitor.getNetworkType();
        }
    }
    
    /**
     * vpnRequested is passed to the service connection. It is true only when a shutdown message
     * carried byte 1; failed sends pass false.
     */
    private synchronized void detach(boolean vpnRequested) {
        assert isConnected();
        if (isConnected()) {
            binder = null;
            VpnStateManager.getInstance(context).getServiceConnection().onDisconnected(vpnRequested);
            managerObserver.stopListening();
            applicationManager.removeListener(appsListener);
            connectivityMonitor.removeListener(connectivityListener);
            directModeManager.removeListener(directModeListener);
        }
    }
    
    /**
     * Dispatches the service's transaction codes 1–5. Other codes go to Binder's default handling,
     * which returns false for codes it does not know.
     */
    private class ServiceStub extends Binder {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean handled = true;
            switch (code) {
                case 1:
                    handleGetState(data, reply);
                    break;
                case 2:
                    handleUsageUpdate(data);
                    break;
                case 3:
                    handleBlockedPackages(data);
                    break;
                case 4:
                    handleShutdown(data);
                    break;
                case 5:
                    handleUids(data);
                    break;
                default:
                    handled = super.onTransact(code, data, reply, flags);
                    break;
            }
            
            return handled;
        }
        
        /**
         * Records the basic counters and then the extended ones. A parse error is logged and
         * swallowed, and any counters already recorded stay recorded.
         */
        public void handleUsageUpdate(Parcel data) {
            try {
                DataUsageInterop.PackageUsageCollection packageUsageCollection = (DataUsageInterop.PackageUsageCollection) DataUsageInterop.PackageUsageCollection.CREATOR.createFromParcel(data);
                for (DataUsageInterop.PackageDataCounter packageCounter : (Collection<DataUsageInterop.PackageDataCounter>) packageUsageCollection.packageCounters.values()) {
                    usageManager.recordPackageUsage(packageCounter.getPackageName(), 
                            packageCounter.getForegroundBytes(), packageCounter.getBackgroundBytes());
                }
                for (DataUsageInterop.PackageExtendedDataCounter packageCounter : (Collection<DataUsageInterop.PackageExtendedDataCounter>) packageUsageCollection.extendedPackageCounters.values()) {
                    usageManager.recordExtendedPackageUsage(packageCounter.getPackageName(),
                            packageCounter.getForegroundBytes(),
                            packageCounter.getTotalBytes(), packageCounter.getBackgroundBytes());
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Passes the service's blocked package set to the application manager; malformed data is
         * logged and ignored.
         */
        public void handleBlockedPackages(Parcel data) {
            try {                
                AppsInterop.BlockedPackages blockedPackages = (AppsInterop.BlockedPackages) AppsInterop.BlockedPackages.CREATOR.createFromParcel(data);
                applicationManager.onPackagesBlocked(blockedPackages.packages);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * Attaches before replying, so the flags written are freshly read from the settings, or
         * the cached values if already attached. The reply order is uid map, blocked packages,
         * mobile flag, Wi-Fi flag.
         */
        public void handleGetState(Parcel in, Parcel out) {
            try {
                attach(in.readStrongBinder());
                assert out != null;
                if (out != null) {
                    applicationManager.getUidsWithPackages().writeToParcel(out, 0);
                    applicationManager.getBlockedPackages(isNetworkConnected()).writeToParcel(out, 0);
                    writeBoolean(out, directModeMobile);
                    writeBoolean(out, directModeWifi);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        
        /**
         * The parcel carries a flag byte followed by a final usage collection. Byte 1 means true,
         * any other value means false, and a read failure also gives false. Usage is recorded
         * before detach so it is not lost.
         */
        public void handleShutdown(Parcel data) {
            boolean vpnRequested = true;
            try {
                vpnRequested = (data.readByte() == 1);
            } catch (RuntimeException e) {
                e.printStackTrace();
                vpnRequested = false;
            }
            handleUsageUpdate(data);
            detach(vpnRequested);
        }
        
        /**
         * Replaces the app ids held by AppIdTracker with the uids the service sent; malformed data
         * is logged and ignored.
         */
        public void handleUids(Parcel data) {
            try {
                AppsInterop.Uids uids = (AppsInterop.Uids) AppsInterop.Uids.CREATOR.createFromParcel(data);
                AppIdTracker.getInstance().setAppIds(uids.uids);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        
    }
}
