/*
 * Keeps one ongoing notification in sync with the VPN, pass, connectivity, meter and settings
 * state. start registers every listener and starts the hosting service in the foreground with a
 * bare notification. It then opens two all-time usage monitors and forces a first full refresh.
 * After that, every callback funnels into refreshNotification. That method runs a chain of update
 * methods, each of which stores a fresh snapshot in a field and reports whether it changed. It
 * rebuilds the notification only when something changed or a rebuild is forced. stop unregisters
 * the same listeners, releases the monitors, cancels the pass-expiry alarm and removes the
 * foreground notification.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.opera.max.BoostApplication;
import com.opera.max.BoostUIService;
import com.opera.max.NotificationControlService;
import com.opera.max.R;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.BoostMode;
import com.opera.max.boost.Meters;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.boost.RefillTimer;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.web.ApplicationEvents;
import com.opera.max.interop.ApplicationSetEvents;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.ColorUtils;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.Scheduler;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.ForceUpdateManager;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.Ipv6Monitor;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.NetworkBlockMonitor;
import com.opera.max.web.RoamingMonitor;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TetheringManager;
import com.opera.max.web.ThirdPartyVpnManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebUsageMonitors;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/*
 * Displays and manages Boost's master notification.
 */
public class SavingsMasterNotification {
    /**
     * Each state is produced by resolveState, which tests the conditions in a fixed order: a VPN
     * that is not loaded or not supported wins first, then a required forced update, then the
     * connection blockers. CONNECTED_NORMAL is the only state in which the stats layout with
     * usage, boost and protection cells is built.
     */
    public enum MasterState {
        CONNECTED_NORMAL,
        GEO_IP_BLOCKED,
        FORCE_UPDATE,
        VPN_NOT_LOADED,
        VPN_NOT_SUPPORTED,
        IPV6_ENABLED,
        DISCONNECTED_TURBO_SERVICE_UNAVAILABLE,
        DISCONNECTED_TETHERING,
        DISCONNECTED_CONNECT_TO_CLOUD,
        DISCONNECTED_THIRD_PARTY_VPN,
        DISCONNECTED_BG_DATA_RESTRICTED,
        PASSES_DISABLED_ROAMING
    }

    /**
     * Chooses which launch intent the boost cell opens. It records whether the level shown came
     * from the mobile meter or the Wi-Fi meter.
     */
    private enum BoostButtonMode {
        BOOST_BUTTON_MODE_MOBILE,
        BOOST_BUTTON_MODE_WIFI
    }

    /**
     * Snapshot for the boost cell in Boost mode, written by updateBoostButton and read by
     * buildSingleNotification and RemoteViewsBuilder. It starts at mobile mode with level LOW, so
     * the first real meter reading counts as a change unless it matches those defaults.
     */
    private static class BoostButtonState {
        CharSequence label;
        BoostButtonMode mode;
        BoostMeter.MeterLevel level;

        public BoostButtonState() {
            mode = BoostButtonMode.BOOST_BUTTON_MODE_MOBILE;
            level = BoostMeter.MeterLevel.LOW;
        }
    }

    /**
     * Snapshot for the countdown cell in time-limited modes, written by updateBoostIndicator.
     * urgency starts OFF and text starts null, so the first reading with any text is reported as a
     * change.
     */
    private static class BoostIndicatorState {
        public RefillTimer.TimerLevel urgency;
        public CharSequence text;
        public boolean enabled;

        public BoostIndicatorState() {
            urgency = RefillTimer.TimerLevel.OFF;
        }
    }

    /**
     * Snapshot of the Wi-Fi protection meter, written by updateWifiProtect. It is an inner class
     * rather than a static one because getStatsLabel calls the outer formatUsage. protectLevel
     * starts OFFLINE, so the label reads "-" until a protected state is seen.
     */
    private class WifiProtectState {
        String statsText;
        ProtectMeter.ProtectState protectLevel;

        WifiProtectState() {
            protectLevel = ProtectMeter.ProtectState.OFFLINE;
        }

        /**
         * Shows the formatted byte total only while the state counts as protected. In every other
         * state the cell reads "-", even if statsText still holds an older value.
         */
        CharSequence getStatsLabel() {
            return protectLevel.isProtected() ? formatUsage(true, statsText) : "-";
        }
    }

    /**
     * Flipped by configurationCallbacks whenever it disagrees with UiUtils.isPortrait for the new
     * configuration. No builder in this class reads it.
     */
    private boolean largeScreen;

    /**
     * The single instance. getInstance creates it lazily, and peekInstance returns it, or null,
     * without creating one.
     */
    private static SavingsMasterNotification instance;

    /**
     * Evaluated once at class load. When false, every setButton call gets a null intent, and
     * RemoteViewsBuilder then hides the button.
     */
    private static final boolean jellyBeanOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;

    private final Context context;
    private final NotificationManager notificationManager;
    private final StatsManager usageManager;
    private final AlarmManager alarmManager;

    /**
     * True while the notification is meant to be on screen. It is set by start and by
     * refreshNotification after a notify, and cleared when refreshNotification hides the
     * notification. While it is false, the next visible refresh rebuilds even if nothing changed.
     */
    private boolean foregroundStarted;
    /**
     * Wall-clock time taken in start and passed to setWhen on every rebuild, so the notification's
     * timestamp does not move when the content is refreshed.
     */
    private long startTime;
    /**
     * These three fields form the cache key and value for passesIcon. The bitmap is reused only
     * while the state and the pass list both equal the values stored with it.
     */
    private List cachedPasses;
    private Bitmap cachedIcon;
    private MasterState cachedState;
    /**
     * Null until the first updateConnectionState. After that it holds the last value returned by
     * resolveState, and most update methods do nothing unless it is CONNECTED_NORMAL.
     */
    private MasterState currentState;
    /**
     * Formatted all-time byte totals from updateUsageTexts. They are kept as strings so a change
     * is detected by comparing text, not raw bytes.
     */
    private String mobileUsageText;
    private String wifiUsageText;
    /**
     * Last value read from the MASTER_NOTIFICATION_STATE setting. It decides both visibility,
     * through shouldShowNotification, and priority, through getNotificationPriority.
     */
    private BoostSettings.NotificationState masterNotificationState;
    /**
     * Usage monitors owned by this object. reloadTimelines creates them and releaseTimelines
     * closes them and sets them to null. updateDataUsage dereferences them without a check, so
     * they must exist whenever a refresh runs in CONNECTED_NORMAL with no passes.
     */
    private WebUsageMonitors.TotalMonitor mobileStatsHandle;
    private WebUsageMonitors.TotalMonitor wifiStatsHandle;
    /**
     * Starts null, so the first updateLocale reports a change whenever the current locale is
     * non-null.
     */
    private String localeName;

    /**
     * Built once in the constructor and reused on every rebuild. Which one is attached depends on
     * the state and on whether any passes exist.
     */
    private final PendingIntent defaultIntent;
    private final PendingIntent connectedIntent;
    private final PendingIntent cloudIntent;
    private final PendingIntent cloudConnectIntent;
    private final PendingIntent passesIntent;
    private final PendingIntent passesSettingsIntent;
    private final PendingIntent tetheringIntent;
    private final PendingIntent bgDataIntent;

    /**
     * A single mutable instance, updated in place and handed to RemoteViewsBuilder by reference.
     */
    private final BoostButtonState boostButtonState = new BoostButtonState();

    private final BoostIndicatorState boostIndicatorState = new BoostIndicatorState();

    /**
     * An uptime-based timer that updateBoostIndicator re-arms with the delay until the countdown
     * text changes next. When it fires, a normal refresh runs.
     */
    private final Scheduler.TimerHolder uptimeTimer = new Scheduler.TimerHolder(Scheduler.TimerType.UPTIME);
    private final Scheduler.TimeoutListener uptimeListener =
            new Scheduler.TimeoutListener() {
                @Override
                public void onTimeout() {
                    requestRefresh();
                }
            };

    private final WifiProtectState wifiProtectState = new WifiProtectState();

    /**
     * Connectivity snapshot taken by updateConnectivity, but only while no passes exist and the
     * state is CONNECTED_NORMAL. In other states these fields keep their last values.
     */
    private boolean mobileConnected;
    private boolean wifiConnected;
    private boolean directModeActive;
    /**
     * Number of listable apps blocked on the networks that updateAppCounts checks. Zero is shown
     * as "-".
     */
    private int blockedCount;
    /**
     * Refreshed by updateRoaming before updateConnectionState runs, because resolveState reads it
     * to choose PASSES_DISABLED_ROAMING.
     */
    boolean roaming;
    private boolean boostAvailable;

    /**
     * Active passes as returned by PassQueries. An empty list selects the single-notification
     * layouts, and any other list selects the pass layouts.
     */
    private List passes = Collections.emptyList();

    /**
     * Starts at BoostSettings.defaultBoostMode and is replaced by BoostMode.current() in
     * updateBoostMode. The meter and timer listeners read it to ignore updates for the mode not in
     * use.
     */
    private BoostMode boostMode = BoostSettings.defaultBoostMode;

    /**
     * Tracks at most one pass whose icon is still loading, so the notification can be rebuilt once
     * that icon arrives.
     */
    private final PassWatcher passWatcher = new PassWatcher();

