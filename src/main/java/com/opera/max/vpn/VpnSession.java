/*
 * Runs one packet-engine session and keeps it in step with the app. start registers the session as
 * a listener with the connectivity monitor, apps cache, usage collector, direct-mode settings,
 * boost settings and VpnServiceManager, pushes the current uid map, blocked uids and direct modes,
 * and only then starts the engine with the configured server and client id. While it runs,
 * app-side changes are re-sent to the engine and engine callbacks go back to the app.
 * onEngineStopped undoes the registrations, flushes pending usage once more, reports the
 * disconnect and then tells the owner.
 */
package com.opera.max.vpn;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;

import com.opera.max.interop.DataUsageInterop;
import com.opera.max.interop.service.VpnServiceManager;
import com.opera.max.interop.state.AppsCache;
import com.opera.max.interop.state.DirectModeSettings;
import com.opera.max.interop.state.ServiceEvents;
import com.opera.max.interop.state.UsageCollector;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.TurboClient;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.StatsManager;
import com.opera.max.web.VpnStateManager;

import java.util.Collection;

/**
 * One run of the packet engine inside this process (interop off): hands the engine the app state
 * it needs (uids, blocked packages, direct modes) through the interop state classes, hands back
 * what the engine collects (usage, blocked packages) to the app, and reports the connection to
 * VpnStateManager. Used by both VPN services.
 */
