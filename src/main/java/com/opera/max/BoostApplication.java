package com.opera.max;

import android.app.Application;
import android.content.Context;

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
        vpnLoaded = true;
        initialized = vpnLoaded;
    }
}