    /**
     * Handed to both usage monitors. Its handler is bound to the main looper, so onUpdate runs on
     * the main thread before it requests a refresh.
     */
    private final WebUsageMonitors.MonitorHandler usageListener = new WebUsageMonitors.MonitorHandler(new Handler(Looper.getMainLooper())) {
        @Override
        public void onUpdate(WebUsageMonitors.Monitor update) {
            requestRefresh();
        }
    };

    /**
     * Scheduled only on the mobile monitor. On a time change it rebuilds both monitors and then
     * runs a refresh that is not forced.
     */
    private final TimeManager.TimeManagerListener timeListener = new TimeManager.TimeManagerListener() {
        @Override
        public void onTimeChanged() {
            reloadTimelines(false);
        }
    };

    /**
     * Keeps the application context, so the singleton does not hold the Service or Activity that
     * first asked for it. All pending intents are created here once.
     */
    private SavingsMasterNotification(Context context) {
        this.context = context.getApplicationContext();
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        this.defaultIntent = LaunchIntents.createPendingMainIntent(context, false);
        this.connectedIntent = LaunchIntents.createPendingIntent0(context);
        this.passesSettingsIntent = LaunchIntents.createPendingIntent11(context);
        this.cloudIntent = LaunchIntents.createPendingIntent10(context);
        this.passesIntent = LaunchIntents.createPendingIntent5(context);
        // Request code 17 keeps this activity intent apart from others created with this context.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, and FLAG_IMMUTABLE
        // stops senders from filling it in.
        this.tetheringIntent = PendingIntent.getActivity(context, 17, TetheringManager.createSettingsIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        this.cloudConnectIntent = LaunchIntents.createPendingIntent3(context);
        this.bgDataIntent = NetworkBlockMonitor.createSettingsPendingIntent(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.usageManager = StatsManager.getInstance(context);
        this.boostButtonState.label = context.getString(R.string.v2_master_notification_boost);

        // Starts true only when the UI service is enabled and the user has not disconnected the
        // VPN. refreshNotification can later clear it, but never sets it back.
        this.boostAvailable = BoostUIService.isEnabled() && !VpnSettings.isDisconnectedByUser(this.context);
    }

    /**
     * Synchronized, so concurrent first calls still create a single instance. The context of a
     * later call is ignored once the instance exists.
     */
    public static synchronized SavingsMasterNotification getInstance(Context context) {
        if (instance == null)
            instance = new SavingsMasterNotification(context);

        return instance;
    }

    /**
     * Lets callers such as TimerReceiver reach the notification without creating it. A null return
     * means start has not been reached through getInstance.
     */
    public static synchronized SavingsMasterNotification peekInstance() {
        return instance;
    }

    /**
     * Must be paired with stop on the same service. A second start without stop would register
     * every listener twice, and each listener would then request refreshes twice.
     */
    public void start(Service service) {
        BoostSettings.getInstance(this.context).addListener(this.stateListener);
        VpnStateManager.getInstance(this.context).addListener(this.vpnListener);
        VpnStateManager.getInstance(this.context).addListener(this.vpnStateListener);
        TetheringManager.getInstance(this.context).addListener(this.tetheringListener);
        ThirdPartyVpnManager.getInstance().addListener(this.thirdPartyVpnListener);
        NetworkBlockMonitor.getInstance(this.context).addListener(this.bgDataListener);
        Ipv6Monitor.getInstance(this.context).addListener(this.savingsListener);
        LocaleUtils.getInstance().addListener(this.localeListener);
        PassManager.getInstance(this.context).addListener(this.passListener);
        PassManager.getInstance(this.context).getPassStore().subscribe(this.passUpdateListener);
        RoamingMonitor.getInstance(this.context).addListener(this.roamingListener);
        ConnectivityMonitor.getInstance(this.context).addListener(this.connectivityListener);
        ApplicationManager.getInstance(this.context).addListener(this.appListener);
        ApplicationManager.getInstance().addApplicationSetListener(this.appSetListener);
        Meters.getInstance().getMobileDataMeter().addListener(this.meterListener);
        Meters.getInstance().getWifiDataMeter().addListener(this.meterListener);
        Meters.getInstance().getSavingsTimerMeter().addListener(this.boostModeListener);
        Meters.getInstance().getWifiProtectMeter().addStateListener(this.protectMeterListener);
        Meters.getInstance().getWifiProtectMeter().addListener(this.protectMeterUpdateListener);
        // The timer is started before any refresh can call schedule on it from
        // updateBoostIndicator.
        this.uptimeTimer.start();
        // The base notification has no state yet, but it satisfies startForeground under the same
        // id. The full notification later replaces it through notify.
        service.startForeground(MASTER_NOTIFICATION_ID, createBaseNotification(this.context));
        this.foregroundStarted = true;
        this.startTime = System.currentTimeMillis();
        // Creates the usage monitors before the first refresh, because updateDataUsage reads them.
        // Passing true forces a full build even if no update method reports a change.
        reloadTimelines(true);
    }

    /**
     * Cancels the pass-expiry alarm first, so TimerReceiver does not fire after teardown. The
     * listeners removed here are the same set that start added.
     */
    public void stop(Service service) {
        this.alarmManager.cancel(getTimerIntent());
        this.passWatcher.unwatch();
        releaseTimelines();
        this.uptimeTimer.stop();

        ConnectivityMonitor.getInstance(this.context).removeListener(this.connectivityListener);
        RoamingMonitor.getInstance(this.context).removeListener(this.roamingListener);
        PassManager.getInstance(this.context).getPassStore().unsubscribe(this.passUpdateListener);
        PassManager.getInstance(this.context).removeListener(this.passListener);
        LocaleUtils.getInstance().removeListener(this.localeListener);
        Ipv6Monitor.getInstance(this.context).removeListener(this.savingsListener);
        NetworkBlockMonitor.getInstance(this.context).removeListener(this.bgDataListener);
        ThirdPartyVpnManager.getInstance().removeListener(this.thirdPartyVpnListener);
        TetheringManager.getInstance(this.context).removeListener(this.tetheringListener);
        VpnStateManager.getInstance(this.context).removeListener(this.vpnStateListener);
        VpnStateManager.getInstance(this.context).removeListener(this.vpnListener);
        BoostSettings.getInstance(this.context).removeListener(this.stateListener);
        ApplicationManager.getInstance(this.context).removeListener(this.appListener);
        ApplicationManager.getInstance().removeApplicationSetListener(this.appSetListener);
        Meters.getInstance().getSavingsTimerMeter().removeListener(this.boostModeListener);
        Meters.getInstance().getMobileDataMeter().removeListener(this.meterListener);
        Meters.getInstance().getWifiDataMeter().removeListener(this.meterListener);
        Meters.getInstance().getWifiProtectMeter().removeStateListener(this.protectMeterListener);
        Meters.getInstance().getWifiProtectMeter().removeListener(this.protectMeterUpdateListener);
        // Passing true also removes the notification that was posted under MASTER_NOTIFICATION_ID.
        service.stopForeground(true);
    }

    /**
     * Started when the notification is to be hidden. Its own handling of the foreground state is
     * not part of this class.
     */
    private void startControlService() {
        this.context.startService(new Intent(this.context, NotificationControlService.class));
    }

    /**
     * Entry point for every listener. It rebuilds only if one of the update methods reports a
     * change.
     */
    private void requestRefresh() {
        refreshNotification(false);
    }

    /**
     * Keeps the cached fields and the visible notification consistent. Every snapshot is updated
     * on each call, whether or not a rebuild follows.
     */
    private void refreshNotification(boolean forceRefresh) {
        // Uses the non-short-circuit | so every update runs even after an earlier one returns
        // true. The order matters: updatePasses and updateRoaming run before
        // updateConnectionState, which reads both. updateConnectionState runs before the methods
        // that check currentState. updateConnectivity runs before updateAppCounts and
        // updateBoostButton, which read the connection flags. updateBoostMode runs before the
        // boost button and indicator updates.
        forceRefresh = updateMasterState() | forceRefresh | updateLocale() | updatePasses() | updateRoaming()
                | updateConnectionState() | updateConnectivity() | updateDataUsage() | updateAppCounts()
                | updateBoostMode() | updateBoostButton() | updateBoostIndicator() | updateWifiProtect();

        // boostAvailable is only ever set to true in the constructor, so once savings are seen
        // running it stays false for the life of this instance. It is cleared after the updates
        // and before shouldShowNotification reads it.
        if (this.boostAvailable && DataSaverState.getInstance(this.context).isEnabled())
            this.boostAvailable = false;

        // Evaluated after boostAvailable may have been cleared, so the result reflects this call's
        // savings state.
        boolean show = shouldShowNotification();
        // Rebuilds when the content changed or a rebuild was forced. It also rebuilds when the
        // notification was hidden before, so showing it again always posts fresh content.
        if (show && (forceRefresh || !this.foregroundStarted)) {
            Notification notification = buildNotification(this.currentState, this.passes);
            this.notificationManager.notify(MASTER_NOTIFICATION_ID, notification);
            this.foregroundStarted = true;
        }

        // Hides the notification only once. foregroundStarted goes false here, so later hidden
        // refreshes do not start the control service again.
        if (!show && this.foregroundStarted) {
            startControlService();
            this.foregroundStarted = false;
        }
    }

    /**
     * Compares enum values by identity. For example, switching the setting from default to
     * PinnedToTop returns true, and the rebuild then gets PRIORITY_MAX.
     */
    private boolean updateMasterState() {
        boolean result = false;
        BoostSettings.NotificationState state = BoostSettings.NotificationState.fromValue(
                BoostSettings.getInstance(this.context).getIntSetting(BoostSettings.IntSetting.MASTER_NOTIFICATION_STATE));

        if (this.masterNotificationState != state) {
            this.masterNotificationState = state;
            result = true;
        }

        return result;
    }

    /**
     * Reads the current locale twice: once to compare and once to store. It returns true so that
     * text drawn from resources is rebuilt in the new language.
     */
    private boolean updateLocale() {
        boolean result = false;
        if (!StringUtils.areEqual(this.localeName, LocaleUtils.getCurrentLocale())) {
            this.localeName = LocaleUtils.getCurrentLocale();
            result = true;
        }

        return result;
    }

    /**
     * Passes true for isAppPassUser whenever at least one pass exists. That lets the pass-only
     * states win when passes are present.
     */
    private boolean updateConnectionState() {
        boolean result = false;
        MasterState newState = resolveState(this.context, !this.passes.isEmpty());

        if (newState != this.currentState) {
            this.currentState = newState;
            result = true;
        }

        return result;
    }

    /**
     * Starts from the most basic failure and narrows as each check passes. For example, a loaded
     * and supported VPN with no forced update, not disconnected by the user, prepared and enabled,
     * with no tethering, no third-party VPN, no background block and no IPv6, but with
     * PERIODIC_GEOIP_CHECK_ENABLED true, yields GEO_IP_BLOCKED. A user disconnect or an unprepared
     * VPN leaves DISCONNECTED_CONNECT_TO_CLOUD.
     */
    private MasterState resolveState(Context context, boolean isAppPassUser) {
        MasterState result = MasterState.VPN_NOT_LOADED;
        if (BoostApplication.isVpnLoaded()) {
            result = MasterState.VPN_NOT_SUPPORTED;
            if (VpnStateManager.getInstance(context).isVpnSupported()) {
                result = MasterState.DISCONNECTED_CONNECT_TO_CLOUD;
                // A required forced update overrides every connection state below it, but only
                // after VPN support has been confirmed.
                if (ForceUpdateManager.isForceUpdateRequired()) {
                    result = MasterState.FORCE_UPDATE;
                } else if (!VpnSettings.isDisconnectedByUser(context) && VpnStateManager.isVpnPrepared()
                        && VpnStateManager.getInstance(context).isEnabled()) {
                    // The blockers are tested in a fixed order, and the first match wins. For
                    // example, tethering together with a third-party VPN reports
                    // DISCONNECTED_TETHERING.
                    if (TetheringManager.getInstance(context).isTethering()) {
                        result = MasterState.DISCONNECTED_TETHERING;
                    } else if (ThirdPartyVpnManager.getInstance().isActive()) {
                        result = MasterState.DISCONNECTED_THIRD_PARTY_VPN;
                    } else if (NetworkBlockMonitor.getInstance(context).isBlocked()) {
                        result = MasterState.DISCONNECTED_BG_DATA_RESTRICTED;
                    } else if (Ipv6Monitor.getInstance(context).isIpv6Enabled()) {
                        result = MasterState.IPV6_ENABLED;
                    } else if (BoostSettings.getInstance(context).getBooleanSetting(
                            BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED)) {
                        // The GEO_IP_BLOCKED state follows directly from the
                        // PERIODIC_GEOIP_CHECK_ENABLED setting being true. Nothing else is checked
                        // for it here.
                        result = MasterState.GEO_IP_BLOCKED;
                    } else if (isAppPassUser && !BoostSettings.getInstance(context).getBooleanSetting(
                            BoostSettings.BooleanSetting.TURBO_SERVICE_AVAILABLE)) {
                        result = MasterState.DISCONNECTED_TURBO_SERVICE_UNAVAILABLE;
                    } else if (isAppPassUser && this.roaming) {
                        // Reached only with passes present, so users without passes never get
                        // PASSES_DISABLED_ROAMING. The single-notification builders have no layout
                        // for this state.
                        result = MasterState.PASSES_DISABLED_ROAMING;
                    } else {
                        result = MasterState.CONNECTED_NORMAL;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Asks PassQueries for the pass list with true as its second argument. The returned list
     * replaces the cached one only when it differs.
     */
    private boolean updatePasses() {
        boolean result = false;
        List passes = PassQueries.getPasses(PassManager.getInstance(this.context), true);

        // Uses List.equals, so it compares the passes element by element, in order. A list with
        // the same passes in a new order counts as a change.
        if (!this.passes.equals(passes)) {
            this.passes = passes;
            result = true;
        }

        return result;
    }

    /**
     * Only ROAMING_YES counts as roaming. Every other RoamingState value is treated as not
     * roaming.
     */
    private boolean updateRoaming() {
        boolean result = false;
        boolean isRoaming = RoamingMonitor.getInstance(this.context).getRoamingState()
                == RoamingMonitor.RoamingState.ROAMING_YES;

        if (this.roaming != isRoaming) {
            this.roaming = isRoaming;
            result = true;
        }

        return result;
    }

    /**
     * Usage is read only for the connected stats layout without passes. In any other case the
     * usage strings keep their last values and no change is reported.
     */
    private boolean updateDataUsage() {
        boolean result = false;
        if (this.passes.isEmpty()) {
            switch (this.currentState) {
                case CONNECTED_NORMAL:
                    // Reads the current totals from the monitors, which reloadTimelines must
                    // already have created.
                    WebUsageMonitors.ByteCounts mobile = this.mobileStatsHandle.takeTotals();
                    WebUsageMonitors.ByteCounts wifi = this.wifiStatsHandle.takeTotals();
                    result = updateUsageTexts(mobile, wifi);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * The connection flags are refreshed only where the stats layout uses them. One change among
     * the three flags is enough for a rebuild.
     */
    private boolean updateConnectivity() {
        boolean result = false;
        if (this.passes.isEmpty() && this.currentState == MasterState.CONNECTED_NORMAL) {
            ConnectivityMonitor cm = ConnectivityMonitor.getInstance(this.context);
            boolean mobileConnected = cm.isMobileConnected();
            boolean wifiConnected = cm.isWifiConnected();
            boolean directModeActive = isDirectModeActive(this.context);

            if (this.mobileConnected != mobileConnected || this.wifiConnected != wifiConnected
                    || this.directModeActive != directModeActive) {
                this.mobileConnected = mobileConnected;
                this.wifiConnected = wifiConnected;
                this.directModeActive = directModeActive;
                result = true;
            }
        }

        return result;
    }

    /**
     * Counts listable apps that are fully blocked or background-blocked on the networks being
     * checked. For example, five listable apps with two blocked on Wi-Fi give 2 while on Wi-Fi
     * only.
     */
    private boolean updateAppCounts() {
        boolean result = false;

        if (this.passes.isEmpty() && this.currentState == MasterState.CONNECTED_NORMAL) {
            // The argument 3 is passed through to ApplicationManager.getApps unchanged. The set is
            // cast to AppInfo elements for the loop below.
            Set apps = ApplicationManager.getInstance().getApps(3);
            // Wi-Fi rules are checked when Wi-Fi is up or mobile is down, so with no connection at
            // all the Wi-Fi count is still used. Mobile rules are checked only when a network is
            // connected and Wi-Fi is not.
            boolean checkWifi = this.wifiConnected || !this.mobileConnected;
            boolean checkMobile = UiUtils.isNetworkConnected(this.context) && !this.wifiConnected;

            int blocked_count = 0;
            for (ApplicationManager.AppInfo info : (Set<ApplicationManager.AppInfo>) apps) {
                // && binds tighter than ||, so an app counts when it is listable and either the
                // mobile branch or the Wi-Fi branch holds. Each app adds at most one to the count.
                if (info.isListable() && (checkMobile && (info.isBlocked(true) || info.isBackgroundBlocked(true))
                        || checkWifi && (info.isBlocked(false) || info.isBackgroundBlocked(false)))) {
                    blocked_count++;
                }
            }

            if (this.blockedCount != blocked_count) {
                this.blockedCount = blocked_count;
                result = true;
            }
        }

        return result;
    }

    /**
     * BoostMode.current() is compared by identity, so only a switch between modes reports a
     * change.
     */
    private boolean updateBoostMode() {
        boolean result = false;

        BoostMode newMode = BoostMode.current();
        if (newMode != this.boostMode) {
            this.boostMode = newMode;
            result = true;
        }

        return result;
    }

    /**
     * Used only in Boost mode with no passes while connected. A change in either the level bucket
     * or the source meter triggers a rebuild, and a change in the percent alone does not.
     */
    private boolean updateBoostButton() {
        boolean result = false;
        if (this.passes.isEmpty() && this.currentState == MasterState.CONNECTED_NORMAL
                && this.boostMode.isBoost()) {
            int percent;
            BoostButtonMode newMode;
            if (this.mobileConnected) {
                // Mobile connectivity always takes precedence
                percent = Meters.getInstance().getMobileDataMeter().getLevel();
                newMode = BoostButtonMode.BOOST_BUTTON_MODE_MOBILE;
            } else if (!this.wifiConnected && UiUtils.isNetworkConnected(context)) {
                // With neither mobile nor Wi-Fi connected but UiUtils reporting a network, the
                // lower of the two percentages is shown. For example, mobile 40 and Wi-Fi 70 give
                // mobile at 40, and mobile 80 and Wi-Fi 30 give Wi-Fi at 30. Ties go to mobile.
                percent = Meters.getInstance().getMobileDataMeter().getLevel();
                int wifiPercent = Meters.getInstance().getWifiDataMeter().getLevel();
                if (percent <= wifiPercent) {
                    newMode = BoostButtonMode.BOOST_BUTTON_MODE_MOBILE;
                } else {
                    newMode = BoostButtonMode.BOOST_BUTTON_MODE_WIFI;
                    percent = wifiPercent;
                }
            } else {
                // Covers Wi-Fi connected, or no network at all. Both cases read the Wi-Fi meter.
                newMode = BoostButtonMode.BOOST_BUTTON_MODE_WIFI;
                percent = Meters.getInstance().getWifiDataMeter().getLevel();
            }

            // Buckets the percent into a MeterLevel, so small changes within one bucket cause no
            // rebuild.
            BoostMeter.MeterLevel newLevel = BoostMeter.MeterLevel.fromPercent(percent);
            if (this.boostButtonState.level != newLevel || this.boostButtonState.mode != newMode) {
                this.boostButtonState.level = newLevel;
                this.boostButtonState.mode = newMode;
                result = true;
            }
        }

        return result;
    }

    /**
     * Used only in time-limited modes with no passes while connected. A change in urgency, in the
     * enabled flag or in the text triggers a rebuild.
     */
    private boolean updateBoostIndicator() {
        boolean result = false;
        if (this.passes.isEmpty() && this.currentState == MasterState.CONNECTED_NORMAL
                && this.boostMode.isTimeLimited()) {
            // The indicator counts as enabled only on a non-Wi-Fi connection. RemoteViewsBuilder
            // uses this flag to choose which intent the cell opens.
            boolean enabled =
                    !this.wifiConnected && UiUtils.isNetworkConnected(this.context);

            RefillTimer.TimerLevel newUrgency = Meters.getInstance().getSavingsTimerMeter().getLevel();

            CharSequence newText;
            TimeFormatter.FormattedTime timeLeft = Meters.getInstance().getSavingsTimerMeter().getTimeLeftFormatted(false);
            if (timeLeft != null) {
                newText = timeLeft.text;
                // Re-arms the uptime timer on each update with the formatter's delay. That keeps
                // the countdown text ticking without any other event arriving.
                this.uptimeTimer.schedule(timeLeft.delay, this.uptimeListener);
            } else {
                // With no formatted time, the OFF label is shown and the timer is not re-armed.
                newText = this.context.getString(R.string.v2_off_upper_case);
            }

            if (this.boostIndicatorState.urgency != newUrgency
                    || this.boostIndicatorState.enabled != enabled
                    || !StringUtils.areEqual(this.boostIndicatorState.text, newText)) {
                this.boostIndicatorState.urgency = newUrgency;
                this.boostIndicatorState.enabled = enabled;
                this.boostIndicatorState.text = newText;
                result = true;
            }
        }
        return result;
    }

    /**
     * Both the protection state and the byte label are compared, so a change in either triggers a
     * rebuild.
     */
    private boolean updateWifiProtect() {
        boolean result = false;
        if (this.passes.isEmpty() && this.currentState == MasterState.CONNECTED_NORMAL) {
            ProtectMeter.ProtectState newProtectState =
                    Meters.getInstance().getWifiProtectMeter().getState();
            if (newProtectState != this.wifiProtectState.protectLevel) {
                this.wifiProtectState.protectLevel = newProtectState;
                result = true;
            }

            String newStatsText;
            if (newProtectState.isProtected()) {
                // Adds up the totals of the apps the protect meter reports as protected.
                long sum = WebUsageMonitors.sumTotals(Meters.getInstance().getWifiProtectMeter().getProtectedApps());
                if (sum > 0) {
                    newStatsText = DataUsageUtils.formatSizeWithUnitPrecision(sum, 2);
                } else {
                    // A sum of zero or below goes through formatSizeMaxPrecision with a zero
                    // value, instead of the unit-precision formatter used for positive sums.
                    newStatsText = DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 2);
                }
            } else {
                // Same "-" placeholder that getStatsLabel shows for unprotected states.
                newStatsText = "-";
            }

            if (!StringUtils.areEqual(newStatsText, this.wifiProtectState.statsText)) {
                this.wifiProtectState.statsText = newStatsText;
                result = true;
            }
        }

        return result;
    }

    /**
     * True when the active network's direct-mode setting is off. For example, with mobile
     * connected and VPN_DIRECT_MODE_ON_MOBILE false it returns true. With only Wi-Fi connected and
     * VPN_DIRECT_MODE_ON_WIFI true it returns false.
     */
    private static boolean isDirectModeActive(Context context) {
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(context);

        return (!BoostSettings.getInstance(context).getBooleanSetting(BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)
                && cm.isMobileConnected())
                || (!BoostSettings.getInstance(context).getBooleanSetting(
                BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) && cm.isWifiConnected());
    }

    /**
     * Formats both totals first, then compares them as strings. A byte change too small to alter
     * the two-digit text causes no rebuild.
     */
    private boolean updateUsageTexts(WebUsageMonitors.ByteCounts mobile, WebUsageMonitors.ByteCounts wifi) {
        boolean result = false;
        long mobileBytes = mobile.getTotalBytes();
        long wifiBytes = wifi.getTotalBytes();

        // Non-positive totals use the same zero formatting as the Wi-Fi protect label, so all
        // empty cells look the same.
        String mobileText = (mobileBytes > 0) ? DataUsageUtils.formatSizeWithUnitPrecision(mobileBytes, 2)
                : DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 2);

        String wifiText = (wifiBytes > 0) ? DataUsageUtils.formatSizeWithUnitPrecision(wifiBytes, 2)
                : DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 2);

        if (!StringUtils.areEqual(mobileText, this.mobileUsageText)
                || !StringUtils.areEqual(wifiText, this.wifiUsageText)) {
            this.mobileUsageText = mobileText;
            this.wifiUsageText = wifiText;
            result = true;
        }

        return result;
    }

    /**
     * Releases first so a reload never leaks the previous monitors. The refresh at the end runs
     * with the new monitors already active.
     */
    private void reloadTimelines(boolean forceRefresh) {
        releaseTimelines();

        this.mobileStatsHandle = createTimeline(TimelineDataMode.Mobile.getCarriers());
        this.wifiStatsHandle = createTimeline(TimelineDataMode.Wifi.getCarriers());

        this.mobileStatsHandle.setActive(true);
        this.wifiStatsHandle.setActive(true);

        // Only the mobile monitor carries the time listener, so one time change triggers one
        // reload, not two.
        this.mobileStatsHandle.schedule(this.timeListener);
        refreshNotification(forceRefresh);
    }

    /**
     * Each monitor covers all time, is filtered to the given carrier types, and reports through
     * usageListener.
     */
    private WebUsageMonitors.TotalMonitor createTimeline(CarrierTypes.CarrierType[] carrierTypes) {
        return this.usageManager.createTotalMonitor(com.opera.max.util.TimeSpan.allTime(),
                WebUsageMonitors.TrafficFilter.ofConnectionTypes(carrierTypes), this.usageListener);
    }

    /**
     * Null checks make this safe to call before the first reload and twice in a row. The nulling
     * marks the monitors as gone for the next reload.
     */
    private void releaseTimelines() {
        if (this.mobileStatsHandle != null) {
            this.mobileStatsHandle.close();
            this.mobileStatsHandle = null;
        }

        if (this.wifiStatsHandle != null) {
            this.wifiStatsHandle.close();
            this.wifiStatsHandle = null;
        }
    }

    /**
     * Hidden when the user set the notification state to Disabled. Otherwise it is shown if boost
     * is available, at least one pass exists, or savings run. With boost unavailable, no passes
     * and savings not running, it is hidden.
     */
    private boolean shouldShowNotification() {
        return this.masterNotificationState != BoostSettings.NotificationState.Disabled &&
                (this.boostAvailable || !this.passes.isEmpty() ||
                        DataSaverState.getInstance(this.context).isEnabled());
    }

    /**
     * Reports the flag refreshNotification keeps, not whether the service itself is running.
     */
    public boolean isStarted() {
        return this.foregroundStarted;
    }

    /**
     * Null before the first refresh has run.
     */
    public MasterState getState() {
        return this.currentState;
    }

    /**
     * PinnedToTop gives PRIORITY_MAX, and every other setting gives PRIORITY_DEFAULT.
     */
    private int getNotificationPriority() {
        return this.masterNotificationState == BoostSettings.NotificationState.PinnedToTop
                ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT;
    }

    /**
     * Returns the resource text as a CharSequence, keeping any styling in the resource.
     */
    private CharSequence getText2(int id) {
        return this.context.getResources().getText(id);
    }

    /**
     * Static, so it can be built before the instance has any state. The content is the bare layout
     * from createRemoteViews, with no views filled in.
     */
    public static Notification createBaseNotification(Context context) {
        RemoteViews controls = RemoteViewsBuilder.createRemoteViews(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory("service")
                .setSmallIcon(R.drawable.v2_sb_savings_off)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setContent(controls);

        return builder.build();
    }

    /**
     * The pass list alone picks the layout: an empty list gives the single notification, and any
     * passes give the pass notification.
     */
    public Notification buildNotification(MasterState state, List passes) {
        return (passes.isEmpty()) ? buildSingleNotification(state)
                : buildPassesNotification(state, passes);
    }

    /**
     * Uses the same ongoing, public, service-category settings as the base notification. The small
     * icon and the tap intent depend on the state.
     */
    private Notification buildSingleNotification(MasterState state) {
        Notification notification;

        RemoteViews controls = buildSingleRemoteViews(state);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory("service")
                .setPriority(getNotificationPriority())
                .setWhen(this.startTime)
                .setContent(controls);

        // In time-limited modes the high icon shows whenever urgency is not OFF. In other modes it
        // shows whenever the meter level is not HIGH. Otherwise the low icon stays.
        int smallIcon;
        switch (state) {
            case CONNECTED_NORMAL:
                smallIcon = R.drawable.ic_boost_low_white_24x24;
                if (this.boostMode.isTimeLimited()) {
                    if (this.boostIndicatorState.urgency != RefillTimer.TimerLevel.OFF)
                        smallIcon = R.drawable.ic_boost_high_white_24x24;
                } else {
                    if (this.boostButtonState.level != BoostMeter.MeterLevel.HIGH)
                        smallIcon = R.drawable.ic_boost_high_white_24x24;
                }

                builder.setSmallIcon(smallIcon);
                // Clears any ticker, so rebuilds of the ongoing notification do not show scrolling
                // text.
                builder.setTicker(null);
                builder.setContentIntent(this.connectedIntent);
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                builder.setTicker(null);
                builder.setContentIntent(this.cloudIntent);
                break;
            default:
                builder.setSmallIcon(R.drawable.v2_sb_savings_off);
                builder.setTicker(null);
                builder.setContentIntent(this.defaultIntent);
                break;
        }

        notification = builder.build();
        return notification;
    }

    /**
     * Mirrors buildSingleNotification but uses the pass icons and intents. Connected opens the
     * passes screen, and the connect-to-cloud state opens pass settings.
     */
    private Notification buildPassesNotification(MasterState state, List passes) {
        Notification notification = null;
        RemoteViews controls = buildPassesRemoteViews(state, passes);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context);
        builder
                .setOngoing(true)
                .setAutoCancel(false)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory("service")
                .setPriority(getNotificationPriority())
                .setWhen(this.startTime)
                .setContent(controls);

        switch (state) {
            case CONNECTED_NORMAL:
                builder.setSmallIcon(R.drawable.v2_sb_passes_enabled);
                builder.setTicker(null);
                builder.setContentIntent(this.passesIntent);
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                builder.setSmallIcon(R.drawable.v2_sb_passes_disabled);
                builder.setTicker(null);
                builder.setContentIntent(this.passesSettingsIntent);
                break;
            default:
                builder.setSmallIcon(R.drawable.v2_sb_passes_disabled);
                builder.setTicker(null);
                builder.setContentIntent(this.defaultIntent);
                break;
        }

        notification = builder.build();
        return notification;
    }

    /**
     * Same choice as buildNotification, returning only the content view.
     */
    RemoteViews buildRemoteViews(MasterState state, List passes) {
        return (passes.isEmpty()) ? buildSingleRemoteViews(state)
                : buildPassesRemoteViews(state, passes);
    }

    /**
     * Connected gets the stats layout. Every other state gets a title and message layout, with an
     * optional action button or warning image.
     */
    private RemoteViews buildSingleRemoteViews(MasterState state) {
        RemoteViews remoteViews = null;

        switch (state) {
            // The stats are taken from the fields the update methods last wrote, so a rebuild
            // never queries the meters itself.
            case CONNECTED_NORMAL:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setStats(formatUsage(true, this.mobileUsageText),
                                formatUsage(true, this.wifiUsageText),
                                this.boostMode, this.boostButtonState, this.boostIndicatorState,
                                this.wifiProtectState, this.blockedCount)
                        .build();
                break;
            case GEO_IP_BLOCKED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_geo_ip_blocked)
                        .build();
                break;
            case FORCE_UPDATE:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_force_update_title)
                        .setMessageResource(R.string.v2_force_update_notification_message)
                        .build();
                break;
            // Before Jelly Bean a null intent is passed, setButton keeps no button, and build
            // hides it.
            case DISCONNECTED_TETHERING:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_disable_tethering_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24,
                                jellyBeanOrLater ? this.tetheringIntent : null)
                        .build();
                break;
            case DISCONNECTED_THIRD_PARTY_VPN:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_disable_third_party_vpn_to_connect)
                        .build();
                break;
            case DISCONNECTED_BG_DATA_RESTRICTED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_enable_bd_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24,
                                jellyBeanOrLater ? this.bgDataIntent : null)
                        .build();
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_connect_to_save_data_and_block_apps)
                        .setButton(R.drawable.v2_icon_cloud_24x24, jellyBeanOrLater ? this.cloudConnectIntent : null)
                        .build();
                break;
            case VPN_NOT_LOADED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_android_error)
                        .setMessageResource(R.string.v2_restart_your_phone_to_fix)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case VPN_NOT_SUPPORTED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_vpn_not_supported)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case IPV6_ENABLED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_ipv6_not_supported_notification_title)
                        .setMessageResource(R.string.v2_ipv6_not_supported_notification_message)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case DISCONNECTED_TURBO_SERVICE_UNAVAILABLE:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_disconnected)
                        .setMessageResource(R.string.v2_service_not_available)
                        .build();
                break;
            // For states produced from an empty pass list, resolveState never gives
            // PASSES_DISABLED_ROAMING. If the default were reached, remoteViews would stay null.
            default:
                break;
        }

        return remoteViews;
    }

    /**
     * Null or empty text becomes "-". When formatRelativeSize returns null, the raw text is shown
     * unchanged.
     */
    private CharSequence formatUsage(boolean showUnits, String usage) {
        CharSequence result;
        if (StringUtils.isNullOrEmpty(usage))
            result = "-";
        else {
            result = DataUsageUtils.formatRelativeSize(showUnits, usage, false);
            if (result == null)
                result = usage;
        }

        return result;
    }

    /**
     * Most states draw the composed pass icon as the logo. For example, two passes while tethering
     * show the disabled pass icon with the tethering message and a settings button.
     */
    private RemoteViews buildPassesRemoteViews(MasterState state, List passes) {
        RemoteViews remoteViews = null;

        switch (state) {
            case CONNECTED_NORMAL:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitle(passesTitle(state, passes))
                        .setMessage(passesExpiry(state, passes))
                        .build();
                break;
            case GEO_IP_BLOCKED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_geo_ip_blocked)
                        .build();
                break;
            // Forced update and the VPN load or support failures use the plain logo resource
            // instead of a pass bitmap.
            case FORCE_UPDATE:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_force_update_title)
                        .setMessageResource(R.string.v2_force_update_notification_message)
                        .build();
                break;
            case DISCONNECTED_TETHERING:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_disable_tethering_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24,
                                jellyBeanOrLater ? this.tetheringIntent : null)
                        .build();
                break;
            case DISCONNECTED_THIRD_PARTY_VPN:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_disable_third_party_vpn_to_connect)
                        .build();
                break;
            case DISCONNECTED_BG_DATA_RESTRICTED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_enable_bd_to_connect)
                        .setButton(R.drawable.v2_icon_settings_24x24,
                                jellyBeanOrLater ? this.bgDataIntent : null)
                        .build();
                break;
            case DISCONNECTED_CONNECT_TO_CLOUD:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_connect_to_save_data_and_block_apps)
                        .setButton(R.drawable.v2_icon_cloud_24x24, jellyBeanOrLater ? this.cloudConnectIntent : null)
                        .build();
                break;
            case VPN_NOT_LOADED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_restart_your_phone_to_fix)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case VPN_NOT_SUPPORTED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoResource(R.drawable.v2_logo_notification)
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_vpn_not_supported)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case IPV6_ENABLED:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_ipv6_not_supported_notification_message)
                        .setBigImage(R.drawable.v2_warning)
                        .build();
                break;
            case DISCONNECTED_TURBO_SERVICE_UNAVAILABLE:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_service_not_available)
                        .build();
                break;
            // The roaming message appears only here, because the state requires at least one pass.
            case PASSES_DISABLED_ROAMING:
                remoteViews = new RemoteViewsBuilder(this.context)
                        .setLogoBitmap(passesIcon(state, passes))
                        .setTitleResource(R.string.v2_mn_passes_disabled)
                        .setMessageResource(R.string.v2_passes_disabled_when_roaming)
                        .build();
                break;
            default:
                break;
        }

        return remoteViews;
    }

    /**
     * One pass is named directly. Otherwise the plural resource gets the count. For example, three
     * passes give the quantity form for 3, with 3 as its argument.
     */
    private CharSequence passesTitle(MasterState state, List passes) {
        int n = passes.size();
        return (n == 1)
                ? this.context.getString(R.string.v2_mn_pass_active,
                ((Pass) passes.get(0)).name)
                : this.context.getResources().getQuantityString(R.plurals.v2_mn_active_passes, n, n);
    }

    /**
     * Has a side effect: for a single pass with a duration it arms the expiry alarm each time the
     * view is built.
     */
    @SuppressLint("NewApi")
    private CharSequence passesExpiry(MasterState state, List passes) {
        CharSequence result = null;
        if (passes.size() == 1) {
            Pass pass = (Pass) passes.get(0);
            // Passes without a duration show the fixed non-expiring text and set no alarm.
            if (!pass.hasDuration()) {
                result = getText2(R.string.v2_app_pass_not_expirable_time);
            } else {
                // The alarm fires after the formatter's duration on the elapsed clock.
                // TimerReceiver then forces a rebuild, so the text moves to the next unit.
                DurationFormatter df = DurationFormatter.create(pass.getTimeLeft());
                result = this.context.getString(
                        R.string.v2_mn_pass_expires,
                        df.format(this.context, false));

                // When BoostSettings.isApi19 is true, setExact is used instead of set, which the
                // platform may otherwise batch.
                if (BoostSettings.isApi19) {
                    this.alarmManager.setExact(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + df.getDuration(), getTimerIntent());
                } else {
                    this.alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime() + df.getDuration(), getTimerIntent());
                }
            }
        } else {
            // Joins the names in list order. For example, passes A, B and C give "A, B, C".
            StringBuilder b = new StringBuilder();
            boolean firstPass = true;
            for (Pass pass : (List<Pass>) passes) {
                if (!firstPass) {
                    b.append(", ");
                }

                b.append(pass.name);
                firstPass = false;
            }

            result = b.toString();
        }

        return result;
    }

    /**
     * Same component and request code 0 every time, so each call yields a matching PendingIntent.
     * A new alarm replaces the old one, and stop's cancel reaches it.
     */
    private PendingIntent getTimerIntent() {
        Intent timerIntent = new Intent(this.context, TimerReceiver.class);
        return PendingIntent.getBroadcast(this.context, 0, timerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Builds the large icon for the pass layouts. A cached bitmap is reused only for an equal
     * state and pass list.
     */
    private Bitmap passesIcon(MasterState state, List passes) {
        Bitmap result = null;
        // A non-null bitmap is required as well, because cases without a background drawable clear
        // the cache.
        if (this.cachedIcon != null && this.cachedState == state && passes.equals(this.cachedPasses)) {
            result = this.cachedIcon;
        } else {
            Drawable backgroundDrawable;
            if (state == MasterState.CONNECTED_NORMAL) {
                backgroundDrawable = null;
                if (!passes.isEmpty()) {
                    Pass pass = (Pass) passes.get(0);
                    backgroundDrawable = pass.getDrawableOrDefault(this.context,
                            PassConstants.PassSize.TINY, PassConstants.PassValidity.VALID, false);

                    // When the first pass has no drawable yet, the pass is watched and its icon
                    // cache is started. The bitmap built now has no pass image, and it is not
                    // cached.
                    if (backgroundDrawable == null) {
                        this.passWatcher.watch(pass);
                        pass.cacheIcon(this.context);
                    }
                }

                result = createIconBitmap(backgroundDrawable, passes.size());
            } else {
                // The disabled icon is used for every non-connected state, whatever the passes
                // are.
                backgroundDrawable = this.context.getResources().getDrawable(R.drawable.v2_mn_pass_disabled_icon);
                result = createIconBitmap(backgroundDrawable, passes.size());
            }

            // Caches only when a background drawable exists. That way a bitmap drawn without the
            // pass image is rebuilt once the image is available.
            if (backgroundDrawable != null) {
                this.cachedIcon = result;
                this.cachedState = state;
                this.cachedPasses = passes;
            } else {
                this.cachedIcon = null;
                this.cachedState = null;
                this.cachedPasses = null;
            }
        }

        return result;
    }

    /**
     * Draws layers onto one bitmap: the background, then a single or stacked pass figure, then the
     * pass image on top. For more than one pass, the figure is inset further and the pass image is
     * shifted down.
     */
    private Bitmap createIconBitmap(Drawable passDrawable, int passCount) {
        int dy = 0;
        Resources res = this.context.getResources();

        // The bitmap has the platform's large notification icon size. The app dimensions set the
        // inner sizes the layers are inset to.
        int largeSize = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int largeHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int compatBackgroundWidth = res.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_background_width);
        int compatBackgroundHeight = res.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_background_width);
        int compatOverlayWidth = res.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_width);
        int compatOverlayHeight = res.getDimensionPixelSize(R.dimen.v2_app_pass_notification_icon_height);

        // ARGB_8888 keeps transparency around the inset layers.
        Bitmap iconBitmap = Bitmap.createBitmap(largeSize, largeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(iconBitmap);

        // Draw the background for the pass icon.
        Rect dstRect = new Rect(0, 0, largeSize, largeHeight);
        Drawable backgroundDrawable = res.getDrawable(R.drawable.v2_icon_notification_pass_background);
        // Centers the background inside the full icon rectangle, which dstRect holds at this
        // point.
        insetRect(dstRect, compatBackgroundWidth, compatBackgroundHeight);
        drawInto(canvas, backgroundDrawable, dstRect);

        if (passCount <= 1) {
            // Single pass case: draw the "pass figure" overlay.
            Drawable overlayDrawable = res.getDrawable(R.drawable.v2_icon_notification_pass);
            insetRect(dstRect, compatOverlayWidth, compatOverlayHeight);
            drawInto(canvas, overlayDrawable, dstRect);
        } else {
            // Multiple pass case: draw the "passes figure" overlay with a slight margin.
            float perspectivePadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
            // The 2 dp padding in pixels goes into dy and enlarges the inset of the stacked
            // figure.
            Drawable overlayDrawable = res.getDrawable(R.drawable.v2_icon_notification_passes);

            // Vertical offset is applied to resulting pass icon as well so its center is properly aligned.
            dy = (int) perspectivePadding;
            insetRect(dstRect, compatOverlayWidth + dy, compatOverlayHeight + dy);
            drawInto(canvas, overlayDrawable, dstRect);
        }

        if (passDrawable != null) {
            // Draw the pass icon confined to the overlay width.
            dstRect.offset(0, dy);
            // The clamp width is used for both sides, so the pass image is at most a square of
            // compatOverlayWidth, anchored at the shifted top-left corner.
            clampRect(dstRect, compatOverlayWidth, compatOverlayWidth);
            drawInto(canvas, passDrawable, dstRect);
        }

        return iconBitmap;
    }

    /**
     * Shrinks the rectangle evenly toward its center. For example, 64 by 64 inset to 48 moves each
     * edge by (64 - 48) / 2 = 8, giving 8..56. An odd gap such as 64 to 47 still moves each edge
     * by 8, leaving 48.
     */
    private void insetRect(Rect rect, int width, int height) {
        rect.inset((rect.width() - width) / 2, (rect.height() - height) / 2);
    }

    /**
     * Keeps left and top and only pulls in right and bottom. For example, left 10 and right 50
     * clamped to 32 give right 42. A rectangle already narrower is left unchanged.
     */
    private void clampRect(Rect rect, int width, int height) {
        rect.right = rect.left + Math.min(rect.width(), width);
        rect.bottom = rect.top + Math.min(rect.height(), height);
    }

    /**
     * Draws a new drawable from the constant state, so setting bounds here leaves the bounds of
     * the drawable passed in unchanged.
     */
    private void drawInto(Canvas canvas, Drawable drawable, Rect rect) {
        Drawable copiedDrawable = drawable.getConstantState().newDrawable();
        copiedDrawable.setBounds(rect);
        copiedDrawable.draw(canvas);
    }

    /**
     * Forces a rebuild only when the orientation check disagrees with largeScreen. It then flips
     * the flag, so each mismatch causes one rebuild.
     */
    private final ComponentCallbacks configurationCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration config) {
            // Compares against the configuration passed in, not the one held by the context.
            if (largeScreen != UiUtils.isPortrait(config)) {
                largeScreen = !largeScreen;
                refreshNotification(true);
            }
        }

        @Override
        public void onLowMemory() {
            // Do nothing
        }
    };

    /**
     * Filters the settings callbacks to those that feed resolveState, the connection flags, the
     * notification state or the boost mode. Other settings cause no refresh.
     */
    private final BoostSettings.NoOpListener stateListener =
            new BoostSettings.NoOpListener() {
                @Override
                public void onIntChanged(BoostSettings.IntSetting intSetting, int value) {
                    switch (intSetting) {
                        case MASTER_NOTIFICATION_STATE:
                            requestRefresh();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onBooleanChanged(BoostSettings.BooleanSetting booleanSetting,
                                             boolean value) {
                    // These settings are read in resolveState, isDirectModeActive or elsewhere in
                    // the refresh chain, so a change in any of them can alter the result.
                    switch (booleanSetting) {
                        case VPN_DIRECT_MODE_ON_MOBILE:
                        case VPN_DIRECT_MODE_ON_WIFI:
                        case MOBILE_SAVINGS:
                        case WIFI_SAVINGS:
                        case TURBO_SERVICE_AVAILABLE:
                        case PERIODIC_GEOIP_CHECK_ENABLED:
                        case DISCONNECTED_BY_USER:
                            requestRefresh();
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onStringChanged(String setting) {
                    // Only the string setting that backs BoostMode triggers a refresh, which then
                    // picks up the mode in updateBoostMode.
                    if (BoostMode.preference().matches(setting))
                        requestRefresh();
                }
            };

    /**
     * Refreshes on any IPv6 change. resolveState then decides whether IPV6_ENABLED applies.
     */
    private final Ipv6Monitor.Ipv6Listener savingsListener =
            new Ipv6Monitor.Ipv6Listener() {
                @Override
                public void onIpv6Changed(boolean hasIpv6) {
                    requestRefresh();
                }
            };

    /**
     * Two VPN listeners are registered separately, and each requests a refresh. The second one
     * ignores its per-network flags.
     */
    private final VpnStateManager.StateListener vpnListener = new VpnStateManager.StateListener() {
        @Override
        public void onVpnStateChanged() {
            requestRefresh();
        }
    };

    private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
        @Override
        public void onTetheringChanged() {
            requestRefresh();
        }
    };

    private final ThirdPartyVpnManager.ThirdPartyVpnListener thirdPartyVpnListener = new ThirdPartyVpnManager.ThirdPartyVpnListener() {
        @Override
        public void onStateChanged() {
            requestRefresh();
        }
    };

    private final NetworkBlockMonitor.BlockStateListener bgDataListener = new NetworkBlockMonitor.BlockStateListener() {
        @Override
        public void onStateChanged() {
            requestRefresh();
        }
    };

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo networkInfo) {
            requestRefresh();
        }
    };

    private final LocaleUtils.LocaleListener localeListener = new LocaleUtils.LocaleListener() {
        @Override
        public void onLocaleChanged() {
            requestRefresh();
        }
    };

    private final VpnStateManager.VpnStateListener vpnStateListener = new VpnStateManager.VpnStateListener() {
        @Override
        public void onVpnStateChanged(boolean vpnActiveOnMobile, boolean vpnActiveOnWifi) {
            requestRefresh();
        }
    };

    /**
     * Only activation and expiry change the pass list. Other pass events are ignored here.
     */
    private final PassManager.PassStateListener passListener =
            new PassManager.PassStateListener() {
                @Override
                public void onPassStateChanged(Pass pass, Pass.PassState event) {
                    if (event == Pass.PassState.PASS_ACTIVE
                            || event == Pass.PassState.PASS_EXPIRED) {
                        requestRefresh();
                    }
                }
            };

    /**
     * Any data change in the pass store requests a refresh, and updatePasses then decides whether
     * the list differs.
     */
    private final ChannelPass.PassDataListener passUpdateListener = new ChannelPass.PassDataListener() {
        @Override
        public void onDataChanged() {
            requestRefresh();
        }
    };

    private final RoamingMonitor.RoamingListener roamingListener = new RoamingMonitor.RoamingListener() {
        @Override
        public void onRoamingChanged() {
            requestRefresh();
        }
    };

    private final ApplicationEvents.ApplicationsListener appListener = new ApplicationEvents.ApplicationsListener() {
        @Override
        public void onApplicationsChanged() {
            requestRefresh();
        }
    };

    private final ApplicationSetEvents.Listener appSetListener = new ApplicationSetEvents.Listener() {
        @Override
        public void onChanged() {
            requestRefresh();
        }
    };

    /**
     * Meter changes matter only in Boost mode, where updateBoostButton reads the meters. In other
     * modes they are ignored.
     */
    private final BoostMeter.MeterListener meterListener = new BoostMeter.MeterListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            if (boostMode.isBoost()) {
                requestRefresh();
            }
        }
    };

    /**
     * Timer changes matter only in time-limited modes, where updateBoostIndicator reads the timer.
     */
    private final RefillTimer.RefillTimerListener boostModeListener = new RefillTimer.RefillTimerListener() {
        @Override
        public void onTimerChanged(RefillTimer timer) {
            if (boostMode.isTimeLimited()) {
                requestRefresh();
            }
        }
    };

    /**
     * Two protect-meter listeners are registered, one for state changes and one for changes to the
     * protected apps list. Both feed updateWifiProtect.
     */
    private final ProtectMeter.StateListener protectMeterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
            requestRefresh();
        }
    };

    private final ProtectMeter.ListListener protectMeterUpdateListener = new ProtectMeter.ListListener() {
        @Override
        public void onChanged(ProtectMeter meter) {
            requestRefresh();
        }
    };

    /**
     * Holds at most one pass. Watching another pass replaces the target without registering the
     * listener again, and the watching flag keeps registration single.
     */
    private class PassWatcher implements PassManager.PassChangeListener {
        Pass watchedPass;

        private boolean watching;

        PassWatcher() {
        }

        /**
         * Acts only on the watched pass's icon and stops watching at once. The rebuild is forced
         * so passesIcon redraws. It happens only if that pass is still first in the list, because
         * the cache key alone would not change.
         */
        @Override
        public void onPassChanged(String pid) {
            if (this.watchedPass.matchesIcon(pid)) {
                unwatch();
                if (!SavingsMasterNotification.this.passes.isEmpty()
                        && ((Pass) SavingsMasterNotification.this.passes.get(0)).matchesIcon(pid)) {
                    refreshNotification(true);
                }
            }
        }

        /**
         * Registers with PassManager only on the first watch call after an unwatch.
         */
        public void watch(Pass pass) {
            if (!watching) {
                watching = true;
                PassManager.getInstance(context).addListener(this);
            }

            watchedPass = pass;
        }

        /**
         * Safe to call when not watching. The target is cleared in either case.
         */
        public void unwatch() {
            if (watching) {
                watching = false;
                PassManager.getInstance(context).removeListener(this);
            }

            watchedPass = null;
        }
    }

    /**
     * Receives the pass-expiry alarm set in passesExpiry. It forces a rebuild so the
     * remaining-time text is recomputed.
     */
    public static class TimerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses peekInstance, so an alarm firing with no instance creates nothing and does
            // nothing.
            SavingsMasterNotification instance = peekInstance();
            if (instance != null)
                instance.refreshNotification(true);
        }
    }

    /**
     * Shared by startForeground and notify, so each notify replaces the foreground notification
     * instead of adding a second one.
     */
    public static final int MASTER_NOTIFICATION_ID = 4;

    /**
     * Collects the content for one master notification layout. If setStats was called, build shows
     * the stats view. Otherwise it shows the title and message view with an optional button and
     * image.
     */
    private static class RemoteViewsBuilder {
        private final Context context;
        private Bitmap logoBitmap;
        private int logoResource;
        private CharSequence title;
        private CharSequence message;
        private int buttonIcon;
        private PendingIntent buttonIntent;
        private int bigImage;
        private boolean showStats;
        private CharSequence statsMobile;
        private CharSequence statsWifi;
        private int blockedCount;
        private BoostMode boostMode;
        private BoostButtonState boostButton;
        private BoostIndicatorState boostIndicator;
        private WifiProtectState wifiProtect;

        public RemoteViewsBuilder(Context context) {
            this.context = context;
        }

        /**
         * A logo resource and a logo bitmap exclude each other. The last setter called decides
         * which one build uses.
         */
        public RemoteViewsBuilder setLogoResource(int logo) {
            this.logoBitmap = null;
            this.logoResource = logo;
            return this;
        }

        /**
         * Switches build to the stats layout. The state objects are stored by reference, so build
         * reads their values at build time.
         */
        public RemoteViewsBuilder setStats(CharSequence statsMobile, CharSequence statsWifi, BoostMode boostMode, BoostButtonState boostButt,
                                           BoostIndicatorState boostInd, WifiProtectState wifiProt, int appCount) {
            this.showStats = true;
            this.statsMobile = statsMobile;
            this.statsWifi = statsWifi;
            this.boostMode = boostMode;
            this.boostButton = boostButt;
            this.boostIndicator = boostInd;
            this.wifiProtect = wifiProt;
            this.blockedCount = appCount;
            return this;
        }

        public RemoteViewsBuilder setLogoBitmap(Bitmap logo) {
            this.logoResource = 0;
            this.logoBitmap = logo;
            return this;
        }

        /**
         * Loads the text through the context, so styled resource text keeps its spans.
         */
        public RemoteViewsBuilder setTitleResource(int title) {
            this.title = this.context.getText(title);
            return this;
        }

        public RemoteViewsBuilder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public RemoteViewsBuilder setMessageResource(int message) {
            this.message = this.context.getText(message);
            return this;
        }

        public RemoteViewsBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A zero icon or a null intent leaves the button unset, and build then hides it.
         */
        public RemoteViewsBuilder setButton(int buttonIcon, PendingIntent buttonIntent) {
            if (buttonIcon != 0 && buttonIntent != null) {
                this.buttonIcon = buttonIcon;
                this.buttonIntent = buttonIntent;
            }
            return this;
        }

        public RemoteViewsBuilder setBigImage(int bigImage) {
            this.bigImage = bigImage;
            return this;
        }

        /**
         * Every build inflates the same layout and sets visibility explicitly for both views. A
         * reused notification therefore never keeps the other view's state.
         */
        public RemoteViews build() {
            RemoteViews rv = new RemoteViews(this.context.getPackageName(),
                    R.layout.v2_master_notification_savings);

            // With no bitmap, the resource id is used. A logo id of 0 is passed through unchanged.
            if (logoBitmap != null) {
                rv.setImageViewBitmap(R.id.v2_master_notification_logo, logoBitmap);
            } else {
                rv.setImageViewResource(R.id.v2_master_notification_logo, logoResource);
            }
            // The stats view hides the logo, the default view, the big image and the button. Only
            // the stats cells remain visible.
            if (this.showStats) {
                rv.setViewVisibility(R.id.v2_master_notification_logo, View.GONE);
                rv.setViewVisibility(R.id.v2_master_notification_default_view, View.GONE);
                rv.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                rv.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                rv.setViewVisibility(R.id.v2_master_notification_stats_view, View.VISIBLE);

                // The mobile cell is filled only while UiUtils reports a network. Otherwise its
                // button is hidden.
                if (UiUtils.isNetworkConnected(this.context)) {
                    rv.setTextViewText(R.id.v2_master_notification_stats_view_mobile_stats, this.statsMobile);
                    rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_mobile_button,
                            LaunchIntents.createPendingIntent11(this.context));
                } else {
                    rv.setViewVisibility(R.id.v2_master_notification_stats_view_mobile_button, View.GONE);
                }

                // In Boost mode the cell shows the fixed label, and its intent depends on which
                // meter supplied the level.
                if (this.boostMode.isBoost()) {
                    rv.setTextViewText(R.id.v2_master_notification_stats_view_boost_stats,
                            this.boostButton.label);
                    switch (boostButton.mode) {
                        case BOOST_BUTTON_MODE_MOBILE:
                            rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_boost_button,
                                    LaunchIntents.createPendingIntent17(this.context));
                            break;
                        case BOOST_BUTTON_MODE_WIFI:
                            rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_boost_button,
                                    LaunchIntents.createPendingIntent18(this.context));
                            break;
                    }
                } else if (this.boostMode.isTimeLimited()) {
                    // In time-limited modes the cell shows the countdown text. The enabled flag
                    // picks createPendingIntent17 over createPendingIntent18.
                    rv.setTextViewText(R.id.v2_master_notification_stats_view_boost_stats,
                            this.boostIndicator.text);
                    rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_boost_button,
                            (this.boostIndicator.enabled)
                                    ? LaunchIntents.createPendingIntent17(this.context)
                                    : LaunchIntents.createPendingIntent18(this.context));
                }

                rv.setTextViewText(R.id.v2_master_notification_stats_view_wifi_stats, this.statsWifi);
                rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_wifi_button,
                        LaunchIntents.createPendingIntent12(this.context));

                rv.setTextViewText(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        this.wifiProtect.getStatsLabel());

                // Protected Wi-Fi opens createPendingIntent20, and any other state opens
                // createPendingIntent19.
                if (wifiProtect.protectLevel.isProtected()) {
                    rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_wifi_protect_button,
                            LaunchIntents.createPendingIntent20(this.context));
                } else {
                    rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_wifi_protect_button,
                            LaunchIntents.createPendingIntent19(this.context));
                }

                // Zero and negative counts show "-", and positive counts show the number.
                if (this.blockedCount > 0) {
                    rv.setTextViewText(R.id.v2_master_notification_stats_view_blocked_stats,
                            Integer.toString(this.blockedCount));
                } else {
                    rv.setTextViewText(R.id.v2_master_notification_stats_view_blocked_stats,
                            "-");
                }
                rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_blocked_button,
                        LaunchIntents.createPendingIntent14(this.context));

                rv.setOnClickPendingIntent(R.id.v2_master_notification_stats_view_settings_button,
                        LaunchIntents.createPendingIntent16(this.context));

                applyColors(rv);
            } else {
                // The default view shows the title and message even when they are null, because no
                // setter was called.
                rv.setViewVisibility(R.id.v2_master_notification_default_view, View.VISIBLE);
                rv.setViewVisibility(R.id.v2_master_notification_stats_view, View.GONE);
                rv.setViewVisibility(R.id.v2_master_notification_logo, View.VISIBLE);

                rv.setTextViewText(R.id.v2_master_notification_savings_title, title);
                rv.setTextViewText(R.id.v2_master_notification_savings_message, message);
                // The same check as in setButton, so a button appears only with both an icon and
                // an intent.
                if (buttonIcon != 0 && buttonIntent != null) {
                    rv.setViewVisibility(R.id.v2_master_notification_savings_button, View.VISIBLE);
                    rv.setImageViewResource(R.id.v2_master_notification_savings_button_image, buttonIcon);
                    rv.setOnClickPendingIntent(R.id.v2_master_notification_savings_button, buttonIntent);
                } else {
                    rv.setViewVisibility(R.id.v2_master_notification_savings_button, View.GONE);
                }
                // A big image id of 0 means none, and the image view is hidden.
                if (bigImage == 0) {
                    rv.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.GONE);
                } else {
                    rv.setViewVisibility(R.id.v2_master_notification_savings_big_image, View.VISIBLE);
                    rv.setImageViewResource(R.id.v2_master_notification_savings_big_image, bigImage);
                }
            }

            return rv;
        }

        /**
         * Colors the stats cells. Active values use the style's text color, and inactive ones use
         * the same color at half alpha.
         */
        private void applyColors(RemoteViews rv) {
            int textColor = getTextColor();
            // Half alpha of the base color. For example, opaque black becomes black at alpha 0.5.
            int disabledTextColor = ColorUtils.withAlpha(textColor, 0.5f);

            if (this.boostMode.isBoost()) {
                rv.setTextColor(R.id.v2_master_notification_stats_view_boost_stats, textColor);
                // In Boost mode, level HIGH shows the low icon and LOW shows the high icon. The
                // text keeps the base color.
                switch (this.boostButton.level) {
                    case HIGH:
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_low_24x24);
                        break;
                    case MEDIUM:
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_medium_24x24);
                        break;
                    case LOW:
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_high_24x24);
                        break;
                }
            } else if (this.boostMode.isTimeLimited()) {
                // OFF and LOW share the high-urgency color and the low icon. HIGH uses the
                // low-urgency color with the high icon.
                switch (boostIndicator.urgency) {
                    case OFF:
                    case LOW:
                        rv.setTextColor(R.id.v2_master_notification_stats_view_boost_stats,
                                this.context.getResources().getColor(R.color.v2_urgency_high));
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_low_24x24);
                        break;
                    case MEDIUM:
                        rv.setTextColor(R.id.v2_master_notification_stats_view_boost_stats,
                                this.context.getResources().getColor(R.color.v2_urgency_medium));
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_medium_24x24);
                        break;
                    case HIGH:
                        rv.setTextColor(R.id.v2_master_notification_stats_view_boost_stats,
                                this.context.getResources().getColor(R.color.v2_urgency_low));
                        rv.setImageViewResource(R.id.v2_master_notification_stats_view_boost_icon,
                                R.drawable.ic_boost_high_24x24);
                        break;
                }
            }

            // Mobile coloring applies only while the mobile cell is visible. It is dimmed when the
            // connected network is not mobile.
            if (UiUtils.isNetworkConnected(this.context)) {
                if (ConnectivityMonitor.getInstance(this.context).isMobileConnected()) {
                    rv.setImageViewResource(R.id.v2_master_notification_stats_view_mobile_icon,
                            R.drawable.ic_mobile_gray_24x24);
                    rv.setTextColor(R.id.v2_master_notification_stats_view_mobile_stats, textColor);
                } else {
                    rv.setImageViewResource(R.id.v2_master_notification_stats_view_mobile_icon,
                            R.drawable.ic_mobile_transparent_gray_24x24);
                    rv.setTextColor(R.id.v2_master_notification_stats_view_mobile_stats, disabledTextColor);
                }
            }

            // The Wi-Fi cell is dimmed whenever Wi-Fi is not connected.
            if (ConnectivityMonitor.getInstance(this.context).isWifiConnected()) {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_icon,
                        R.drawable.ic_wifi_gray_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_stats, textColor);
            } else {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_icon,
                        R.drawable.ic_wifi_transparent_gray_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_stats, disabledTextColor);
            }

            // The checks run from protected to secure-unprotected to public-unprotected, and the
            // first match wins. Any remaining state gets the grey icon and dimmed text.
            if (wifiProtect.protectLevel.isProtected()) {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_high_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        this.context.getResources().getColor(R.color.v2_urgency_low));
            } else if (wifiProtect.protectLevel.isSecureUnprotected()) {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_medium_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        this.context.getResources().getColor(R.color.v2_urgency_medium));
            } else if (wifiProtect.protectLevel.isPublicUnprotected()) {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_low_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        this.context.getResources().getColor(R.color.v2_urgency_high));
            } else {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_wifi_protect_icon,
                        R.drawable.ic_protect_transparent_gray_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_wifi_protect_stats,
                        disabledTextColor);
            }

            // While ForegroundAppMonitor is enabled, the blocked-apps cell is drawn dimmed.
            if (ForegroundAppMonitor.getInstance().isEnabled()) {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_blocked_icon,
                        R.drawable.ic_traffic_transparent_gray_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_blocked_stats, disabledTextColor);
            } else {
                rv.setImageViewResource(R.id.v2_master_notification_stats_view_blocked_icon,
                        R.drawable.ic_traffic_gray_24x24);
                rv.setTextColor(R.id.v2_master_notification_stats_view_blocked_stats, textColor);
            }
        }

        /**
         * Reads textColor from the app's notification text style and falls back to black when the
         * style does not define it.
         */
        private int getTextColor() {
            final int defaultTextColor = android.graphics.Color.BLACK;

            int[] textColorAttrId = {android.R.attr.textColor};
            TypedArray textAppearance = this.context.obtainStyledAttributes(R.style.v2_notification_text, textColorAttrId);
            int textColor = textAppearance.getColor(0, defaultTextColor);
            // The TypedArray is recycled as soon as the color is read, as the platform requires.
            textAppearance.recycle();

            return textColor;
        }

        /**
         * Returns the layout with nothing set, for createBaseNotification before any state exists.
         */
        public static RemoteViews createRemoteViews(Context context) {
            return new RemoteViews(context.getPackageName(), R.layout.v2_master_notification_savings);
        }
    }
}
