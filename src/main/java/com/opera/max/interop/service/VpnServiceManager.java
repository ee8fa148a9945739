/*
 * Static entry point that keeps at most one VpnServiceBridge per process. When isEnabled() is
 * true, connect builds the bridge and returns its stub, disconnect stops it, and blocked-package
 * notices go over the bridge. Otherwise those notices go to a registered ServiceEvents listener.
 * It also starts the VPN service and checks whether that service is running under this app's uid.
 */
package com.opera.max.interop.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.interop.InteropFlags;
import com.opera.max.interop.state.ServiceEvents;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.List;

public class VpnServiceManager extends InteropFlags {
    private static VpnServiceBridge bridge;
    private static ServiceEvents.Listener listener;
    
    /**
     * Returns null when not enabled. A later call reuses the existing bridge and therefore returns
     * the same stub.
     */
    public static IBinder connect(Context context) {
        IBinder binder = null;
        if (isEnabled()) {
            assert bridge == null;
            if (bridge == null)
                bridge = new VpnServiceBridge(context);
            binder = bridge.getStub();
        }
        return binder;
    }
    
    /**
     * Stops the bridge but keeps the object, so a later connect hands back the same stub.
     */
    public static void disconnect() {
        if (isEnabled()) {
            assert bridge != null;
            if (bridge != null)
                bridge.stop();
        }
    }

    public static void startVpnService(Context context) {
        context.startService(new Intent(context, VpnStateManagerUtils.getVpnServiceClass()));
    }
    
    public static void sendBlockedPackages() {
        if (isEnabled()) {
            assert bridge != null;
            if (bridge != null)
                bridge.sendBlockedPackages();
        } else {
            assert listener != null;
            if (listener != null)
                listener.onEvent();
        }
    }
    
    public static void setListener(ServiceEvents.Listener listener) {
        VpnServiceManager.listener = listener;
    }
    
    public static ServiceEvents.Listener getListener() {
        return listener;
    }
    
    /**
     * Scans every running service for one whose class name matches the VPN service and whose uid
     * is this app's. It reports true only when that service is not restarting (restarting == 0). A
     * null list or no match gives false.
     */
    public static boolean isServiceRunning(Context context) {
        final ActivityManager activityMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = activityMgr.getRunningServices(Integer.MAX_VALUE);
        boolean running = false;
        if (services != null) {
            String vpnServiceName = VpnStateManagerUtils.getVpnServiceClass().getCanonicalName();
            for (ActivityManager.RunningServiceInfo curService : services) {
                if (curService.service.getClassName().equals(vpnServiceName)) {
                    if (curService.uid == context.getApplicationInfo().uid) {
                        return (curService.restarting == 0);
                    }
                }
            }
        }
        return running;
    }
}
