package com.opera.max;

import android.app.Application;
import android.content.Context;

import com.opera.max.sdk.SdkCallerRegistry;
import com.opera.max.util.SimCardTracker;
import com.opera.max.vpn.PacketEngine;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.web.DataPlanCycle;
import com.opera.max.web.Ipv6Monitor;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.TimeManager;

/**
 * The application: keeps the process-wide context and creates, in order, the singletons and
 * services the rest of the app expects to be running.
 */
public class BoostApplication extends Application {
    private static BoostApplication instance;
    private static boolean initialized;
    private static boolean vpnLoaded;

    // Legacy (old package) hooks are on only while an old install is being migrated.
    public static boolean legacyEnabled;

    public static BoostApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    public static Context a() {
        return getAppContext();
    }

    /**
     * False when start-up did not complete (the VPN engine could not be loaded); the UI then asks
     * for a phone restart.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isVpnLoaded() {
        return vpnLoaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        VpnConfig.init(this);
        vpnLoaded = PacketEngine.load();
        AppStateMonitor.init(this);
        DeviceStateMonitor.init(this);
        TimeManager.getInstance();
        DataPlanCycle.getInstance(this);
        LocaleUtils.getInstance();
        Ipv6Monitor.getInstance(this);
        RoamingMonitor.getInstance(this);
        NetworkBlockMonitor.getInstance(this);
        SdkCallerRegistry.init(this);
        SimCardTracker.getInstance(this);

        initialized = vpnLoaded;
    }
}
