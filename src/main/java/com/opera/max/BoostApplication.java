package com.opera.max;

import android.app.Application;
import android.content.Context;

import com.opera.max.ads.AdInitializer;
import com.opera.max.boost.DataWastedNotifier;
import com.opera.max.boost.Meters;
import com.opera.max.global.sdk.quicksettings.QuickSettingsManager;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.PassManager;
import com.opera.max.recommend.RecommendedAppsManager;
import com.opera.max.sdk.SdkCallerRegistry;
import com.opera.max.ui.lockscreen.LockscreenManager;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.AnalyticsTrackerManager;
import com.opera.max.util.AppsFlyerTracker;
import com.opera.max.util.OspReporter;
import com.opera.max.util.SimCardTracker;
import com.opera.max.util.StatsManager360;
import com.opera.max.util.UsageTracker;
import com.opera.max.vpn.PacketEngine;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.DataPlanCycle;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.DataUsageTracker;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.Ipv6Monitor;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.MigrationChecker;
import com.opera.max.web.MigrationClient;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.VpnStateManager;

/**
 * The application: keeps the process-wide context and creates, in order, the singletons and
 * services the rest of the app expects to be running.
 */
public class BoostApplication extends Application {
    private static BoostApplication instance;
    private static boolean initialized;
    private static boolean vpnLoaded;

    // Legacy (old package) hooks are on while an old install's data is still to be migrated (as
    // found at start).
    public static boolean legacyEnabled;

    // Polls the server for a forced update while the app runs.
    private ForceUpdateManager forceUpdateManager;

    public static BoostApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Context getContext() {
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

        // Settings first: the singletons below read them.
        BoostSettings.getInstance(this);

        // The VPN client's configuration and its packet engine.
        VpnConfig.init(this);
        vpnLoaded = PacketEngine.load();

        // Device, app and analytics state.
        AppStateMonitor.init(this);
        DeviceStateMonitor.init(this);
        AnalyticsTrackerManager.init(this);

        // The usage data layer.
        TimeManager.getInstance();
        ApplicationManager.getInstance(this);
        StatsManager.getInstance(this);
        DataUsageTracker.getInstance();
        DataPlanCycle.getInstance(this);
        TimelineSubscriptionManager.getInstance(this).start();

        // The VPN and savings state, and the system conditions it depends on.
        VpnStateManager.getInstance(this);
        DataSaverState.getInstance(this);
        forceUpdateManager = new ForceUpdateManager(this);
        MigrationChecker.getInstance(this);
        legacyEnabled = MigrationClient.getInstance(this).needsMigration();
        LocaleUtils.getInstance();
        TetheringManager.getInstance(this);
        ThirdPartyVpnManager.getInstance();
        Ipv6Monitor.getInstance(this);
        RoamingMonitor.getInstance(this);
        NetworkBlockMonitor.getInstance(this);

        // SDKs other apps call, operator and passes, reporting, recommendations.
        SdkCallerRegistry.init(this);
        SimCardTracker.getInstance(this);
        PassManager.getInstance(this);
        CoBrandingManager.init(this);
        OspReporter.getInstance(this).checkPeriods();
        StatsManager360.getInstance().start();
        // Configures AppsFlyer, which MainActivity starts tracking, from the usage-reports setting.
        AppsFlyerTracker.configureAppsFlyer(BoostSettings.getInstance(this).sendUsageReports.get());
        UsageTracker.getInstance().startTracking();
        RecommendedAppsManager.getInstance(this).start();

        // The boost meters, then what follows them.
        Meters.getInstance().start();
        DataWastedNotifier.getInstance().register();

        // The ad SDK.
        AdInitializer.getInstance().initialize(this);

        // The quick settings tile, the charging lockscreen, the savings notification.
        QuickSettingsManager.refreshEnabled(this);
        QuickSettingsManager.getInstance(this).enable();
        LockscreenManager.getInstance().enable();
        BoostUIService.start(this);
        PreinstallDiscovery.onApplicationStart(this);

        // Starts the VPN service when savings are wanted.
        VpnStateManager.refresh();

        initialized = vpnLoaded;
    }
}
