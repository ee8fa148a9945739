/*
 * A bound Android service that exposes two data-saving modes, "mobile_savings" and "wifi_savings",
 * to remote clients through the stub that onBind returns. onCreate builds the cached MaxMode
 * snapshots from BoostSettings and string resources and registers settings, locale and VPN
 * listeners, which onDestroy removes again. Those listeners replace the snapshots and notify
 * registered ModesListeners through the shared callbacks list. Stats calls turn a flag mask into a
 * carrier filter for a StatsManager TotalMonitor: queryDataStats reads totals once, while
 * subscribeDataStats keeps the monitor in statsSubscriptions, keyed by the listener's binder. A
 * BinderWatcher then pushes fresh totals on monitor updates until a push fails.
 */
package com.opera.max.global.sdk.modes;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.opera.max.BoostUIService;
import com.opera.max.R;
import com.opera.max.sdk.SdkCallerRegistry;
import com.opera.max.sdk.SdkCallerRegistry.SdkType;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.BoostSettings.BooleanSetting;
import com.opera.max.ui.v2.BoostSettings.IntSetting;
import com.opera.max.ui.v2.BoostSettings.NoOpListener;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.DataSaverState.VpnListener;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.LocaleUtils.LocaleListener;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TotalMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WhitelistManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModesService extends Service {
    /**
     * The fixed list that getModes returns; these two ids are the only ones that getMode,
     * setModeEnabled and the quality lookups accept.
     */
    private static final List modeIds = Arrays.asList("mobile_savings", "wifi_savings");

    /**
     * Replaced by reassignment (withEnabled, withName) instead of being changed in place, and
     * volatile so that stub calls on other threads read the latest assigned snapshot.
     */
    private volatile MaxMode mobileMode;
    private volatile StatsManager statsManager;
    /**
     * The last value computed by updateVpnState; it is compared there so that clients hear only
     * about real changes.
     */
    private volatile boolean vpnEnabled;
    private volatile MaxMode wifiMode;
    /**
     * The locale the current mode names were loaded for; localeListener compares against it so
     * names are reloaded only when the locale string actually differs.
     */
    private String currentLocale;
    /**
     * Keeps the mode snapshots and the client notifications in step with BoostSettings; registered
     * in onCreate and removed in onDestroy.
     */
    private NoOpListener settingsListener = new NoOpListener() {
        @Override
        public void onBooleanChanged(BooleanSetting s, boolean v) {
            if (s == BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                // The setting records direct mode, so the savings mode counts as enabled when it
                // is false: v true yields withEnabled(false).
                ModesService.this.mobileMode = ModesService.this.mobileMode.withEnabled(!v);
                ModesService.this.broadcastModeChange("mobile_savings");
            } else if (s == BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                ModesService.this.wifiMode = ModesService.this.wifiMode.withEnabled(!v);
                ModesService.this.broadcastModeChange("wifi_savings");
            } else if (s == BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN) {
                ModesService context = ModesService.this;
                // Once the first-run flag turns true, auto start is switched on if it was off, and
                // the UI service is refreshed so it picks that up.
                if (v && !VpnSettings.isAutoStart(context)) {
                    VpnSettings.setAutoStart(context, true);
                    BoostUIService.refresh(context);
                }
                // registerVpnCallback attaches nothing until the first-run flag is set, so it is
                // retried here. refreshVpnState then reports the new state, because updateVpnState
                // treats the VPN as off until first run is shown.
                ModesService.this.registerVpnCallback();
                ModesService.this.refreshVpnState();
            }
        }

        @Override
        public void onIntChanged(IntSetting s, int v) {
            // Forwards quality changes as a (kind, mode, value) triple. qualityToLevel gives 0 for
            // image, 1 for video and 2 for audio, and normalizeLevel turns stored values outside
            // 0..3 into -1.
            if (s == IntSetting.AUDIO_QUALITY_ON_MOBILE || s == IntSetting.VIDEO_QUALITY_ON_MOBILE || s == IntSetting.IMAGE_QUALITY_ON_MOBILE) {
                int level = ModesService.qualityToLevel(s);
                int flags = ModesService.normalizeLevel(v);
                if (level != -1 && flags != -1) {
                    ModesService.this.broadcastQuality(level, "mobile_savings", flags);
                }
            } else if (s == IntSetting.AUDIO_QUALITY_ON_WIFI || s == IntSetting.VIDEO_QUALITY_ON_WIFI || s == IntSetting.IMAGE_QUALITY_ON_WIFI) {
                int level2 = ModesService.qualityToLevel(s);
                int flags2 = ModesService.normalizeLevel(v);
                if (level2 != -1 && flags2 != -1) {
                    ModesService.this.broadcastQuality(level2, "wifi_savings", flags2);
                }
            }
        }
    };

    private final LocaleListener localeListener = new LocaleListener() {
        @Override
        public void onLocaleChanged() {
            String locale = LocaleUtils.getCurrentLocale();
            // Mode names come from string resources, so on a real locale change both snapshots are
            // renamed and a change notification goes out for each mode.
            if (!StringUtils.areEqual(ModesService.this.currentLocale, locale)) {
                ModesService.this.currentLocale = locale;
                ModesService.this.mobileMode = ModesService.this.mobileMode.withName(ModesService.this.getString(R.string.v2_mode_mobile_savings));
                ModesService.this.broadcastModeChange("mobile_savings");
                ModesService.this.wifiMode = ModesService.this.wifiMode.withName(ModesService.this.getString(R.string.v2_mode_wifi_savings));
                ModesService.this.broadcastModeChange("wifi_savings");
            }
        }
    };
    private final VpnListener vpnListener = new VpnListener() {
        @Override
        public void onStateChanged() {
            ModesService.this.refreshVpnState();
        }
    };
    /**
     * The connect work posted by connectVpn. Before the first-run experience has been shown, it
     * only opens the createMadIntent3 activity. After that, it clears the user-disconnect flag. It
     * then opens the createMadIntent13 activity when VPN preparation is needed or the
     * DataSaverState flags are anything other than 0 or 8; otherwise it asks VpnStateManager to
     * start directly.
     */
    private final HandlerTask vpnAction = new HandlerTask() {
        @Override
        protected void execute() {
            ModesService context = ModesService.this;
            if (!VpnSettings.isFirstRunExperienceShown(context)) {
                ModesService.this.startActivity(LaunchIntents.createMadIntent3(context));
            } else {
                // Undoes the flag that disconnectVpn sets, so that an earlier user disconnect does
                // not outlast this request.
                VpnSettings.setDisconnectedByUser(context, false);
                int vpnState = DataSaverState.getInstance(context).getFlags();
                if (VpnStateManagerUtils.needsVpnPreparation(context) || !(vpnState == 0 || vpnState == 8)) {
                    ModesService.this.startActivity(LaunchIntents.createMadIntent13(context));
                } else {
                    VpnStateManager.requestStart();
                }
            }
        }
    };
    /**
     * Remote ModesListener clients. RemoteCallbackList itself drops entries whose client process
     * has died.
     */
    private final RemoteCallbackList callbacks;
    /**
     * Stops vpnListener from being added to DataSaverState twice; it is changed only by
     * registerVpnCallback and unregisterVpnCallback.
     */
    private boolean vpnCallbackRegistered;
    /**
     * Stats subscriptions keyed by the listener's IBinder, so subscribing the same listener again
     * replaces its entry instead of adding a second one. Every read and write of this map happens
     * while holding its lock.
     */
    private final Map statsSubscriptions;
    private final BoostSettings modeSettings;
    private volatile WhitelistManager whitelistManager;

    public ModesService() {
        this.callbacks = new RemoteCallbackList();
        this.statsSubscriptions = new HashMap();
        this.modeSettings = BoostSettings.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new stub. Every method first checks that the Modes SDK is enabled in
        // SdkCallerRegistry; when it is not, the method returns null, false or -1, or does
        // nothing.
        return new ModesService2.ModesServiceStub() {

            @Override
            public List getModes() {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return null;
                }
                return modeIds;
            }

            @Override
            public MaxMode getMode(String modeId) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return null;
                }
                return ModesService.this.getMode(modeId);
            }

            @Override
            public boolean isEnabled() {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return false;
                }
                // Reports the first-run flag, not the VPN state; isRunning reports the cached VPN
                // state.
                return ModesService.this.isFirstRunShown();
            }

            @Override
            public void clearAll() {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    // Only sets the first-run flag to true; what follows from that is handled by
                    // settingsListener.
                    ModesService.this.markFirstRunShown();
                }
            }

            @Override
            public String getPackageName() {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return null;
                }
                // Returns the link from getEulaUrl, which a subclass may override.
                return ModesService.this.getEulaUrl();
            }

            @Override
            public String getVersion() {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return null;
                }
                // Returns the link from getPrivacyUrl, which a subclass may override.
                return ModesService.this.getPrivacyUrl();
            }

            @Override
            public void setUids(int[] ids) {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    // The analytics event is logged only on a change from disabled to enabled, but
                    // the whitelist is replaced on every call.
                    if (!ModesService.this.whitelistManager.isEnabled()) {
                        ModesService.logEvent(ModesService.this, AnalyticsTracker.AnalyticsEvent.MODES_API_WHITELIST_ENABLED);
                    }
                    ModesService.this.enableWhitelist(ids);
                }
            }

            @Override
            public void shutdown() {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    // Logged only when a whitelist was active, but disableWhitelist runs on every
                    // call.
                    if (ModesService.this.whitelistManager.isEnabled()) {
                        ModesService.logEvent(ModesService.this, AnalyticsTracker.AnalyticsEvent.MODES_API_WHITELIST_DISABLED);
                    }
                    ModesService.this.disableWhitelist();
                }
            }

            @Override
            public boolean registerDataListener(long start, long end, int flags, DataUpdateListener listener) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return false;
                }
                return ModesService.this.subscribeDataStats(start, end, flags, listener);
            }

            @Override
            public void addDataListener(DataUpdateListener listener) {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    // Removes the stats subscription held under this listener's binder, if there
                    // is one.
                    ModesService.this.unsubscribeDataStats(listener);
                }
            }

            @Override
            public int getUidFlags(int appId, String modeId) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return -1;
                }
                return ModesService.this.getQualityLevel(appId, modeId);
            }

            @Override
            public boolean checkPermission(int appId, String modeId, int flags) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return false;
                }
                // Stores a quality value: appId picks the kind (0 image, 1 video, 2 audio), modeId
                // picks the network, and flags must be 0..3.
                return ModesService.this.setQualityLevel(appId, modeId, flags);
            }

            @Override
            public boolean setModeEnabled(String modeId, boolean enabled) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return false;
                }
                // Logged before the id is checked, so unknown mode ids are tracked too, even
                // though setModeEnabled then returns false.
                ModesService.logModeEvent(ModesService.this, modeId, enabled);
                return ModesService.this.setModeEnabled(modeId, enabled);
            }

            @Override
            public boolean isRunning() {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return false;
                }
                // Returns the cached flag maintained by refreshVpnState rather than reading
                // DataSaverState.
                return ModesService.this.isVpnEnabled();
            }

            @Override
            public void load() {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    ModesService.logEvent(ModesService.this, AnalyticsTracker.AnalyticsEvent.MODES_API_CONNECT_VPN);
                    // Connecting goes through vpnAction, so the result may be an activity being
                    // opened rather than an immediate start.
                    ModesService.this.connectVpn();
                }
            }

            @Override
            public void save() {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    ModesService.logEvent(ModesService.this, AnalyticsTracker.AnalyticsEvent.MODES_API_DISCONNECT_VPN);
                    // Disconnecting only sets the user-disconnect flag in VpnSettings.
                    ModesService.this.disconnectVpn();
                }
            }

            @Override
            public DataStats getStats(long start, long end, int flags) {
                if (!SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    return null;
                }
                ModesService.logEvent(ModesService.this, AnalyticsTracker.AnalyticsEvent.MODES_API_GET_DATA_STATS);
                // A one-time read; an invalid flag mask or end value yields zeros instead of null.
                return ModesService.this.queryDataStats(start, end, flags);
            }

            @Override
            public void addListener(ModesListener listener) {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    ModesService.this.registerListener(listener);
                }
            }

            @Override
            public void removeListener(ModesListener listener) {
                if (SdkCallerRegistry.isSdkEnabled(SdkType.ModesSDK)) {
                    ModesService.this.unregisterListener(listener);
                }
            }
        };
    }

    @Override
    public void onCreate() {
        // Initialised first, because every stub call queries SdkCallerRegistry.
        SdkCallerRegistry.init(getApplicationContext());
        LocaleUtils.getInstance().addListener(localeListener);
        BoostSettings.getInstance(this).addListener(settingsListener);
        // Attaches only if the first-run experience was already shown; otherwise settingsListener
        // does it later.
        registerVpnCallback();
        // Recorded before the mode names are loaded, so later locale events compare against the
        // locale those names came from.
        this.currentLocale = LocaleUtils.getCurrentLocale();
        this.mobileMode = new MaxMode("mobile_savings", getString(R.string.v2_mode_mobile_savings), !this.modeSettings.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        this.wifiMode = new MaxMode("wifi_savings", getString(R.string.v2_mode_wifi_savings), !this.modeSettings.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI));
        // Sets vpnEnabled without a broadcast, because no client can be registered before onBind.
        updateVpnState();
        this.statsManager = StatsManager.getInstance(this);
        this.whitelistManager = WhitelistManager.getInstance(this);
        BoostUIService.refresh(this);
        logEvent(this, AnalyticsTracker.AnalyticsEvent.MODES_API_SERVICE_CREATE);
    }

    @Override
    public void onDestroy() {
        // kill unregisters every ModesListener and makes later register calls on this list fail,
        // so nothing is notified during teardown.
        this.callbacks.kill();
        unsubscribeAll();
        unregisterVpnCallback();
        BoostSettings.getInstance(this).removeListener(settingsListener);
        LocaleUtils.getInstance().removeListener(localeListener);
        logEvent(this, AnalyticsTracker.AnalyticsEvent.MODES_API_SERVICE_DESTROY);
    }

    private MaxMode getMode(String id) {
        if (StringUtils.areEqual(id, "mobile_savings")) {
            return this.mobileMode;
        }
        if (StringUtils.areEqual(id, "wifi_savings")) {
            return this.wifiMode;
        }
        return null;
    }

    /**
     * Any id other than the two modes returns false without writing a setting.
     */
    private boolean setModeEnabled(String id, boolean enabled) {
        if (StringUtils.areEqual(id, "mobile_savings")) {
            this.modeSettings.setBooleanSetting(BooleanSetting.MOBILE_SAVINGS, enabled);
            return true;
        } else if (!StringUtils.areEqual(id, "wifi_savings")) {
            return false;
        } else {
            this.modeSettings.setBooleanSetting(BooleanSetting.WIFI_SAVINGS, enabled);
            return true;
        }
    }

    private void registerListener(ModesListener listener) {
        if (listener != null) {
            this.callbacks.register(listener);
        }
    }

    private void unregisterListener(ModesListener listener) {
        if (listener != null) {
            this.callbacks.unregister(listener);
        }
    }

    private boolean isVpnEnabled() {
        return this.vpnEnabled;
    }

    private void connectVpn() {
        this.vpnAction.post2();
    }

    private void disconnectVpn() {
        VpnSettings.setDisconnectedByUser(this, true);
    }

    /**
     * The monitor is created without a handler and read only once; a null from requestStats means
     * invalid input and gives DataStats(0, 0, 0).
     */
    private DataStats queryDataStats(long start, long end, int flags) {
        TotalMonitor monitor = requestStats(this.statsManager, start, end, flags, null);
        if (monitor == null) {
            return new DataStats(0, 0, 0);
        }
        ByteCounts counts = monitor.takeTotals();
        return new DataStats(counts.getRxBytes(), counts.getOtherBytes(), counts.getTxSurplus());
    }

    private boolean isFirstRunShown() {
        return this.modeSettings.getBooleanSetting(BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    private void markFirstRunShown() {
        this.modeSettings.setBooleanSetting(BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN, true);
    }

    protected String getPrivacyUrl() {
        return "http://www.vendor.example/privacy/app/two";
    }

    protected String getEulaUrl() {
        return "http://www.vendor-legal.example/eula/app";
    }

    private void enableWhitelist(int[] ids) {
        this.whitelistManager.setWhitelist(ids, true, false);
    }

    private void disableWhitelist() {
        this.whitelistManager.disable();
    }

    /**
     * Replaces any earlier subscription for the same binder, creates a monitor whose BinderWatcher
     * pushes updates, marks it active and pushes once. A null listener, null binder, rejected
     * filter or failed first push returns false, and in the last case the entry is removed again.
     */
    private boolean subscribeDataStats(long start, long end, int flags, DataUpdateListener listener) {
        if (listener == null) {
            return false;
        }
        IBinder binder = listener.asBinder();
        if (binder == null) {
            return false;
        }
        synchronized (this.statsSubscriptions) {
            // Runs while holding the map lock; Java locks are reentrant, so the nested
            // synchronized in unsubscribeBinder does not block.
            unsubscribeDataStats(listener);
            BinderWatcher watcher = new BinderWatcher(binder);
            TotalMonitor monitor = requestStats(this.statsManager, start, end, flags, watcher);
            if (monitor == null) {
                return false;
            }
            monitor.setActive(true);
            StatsSubscription subscription = new StatsSubscription(monitor, listener);
            this.statsSubscriptions.put(binder, subscription);
            // pushStats returns true when the monitor has nothing new yet, so a subscription with
            // no data so far still counts as registered.
            if (!subscription.pushStats()) {
                unsubscribeBinder(binder);
                return false;
            }
            return true;
        }
    }

    private void unsubscribeDataStats(DataUpdateListener listener) {
        if (listener != null) {
            unsubscribeBinder(listener.asBinder());
        }
    }

    /**
     * Cancelling closes the monitor and kills the subscription's own callback list before the
     * entry is removed.
     */
    private void unsubscribeBinder(IBinder binder) {
        if (binder != null) {
            synchronized (this.statsSubscriptions) {
                StatsSubscription subscription = (StatsSubscription) this.statsSubscriptions.get(binder);
                if (subscription != null) {
                    subscription.cancel();
                    this.statsSubscriptions.remove(binder);
                }
            }
        }
    }

    /**
     * Cancels every subscription and empties the map; called from onDestroy.
     */
    private void unsubscribeAll() {
        synchronized (this.statsSubscriptions) {
            for (StatsSubscription subscription : (Collection<StatsSubscription>) this.statsSubscriptions.values()) {
                subscription.cancel();
            }
            this.statsSubscriptions.clear();
        }
    }

    /**
     * appId selects the kind and modeId the network; for example, (2, "mobile_savings") reads
     * AUDIO_QUALITY_ON_MOBILE. An unknown pair, or a stored value outside 0..3, gives -1.
     */
    private int getQualityLevel(int appId, String modeId) {
        IntSetting setting = qualityFromLevel(appId, modeId);
        if (setting != null) {
            return normalizeLevel(this.modeSettings.getIntSetting(setting));
        }
        return -1;
    }

    /**
     * Only values 0..3 are accepted. Any other value, or an appId/modeId pair with no matching
     * setting, returns false without writing; for example, (0, "wifi_savings", 3) writes 3 to
     * IMAGE_QUALITY_ON_WIFI.
     */
    boolean setQualityLevel(int appId, String modeId, int quality) {
        int normalized;
        switch (quality) {
            case 0:
                normalized = 0;
                break;
            case 1:
                normalized = 1;
                break;
            case 2:
                normalized = 2;
                break;
            case 3:
                normalized = 3;
                break;
            default:
                normalized = -1;
                break;
        }
        if (normalized < 0) {
            return false;
        }
        IntSetting setting = qualityFromLevel(appId, modeId);
        if (setting == null) {
            return false;
        }
        this.modeSettings.setIntSetting(setting, normalized);
        return true;
    }

    /**
     * Passes 0..3 through unchanged and maps every other value to -1.
     */
    private static int normalizeLevel(int quality) {
        switch (quality) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Maps a quality setting to the kind index that qualityFromLevel uses, ignoring the network:
     * image 0, video 1, audio 2, and -1 for any other setting.
     */
    private static int qualityToLevel(IntSetting setting) {
        switch (setting) {
            case AUDIO_QUALITY_ON_MOBILE:
            case AUDIO_QUALITY_ON_WIFI:
                return 2;
            case IMAGE_QUALITY_ON_MOBILE:
            case IMAGE_QUALITY_ON_WIFI:
                return 0;
            case VIDEO_QUALITY_ON_MOBILE:
            case VIDEO_QUALITY_ON_WIFI:
                return 1;
            default:
                return -1;
        }
    }

    /**
     * A level of 3 or more, a negative level or an unknown mode id falls through to null.
     */
    private static IntSetting qualityFromLevel(int level, String modeId) {
        if (StringUtils.areEqual(modeId, "mobile_savings")) {
            switch (level) {
                case 0:
                    return IntSetting.IMAGE_QUALITY_ON_MOBILE;
                case 1:
                    return IntSetting.VIDEO_QUALITY_ON_MOBILE;
                case 2:
                    return IntSetting.AUDIO_QUALITY_ON_MOBILE;
            }
        } else if (StringUtils.areEqual(modeId, "wifi_savings")) {
            switch (level) {
                case 0:
                    return IntSetting.IMAGE_QUALITY_ON_WIFI;
                case 1:
                    return IntSetting.VIDEO_QUALITY_ON_WIFI;
                case 2:
                    return IntSetting.AUDIO_QUALITY_ON_WIFI;
            }
        }
        return null;
    }

    /**
     * Flag bit 1 selects cellular, 2 selects Wi-Fi and 4 selects other carriers; for example,
     * flags 5 gives cellular plus other. Flags 0 or 8 leave the set empty, so null is returned, as
     * it also is for endMs of 0 or less.
     */
    private static TotalMonitor requestStats(StatsManager manager, long startMs, long endMs, int flags, MonitorHandler handler) {
        Set<CarrierType> filteredCarriers = new HashSet<>(3);
        if ((flags & 1) != 0) {
            filteredCarriers.add(CarrierType.CARRIER_CELLULAR);
        }
        if ((flags & 2) != 0) {
            filteredCarriers.add(CarrierType.CARRIER_WIFI);
        }
        if ((flags & 4) != 0) {
            filteredCarriers.add(CarrierType.CARRIER_OTHER);
        }
        if (filteredCarriers.isEmpty() || endMs <= 0) {
            return null;
        }
        // A negative start is treated as 0; for example, -100 becomes 0.
        long start = startMs < 0 ? 0 : startMs;
        // Clamp the duration so that start + duration cannot overflow.
        long durationMs = endMs;
        // For example, with start 10 and endMs Long.MAX_VALUE, the duration becomes Long.MAX_VALUE
        // - 10.
        if (durationMs > Long.MAX_VALUE - start) {
            durationMs = Long.MAX_VALUE - start;
        }
        return manager.createTotalMonitor(new TimeSpan(start, durationMs), TrafficFilter.ofConnectionTypes((CarrierType[]) filteredCarriers.toArray(new CarrierType[filteredCarriers.size()])), handler);
    }

    /**
     * The VPN counts as enabled only after first run has been shown and while DataSaverState is
     * not disconnected. Returns true only when the cached value actually changed.
     */
    private boolean updateVpnState() {
        boolean enabled = false;
        if (VpnSettings.isFirstRunExperienceShown(this) && !DataSaverState.getInstance(this).isDisconnected()) {
            enabled = true;
        }
        if (this.vpnEnabled == enabled) {
            return false;
        }
        this.vpnEnabled = enabled;
        return true;
    }

    /**
     * Broadcasts only on a real change, so repeated DataSaverState events with the same outcome
     * stay silent.
     */
    private void refreshVpnState() {
        if (updateVpnState()) {
            broadcastVpnState(this.vpnEnabled);
        }
    }

    private void registerVpnCallback() {
        // Waits until first run has been shown; the flag keeps repeated calls from onCreate and
        // settingsListener from adding vpnListener twice.
        if (!this.vpnCallbackRegistered && VpnSettings.isFirstRunExperienceShown(this)) {
            DataSaverState.getInstance(this).addListener(this.vpnListener);
            this.vpnCallbackRegistered = true;
        }
    }

    private void unregisterVpnCallback() {
        if (this.vpnCallbackRegistered) {
            DataSaverState.getInstance(this).removeListener(this.vpnListener);
            this.vpnCallbackRegistered = false;
        }
    }

    /**
     * beginBroadcast must be matched by finishBroadcast before the next broadcast can start. A
     * RemoteException from one client is ignored so that the rest are still notified.
     */
    private void broadcastModeChange(String modeId) {
        int n = this.callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) this.callbacks.getBroadcastItem(i)).onModeChanged(modeId);
            } catch (RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    private void broadcastVpnState(boolean enabled) {
        int n = this.callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) this.callbacks.getBroadcastItem(i)).onEnabledChanged(enabled);
            } catch (RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    /**
     * The first argument carries the kind index from qualityToLevel, and the last carries the
     * normalized quality value.
     */
    private void broadcastQuality(int appId, String modeId, int quality) {
        int n = this.callbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                ((ModesListener) this.callbacks.getBroadcastItem(i)).onStatusChanged(appId, modeId, quality);
            } catch (RemoteException e) {
            }
        }
        this.callbacks.finishBroadcast();
    }

    /**
     * All Modes API events go through trackVpnEvent.
     */
    private static void logEvent(Context context, AnalyticsEvent e) {
        AnalyticsTracker.trackVpnEvent(context, e);
    }

    /**
     * Attaches the mode id as the MODE custom dimension to the enabled or disabled event.
     */
    private static void logModeEvent(Context context, String modeId, boolean enabled) {
        AnalyticsTracker.trackVpnEventWithDimension(context, enabled ? AnalyticsEvent.MODES_API_MODE_ENABLED : AnalyticsEvent.MODES_API_MODE_DISABLED, AnalyticsTracker.CustomDimension.MODE, modeId);
    }

    /**
     * Holds one monitor and one listener in its own RemoteCallbackList, so a failed push affects
     * only this subscription.
     */
    private static class StatsSubscription {
        private final RemoteCallbackList callbacks = new RemoteCallbackList();
        private TotalMonitor request;

        public StatsSubscription(TotalMonitor monitor, DataUpdateListener listener) {
            this.request = monitor;
            this.callbacks.register(listener);
        }

        /**
         * Can be called more than once: the monitor is closed only the first time, and kill leaves
         * the listener unreachable for later pushes.
         */
        public void cancel() {
            if (this.request != null) {
                this.request.close();
                this.request = null;
            }
            this.callbacks.kill();
        }

        // Returns false when no listener is left or one of them could not be reached.
        public boolean pushStats() {
            int n;
            int i = 0;
            boolean dead = false;
            // Having nothing new to send counts as success, so an idle subscription is kept.
            if (this.request == null || !this.request.isDirty()) {
                return true;
            }
            ByteCounts counts = this.request.takeTotals();
            DataStats stats = new DataStats(counts.getRxBytes(), counts.getOtherBytes(), counts.getTxSurplus());
            n = this.callbacks.beginBroadcast();
            while (true) {
                if (i >= n) {
                    break;
                }
                // Set before each call and cleared only after it returns, so a RemoteException
                // leaves it true when the loop stops.
                dead = true;
                try {
                    ((DataUpdateListener) this.callbacks.getBroadcastItem(i)).onDataUpdated(stats);
                    dead = false;
                    i++;
                } catch (RemoteException e) {
                    break;
                }
            }
            this.callbacks.finishBroadcast();
            // n is 0 once the listener's process has died and RemoteCallbackList has dropped it,
            // which makes the caller remove the subscription.
            if (n == 0) {
                return false;
            }
            return !dead;
        }
    }

    /**
     * Stores the binder instead of the subscription, so each update looks up the current entry and
     * does nothing once that binder has been unsubscribed or replaced.
     */
    private class BinderWatcher extends MonitorHandler {
        private final IBinder binder;

        public BinderWatcher(IBinder binder) {
            // Hands the main handler to MonitorHandler.
            super(MainHandler.getInstance().getHandler());
            this.binder = binder;
        }

        @Override
        public void onUpdate(Monitor monitor) {
            synchronized (ModesService.this.statsSubscriptions) {
                StatsSubscription subscription = (StatsSubscription) ModesService.this.statsSubscriptions.get(this.binder);
                // Takes the same lock as subscribe and unsubscribe. A failed push, meaning no
                // listener is left or one could not be reached, removes the subscription.
                if (subscription != null && !subscription.pushStats()) {
                    ModesService.this.unsubscribeBinder(this.binder);
                }
            }
        }
    }
}