class VpnSession implements PacketEngine.Callback, ServiceEvents.Listener, AppsCache.ChangeListener,
        UsageCollector.FlushListener, DirectModeSettings.DirectModeListener, ConnectivityMonitor.ConnectivityListener {
    /**
     * The service hosting the session; onSessionEnded is called last in onEngineStopped, after the
     * disconnect is reported, so the owner can drop its reference and stop itself.
     */
    interface Owner {
        void onSessionEnded();
    }

    private final Context context;
    private final Owner owner;
    private final PacketEngine engine = new PacketEngine(this);
    /**
     * Set by stop before the engine is stopped, so onEngineStopped can report the disconnect as
     * VPN-caused even when the engine itself did not request it.
     */
    private boolean stoppedByVpn;
    private final ApplicationManager applicationManager;
    private final StatsManager statsManager;
    private final BoostSettings boostSettings;
    private final DirectModeSettings directModeSettings;
    /**
     * Copies the two direct-mode settings into DirectModeSettings as they change; the session's
     * DirectModeSettings listener then re-sends both modes to the engine. Any other setting is
     * ignored.
     */
    private final BoostSettings.NoOpListener settingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
            if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
                directModeSettings.setDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_MOBILE, value);
            else if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI)
                directModeSettings.setDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_WIFI, value);
        }
    };

    VpnSession(Context context, Owner owner) {
        this.context = context.getApplicationContext();
        this.owner = owner;
        applicationManager = ApplicationManager.getInstance(this.context);
        statsManager = StatsManager.getInstance(this.context);
        boostSettings = BoostSettings.getInstance(this.context);
        directModeSettings = DirectModeSettings.getInstance(this.context);
    }

    boolean isRunning() {
        return engine.isRunning();
    }

    void start(ParcelFileDescriptor tunnel) {
        AppsCache appsCache = AppsCache.getInstance();
        // The uid-to-package map is loaded first, so the cache holds current uids when the blocked
        // set is stored and read back as uids just below.
        appsCache.updateUidPackages(applicationManager.getUidsWithPackages());
        sendBlockedPackages();
        ConnectivityMonitor.getInstance(context).addListener(this);
        appsCache.setChangeListener(this);
        UsageCollector.getInstance().setFlushListener(this);

        // The initial direct modes are copied before this session listens to DirectModeSettings,
        // so these writes do not call onDirectModeChanged; sendDirectModes sends them once
        // explicitly instead.
        directModeSettings.setDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_MOBILE,
                boostSettings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE));
        directModeSettings.setDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_WIFI,
                boostSettings.getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI));
        directModeSettings.addListener(this);
        boostSettings.addListener(settingsListener);
        sendDirectModes();

        VpnServiceManager.setListener(this);
        VpnConfig config = VpnConfig.getInstance();
        // The engine starts last, after every listener and initial state is in place; the tunnel
        // is null when NativeVPNRunnerService starts the session.
        engine.start(tunnel, config.connectionInfo.getServer(), config.clientId);
    }

    /**
     * vpnRequested: the VPN side ends the session (the system revoked the VPN), not the app.
     */
    void stop(boolean vpnRequested) {
        // Recorded before engine.stop, because the stop can lead to onEngineStopped, which reads
        // it.
        stoppedByVpn = vpnRequested;
        engine.stop();
    }

    @Override
    public void onEngineStarted() {
        VpnStateManager.getInstance(context).getServiceConnection().onConnected();
    }

    @Override
    public void onEngineStopped(boolean engineRequested) {
        // Cleared only if the listener is still this session, so a newer session's registration
        // stays in place.
        if (VpnServiceManager.getListener() == this)
            VpnServiceManager.setListener(null);
        boostSettings.removeListener(settingsListener);
        directModeSettings.removeListener(this);
        ConnectivityMonitor.getInstance(context).removeListener(this);
        AppsCache.getInstance().setChangeListener(null);
        UsageCollector.getInstance().setFlushListener(null);
        // One last flush, run after the flush listener is removed, so usage counted since the
        // previous flush is still recorded.
        onFlush();
        // Reports true when the engine requested the stop or the system revoked the VPN
        // (stop(true)); a stop from the app reports false.
        VpnStateManager.getInstance(context).getServiceConnection().onDisconnected(engineRequested || stoppedByVpn);
        owner.onSessionEnded();
    }

    // A server push the engine received: handed to the app's data channel handling.
    @Override
    public void onDataChannelMessage(int channelId, byte[] payload) {
        TurboClient.onDataChannelMessage(channelId, payload);
    }

    // The server handed out a session cookie: kept in the VPN configuration.
    @Override
    public void onSessionCookie(String cookie) {
        // Saved only when the cookie differs, which includes a change to or from null.
        if (VpnConfig.getInstance().updateCookie(cookie))
            VpnConfig.save(context);
    }

    // The blocked package set changed on the app side.
    @Override
    public void onEvent() {
        sendBlockedPackages();
    }

    // The network changed: the block set of the new network applies.
    @Override
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        sendBlockedPackages();
    }

    @Override
    public void dumpDiagnostics(String path) {
        engine.dumpDiagnostics(path);
    }

    // The engine dropped traffic of blocked packages.
    @Override
    public void onChanged() {
        // Drains the packages the cache noted and hands them to ApplicationManager.
        applicationManager.onPackagesBlocked(AppsCache.getInstance().drainNotifiedPackages().packages);
    }

    // Usage the engine counted is recorded by the app.
    @Override
    public void onFlush() {
        // Takes the counters pending since the last flush; plain counters record foreground and
        // background bytes, and extended ones also record total bytes.
        DataUsageInterop.PackageUsageCollection usage = UsageCollector.getInstance().takePending();
        for (DataUsageInterop.PackageDataCounter counter : (Collection<DataUsageInterop.PackageDataCounter>) usage.packageCounters.values()) {
            statsManager.recordPackageUsage(counter.getPackageName(), counter.getForegroundBytes(), counter.getBackgroundBytes());
        }
        for (DataUsageInterop.PackageExtendedDataCounter counter : (Collection<DataUsageInterop.PackageExtendedDataCounter>) usage.extendedPackageCounters.values()) {
            statsManager.recordExtendedPackageUsage(counter.getPackageName(), counter.getForegroundBytes(),
                    counter.getTotalBytes(), counter.getBackgroundBytes());
        }
    }

    @Override
    public void onDirectModeChanged(DirectModeSettings.DirectMode directMode, boolean enabled) {
        sendDirectModes();
    }

    private void sendBlockedPackages() {
        // The network picks the block list: for example, on Wi-Fi isMobileType is false, so
        // isNetworkConnected returns false and the Wi-Fi list is used; only a connected mobile
        // network selects the mobile list.
        int networkType = ConnectivityMonitor.getInstance(context).getNetworkType();
        AppsCache appsCache = AppsCache.getInstance();
        appsCache.setBlockedPackages(applicationManager.getBlockedPackages(NetworkStateManager.isNetworkConnected(networkType)));
        engine.setBlockedUids(appsCache.getBlockedUids());
    }

    private void sendDirectModes() {
        // Both flags always go together, so a change to either mode resends the pair.
        engine.setDirectMode(directModeSettings.isDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_MOBILE),
                directModeSettings.isDirectModeEnabled(DirectModeSettings.DirectMode.DIRECT_MODE_ON_WIFI));
    }
}
