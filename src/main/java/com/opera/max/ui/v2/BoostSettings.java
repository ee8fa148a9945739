/*
 * Keeps the app's user settings in one process-wide instance backed by the private
 * SharedPreferences file "com.opera.boost.ui.config". Eleven boolean and seven int settings live
 * in fields set up in the constructor. setBooleanSetting and setIntSetting persist most changes
 * through one shared editor and queue a notification to every registered listener. Each listener
 * gets its own Handler, which reads the current value only when the message is delivered. Savings,
 * VPN direct mode, the forced-VPN flag and the media quality levels are coupled, so one setter
 * call can cascade into others. The LongPref, StringPref and BooleanPref fields are separate
 * lazily loaded values that report changes by key through onStringChanged.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.opera.max.AppConfig;
import com.opera.max.boost.BoostMode;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.BitFlags;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.GeoIpChecker;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getInstance creates the single instance from the application context of the first caller. The
 * typed getters and setters are synchronized on that instance. The pref fields below are plain
 * field initializers that run before the constructor body.
 */
@SuppressWarnings({"deprecation", "CanBeFinal"})
public class BoostSettings {
    /**
     * A listener that will be notified about changes in the settings.
     */
    public interface SettingsListener {
        /**
         * Called on the thread whose Looper the listener's Handler uses, with the value read at
         * delivery time rather than the value that was set. Two quick changes can therefore arrive
         * as one call carrying only the latest value.
         */
        public void onBooleanChanged(BooleanSetting booleanSetting, boolean enabled);

        public void onIntChanged(IntSetting intSetting, int value);

        /**
         * Receives the key of a LongPref, StringPref or BooleanPref after its setAndNotify changed
         * it; only the key is passed, so the new value must be read from that pref.
         */
        public void onStringChanged(String key);
    }

    // Empty implementation, so a listener can override just the callbacks it needs.
    public static class NoOpListener implements SettingsListener {
        @Override
        public void onBooleanChanged(BooleanSetting booleanSetting, boolean enabled) {
        }

        @Override
        public void onIntChanged(IntSetting intSetting, int value) {
        }

        @Override
        public void onStringChanged(String key) {
        }
    }

    // Holds one ListenerHandler per addListener call. Its methods lock this list, not the
    // BoostSettings instance, so a notify made inside a synchronized setter nests the settings
    // lock and then the list lock, always in that order.
    private class ListenerList {
        public synchronized void addListener(SettingsListener listener) {
            // The Handler inside ListenerHandler is created here, on the calling thread, so that
            // thread needs a Looper and this listener's callbacks later run on it. Adding the same
            // listener twice creates two handlers and two callbacks per change.
            listeners.add(new ListenerHandler(listener));
        }

        /**
         * Matches by reference, not equals, and removes only the first match. The handler's queued
         * messages are dropped first, so callbacks still waiting in the queue are not delivered.
         * Returns false when the listener was never added.
         */
        public synchronized boolean removeListener(SettingsListener listener) {
            for (int i = 0; i < listeners.size(); i++) {
                ListenerHandler listenerHandler = listeners.get(i);
                if (listenerHandler.listener == listener) {
                    listenerHandler.cancelAll();
                    listeners.remove(i);
                    return true;
                }
            }

            return false;
        }

        /**
         * Each handler only posts a message, so this returns before any listener runs.
         */
        public synchronized void notifyBooleanChanged(BooleanSetting booleanSetting) {
            for (ListenerHandler listenerHandler : listeners)
                listenerHandler.dispatchBoolean(booleanSetting);
        }

        public synchronized void notifyIntChanged(IntSetting intSetting) {
            for (ListenerHandler listenerHandler : listeners)
                listenerHandler.dispatchInt(intSetting);
        }

        public synchronized void notifyStringChanged(String key) {
            for (ListenerHandler listenerHandler : listeners)
                listenerHandler.dispatchString(key);
        }

        private final List<ListenerHandler> listeners = new ArrayList<>();
    }

    // Wraps one listener in a Handler that turns setting changes into messages keyed by the WHAT_
    // constants, then maps them back in handleMessage. A new BooleanSetting or IntSetting constant
    // needs a case in settingToWhat or intSettingToWhat, in the reverse mapping, in handleMessage
    // and in cancelAll.
    private class ListenerHandler {

        public ListenerHandler(SettingsListener listener) {
            this.listener = listener;
        }

        public void dispatchBoolean(BooleanSetting booleanSetting) {
            postWhat(settingToWhat(booleanSetting));
        }

        public void dispatchInt(IntSetting intSetting) {
            postWhat(intSettingToWhat(intSetting));
        }

        public void dispatchString(String key) {
            // String changes are not coalesced. Each call sends its own message with the key as
            // obj, so changes to two keys, or two changes to one key, each reach onStringChanged.
            handler.sendMessage(handler.obtainMessage(WHAT_STRING_CHANGED, key));
        }

        public void cancelAll() {
            // Must list every WHAT_ constant; a code left out here would still be delivered after
            // removeListener.
            handler.removeMessages(0);
            handler.removeMessages(WHAT_MOBILE_SAVINGS_CHANGED);
            handler.removeMessages(WHAT_WIFI_SAVINGS_CHANGED);
            handler.removeMessages(WHAT_VPN_DIRECT_MODE_ON_MOBILE_CHANGED);
            handler.removeMessages(WHAT_TURBO_SERVICE_AVAILABLE_CHANGED);
            handler.removeMessages(WHAT_BACKGROUND_USAGE_ALERTS_CHANGED);
            handler.removeMessages(WHAT_VPN_DIRECT_MODE_ON_WIFI_CHANGED);
            handler.removeMessages(WHAT_PERIODIC_GEOIP_CHECK_ENABLED_CHANGED);
            handler.removeMessages(WHAT_FIRST_RUN_EXPERIENCE_SHOWN_CHANGED);
            handler.removeMessages(WHAT_MASTER_NOTIFICATION_STATE_CHANGED);
            handler.removeMessages(WHAT_UNITS_IN_BYTES_CHANGED);
            handler.removeMessages(WHAT_IMAGE_QUALITY_ON_MOBILE_CHANGED);
            handler.removeMessages(WHAT_VIDEO_QUALITY_ON_MOBILE_CHANGED);
            handler.removeMessages(WHAT_IMAGE_QUALITY_ON_WIFI_CHANGED);
            handler.removeMessages(WHAT_VIDEO_QUALITY_ON_WIFI_CHANGED);
            handler.removeMessages(WHAT_AUDIO_QUALITY_ON_MOBILE_CHANGED);
            handler.removeMessages(WHAT_AUDIO_QUALITY_ON_WIFI_CHANGED);
            handler.removeMessages(WHAT_AUTO_START_CHANGED);
            handler.removeMessages(WHAT_DISCONNECTED_BY_USER);
            handler.removeMessages(WHAT_STRING_CHANGED);
        }

        /**
         * Removing any pending message with the same code before sending coalesces bursts. Setting
         * a value true and then false before the looper runs yields one callback, which reads the
         * current value, false.
         */
        private void postWhat(int what) {
            handler.removeMessages(what);
            handler.sendMessage(handler.obtainMessage(what));
        }

        private int settingToWhat(BooleanSetting booleanSetting) {
            // A constant not listed reaches the default branch and maps to
            // WHAT_DISCONNECTED_BY_USER; the assert checks this only when assertions are enabled.
            switch (booleanSetting) {
                case VPN_DIRECT_MODE_ON_MOBILE:
                    return WHAT_VPN_DIRECT_MODE_ON_MOBILE_CHANGED;
                case VPN_DIRECT_MODE_ON_WIFI:
                    return WHAT_VPN_DIRECT_MODE_ON_WIFI_CHANGED;
                case PERIODIC_GEOIP_CHECK_ENABLED:
                    return WHAT_PERIODIC_GEOIP_CHECK_ENABLED_CHANGED;
                case TURBO_SERVICE_AVAILABLE:
                    return WHAT_TURBO_SERVICE_AVAILABLE_CHANGED;
                case BACKGROUND_USAGE_ALERTS:
                    return WHAT_BACKGROUND_USAGE_ALERTS_CHANGED;
                case MOBILE_SAVINGS:
                    return WHAT_MOBILE_SAVINGS_CHANGED;
                case WIFI_SAVINGS:
                    return WHAT_WIFI_SAVINGS_CHANGED;
                case FIRST_RUN_EXPERIENCE_SHOWN:
                    return WHAT_FIRST_RUN_EXPERIENCE_SHOWN_CHANGED;
                case UNITS_IN_BYTES:
                    return WHAT_UNITS_IN_BYTES_CHANGED;
                case AUTO_START:
                    return WHAT_AUTO_START_CHANGED;
                default:
                    assert (booleanSetting == BooleanSetting.DISCONNECTED_BY_USER);
                    return WHAT_DISCONNECTED_BY_USER;
            }
        }

        private int intSettingToWhat(IntSetting intSetting) {
            // As in settingToWhat, an unlisted constant falls to the default and maps to the
            // master notification code.
            switch (intSetting) {
                case IMAGE_QUALITY_ON_MOBILE:
                    return WHAT_IMAGE_QUALITY_ON_MOBILE_CHANGED;
                case VIDEO_QUALITY_ON_MOBILE:
                    return WHAT_VIDEO_QUALITY_ON_MOBILE_CHANGED;
                case AUDIO_QUALITY_ON_MOBILE:
                    return WHAT_AUDIO_QUALITY_ON_MOBILE_CHANGED;
                case IMAGE_QUALITY_ON_WIFI:
                    return WHAT_IMAGE_QUALITY_ON_WIFI_CHANGED;
                case VIDEO_QUALITY_ON_WIFI:
                    return WHAT_VIDEO_QUALITY_ON_WIFI_CHANGED;
                case AUDIO_QUALITY_ON_WIFI:
                    return WHAT_AUDIO_QUALITY_ON_WIFI_CHANGED;
                default:
                    assert (intSetting == IntSetting.MASTER_NOTIFICATION_STATE);
                    return WHAT_MASTER_NOTIFICATION_STATE_CHANGED;
            }
        }

        /**
         * Inverse of settingToWhat, and each case must mirror one there; a code without a case is
         * reported through the default branch as DISCONNECTED_BY_USER.
         */
        private BooleanSetting whatToSetting(int what) {
            switch (what) {
                case WHAT_VPN_DIRECT_MODE_ON_MOBILE_CHANGED:
                    return BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE;
                case WHAT_VPN_DIRECT_MODE_ON_WIFI_CHANGED:
                    return BooleanSetting.VPN_DIRECT_MODE_ON_WIFI;
                case WHAT_PERIODIC_GEOIP_CHECK_ENABLED_CHANGED:
                    return BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED;
                case WHAT_TURBO_SERVICE_AVAILABLE_CHANGED:
                    return BooleanSetting.TURBO_SERVICE_AVAILABLE;
                case WHAT_BACKGROUND_USAGE_ALERTS_CHANGED:
                    return BooleanSetting.BACKGROUND_USAGE_ALERTS;
                case WHAT_MOBILE_SAVINGS_CHANGED:
                    return BooleanSetting.MOBILE_SAVINGS;
                case WHAT_WIFI_SAVINGS_CHANGED:
                    return BooleanSetting.WIFI_SAVINGS;
                case WHAT_FIRST_RUN_EXPERIENCE_SHOWN_CHANGED:
                    return BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN;
                case WHAT_UNITS_IN_BYTES_CHANGED:
                    return BooleanSetting.UNITS_IN_BYTES;
                case WHAT_AUTO_START_CHANGED:
                    return BooleanSetting.AUTO_START;
                default:
                    assert (what == WHAT_DISCONNECTED_BY_USER);
                    return BooleanSetting.DISCONNECTED_BY_USER;
            }
        }

        /**
         * Inverse of intSettingToWhat; any code without its own case comes back as
         * MASTER_NOTIFICATION_STATE.
         */
        private IntSetting whatToIntSetting(int what) {
            switch (what) {
                case WHAT_IMAGE_QUALITY_ON_MOBILE_CHANGED:
                    return IntSetting.IMAGE_QUALITY_ON_MOBILE;
                case WHAT_VIDEO_QUALITY_ON_MOBILE_CHANGED:
                    return IntSetting.VIDEO_QUALITY_ON_MOBILE;
                case WHAT_AUDIO_QUALITY_ON_MOBILE_CHANGED:
                    return IntSetting.AUDIO_QUALITY_ON_MOBILE;
                case WHAT_IMAGE_QUALITY_ON_WIFI_CHANGED:
                    return IntSetting.IMAGE_QUALITY_ON_WIFI;
                case WHAT_VIDEO_QUALITY_ON_WIFI_CHANGED:
                    return IntSetting.VIDEO_QUALITY_ON_WIFI;
                case WHAT_AUDIO_QUALITY_ON_WIFI_CHANGED:
                    return IntSetting.AUDIO_QUALITY_ON_WIFI;
                default:
                    assert (what == WHAT_MASTER_NOTIFICATION_STATE_CHANGED);
                    return IntSetting.MASTER_NOTIFICATION_STATE;
            }
        }

        private final SettingsListener listener;
        /**
         * Built with the Callback-only constructor, so it binds to the Looper of the thread that
         * constructs this ListenerHandler.
         */
        private final Handler handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Returning true marks the message as handled; a code with no case falls through
                // to false.
                switch (msg.what) {
                    case 0:
                    case WHAT_VPN_DIRECT_MODE_ON_MOBILE_CHANGED:
                    case WHAT_VPN_DIRECT_MODE_ON_WIFI_CHANGED:
                    case WHAT_PERIODIC_GEOIP_CHECK_ENABLED_CHANGED:
                    case WHAT_TURBO_SERVICE_AVAILABLE_CHANGED:
                    case WHAT_FIRST_RUN_EXPERIENCE_SHOWN_CHANGED:
                    case WHAT_UNITS_IN_BYTES_CHANGED:
                    case WHAT_AUTO_START_CHANGED:
                    case WHAT_DISCONNECTED_BY_USER:
                    case WHAT_BACKGROUND_USAGE_ALERTS_CHANGED:
                    case WHAT_MOBILE_SAVINGS_CHANGED:
                    case WHAT_WIFI_SAVINGS_CHANGED:
                        // all cancellable boolean
                        BooleanSetting booleanSetting = whatToSetting(msg.what);
                        // getBooleanSetting takes the BoostSettings lock, so this read waits for
                        // any setter still running on another thread and returns the value as it
                        // is now.
                        listener.onBooleanChanged(booleanSetting, getBooleanSetting(booleanSetting));
                        return true;
                    case WHAT_MASTER_NOTIFICATION_STATE_CHANGED:
                    case WHAT_IMAGE_QUALITY_ON_MOBILE_CHANGED:
                    case WHAT_VIDEO_QUALITY_ON_MOBILE_CHANGED:
                    case WHAT_IMAGE_QUALITY_ON_WIFI_CHANGED:
                    case WHAT_VIDEO_QUALITY_ON_WIFI_CHANGED:
                    case WHAT_AUDIO_QUALITY_ON_MOBILE_CHANGED:
                    case WHAT_AUDIO_QUALITY_ON_WIFI_CHANGED:
                        // all cancellable int
                        IntSetting intSetting = whatToIntSetting(msg.what);
                        listener.onIntChanged(intSetting, getIntSetting(intSetting));
                        return true;
                    case WHAT_STRING_CHANGED:
                        // The key travels in obj, set by dispatchString.
                        String key = (String) msg.obj;
                        listener.onStringChanged(key);
                        return true;
                }

                return false;
            }

        });

    }

    // A long value under one key. It is read from storage on the first get and cached after that,
    // so once loaded it does not see writes to the same key that bypass this object.
    public class LongPref {
        public boolean matches(String key) {
            return StringUtils.equals(this.key, key);
        }

        /**
         * Only the first call reads storage; later calls return the cache.
         */
        public synchronized long get() {
            if (!isLoaded) {
                cachedValue = readLong(key, defaultValue);
                isLoaded = true;
            }
            return cachedValue;
        }

        /**
         * Calls get first, so the comparison uses the stored value even before the first read. It
         * writes and returns true only on a real change, so setting the current value persists
         * nothing and notifies nobody.
         */
        public synchronized boolean set(long value) {
            if (get() != value) {
                writeLong(key, value);
                cachedValue = value;
                return true;
            }

            return false;
        }

        /**
         * Reports through the string channel with this pref's key. This method is not
         * synchronized, so the notification goes out after set has released the pref's lock.
         */
        public boolean setAndNotify(long value) {
            if (set(value)) {
                listeners.notifyStringChanged(this.key);
                return true;
            }

            return false;
        }

        /**
         * Registers itself in longPrefs so longPref(key, ...) returns this same object. It only
         * records the key and default, which matters because these constructors run as field
         * initializers, before the constructor body assigns prefs.
         */
        private LongPref(String key, long defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            longPrefs.put(key, this);
        }

        private final String key;
        private final long defaultValue;
        private long cachedValue;
        private boolean isLoaded;

    }

    // The same lazy cache as LongPref, holding a string; with a null default, get returns null
    // until a value is stored.
    public class StringPref {
        public boolean matches(String key) {
            return StringUtils.equals(this.key, key);
        }

        public synchronized String get() {
            if (!isLoaded) {
                cachedValue = readString(key, defaultValue);
                isLoaded = true;
            }
            return cachedValue;
        }

        public synchronized boolean set(String value) {
            if (!StringUtils.equals(get(), value)) {
                writeString(key, value);
                cachedValue = value;
                return true;
            }

            return false;
        }

        public boolean setAndNotify(String value) {
            if (set(value)) {
                listeners.notifyStringChanged(this.key);
                return true;
            }

            return false;
        }

        private StringPref(String key, String defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            stringPrefs.put(key, this);
        }

        private final String key;
        private final String defaultValue;
        private String cachedValue;
        private boolean isLoaded;
    }

    // A lazily cached boolean like LongPref, but not registered in any map, so it cannot be looked
    // up by key.
    public class BooleanPref {
        public boolean matches(String key) {
            return StringUtils.equals(this.key, key);
        }

        public synchronized boolean get() {
            if (!isLoaded) {
                cachedValue = readBoolean(key, defaultValue);
                isLoaded = true;
            }
            return cachedValue;
        }

        public synchronized boolean set(boolean value) {
            if (get() != value) {
                writeBoolean(key, value);
                cachedValue = value;
                return true;
            }

            return false;
        }

        public boolean setAndNotify(boolean value) {
            if (set(value)) {
                listeners.notifyStringChanged(this.key);
                return true;
            }

            return false;
        }

        /**
         * Only stores the key and default; nothing is read until the first get.
         */
        private BooleanPref(String key, boolean defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
        }

        private final String key;
        private final boolean defaultValue;
        private boolean cachedValue;
        private boolean isLoaded;
    }

    // Declared before the LongPref and StringPref fields because their constructors put themselves
    // into these maps. Field initializers run in source order, so moving these below would leave
    // those constructors with a null map.
    final private Map<String, StringPref> stringPrefs = new HashMap<>();
    final private Map<String, LongPref> longPrefs = new HashMap<>();

    // Pref fields are created while the instance is built but read nothing until their first get.
    public final BooleanPref hideVpnApprovalOnReboot = new BooleanPref("PREF_DONT_SHOW_VPN_APPROVAL_ON_REBOOT", false);
    public final BooleanPref muteTetheringDialog = new BooleanPref("PREF_MUTE_TETHERING_DIALOG", false);
    public final BooleanPref muteThirdPartyVpnDialog = new BooleanPref("PREF_MUTE_THIRD_PARTY_VPN_DIALOG", false);
    public final BooleanPref muteBgDataDialog = new BooleanPref("PREF_MUTE_BG_DATA_DIALOG", false);

    public final BooleanPref muteAppBlockingSavingsHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_SAVINGS_HEADER", false);
    public final BooleanPref muteAppBlockingBackgroundTutorialHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_BACKGROUND_TUTORIAL_HEADER", false);
    public final LongPref appBlockingBackgroundAlertUsed = new LongPref("PREF_APP_BLOCKING_BACKGROUND_ALERT_USED", -1L);
    public final LongPref dailyBackgroundAlertUsed = new LongPref("PREF_DAILY_BACKGROUND_ALERT_USED", -1L);
    public final LongPref appBlockingIgnoredBgUsageTimes = new LongPref("PREF_APP_BLOCKING_IGNORED_BG_USAGE_TIMES", 0L);
    public final LongPref dailyIgnoredBgUsageTimes = new LongPref("PREF_DAILY_IGNORED_BG_USAGE_TIMES", 0L);
    public final BooleanPref muteAppBlockingMobileHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_MOBILE_HEADER", false);
    public final BooleanPref muteAppBlockingWifiHeader = new BooleanPref("PREF_MUTE_APP_BLOCKING_WIFI_HEADER", false);

    public final BooleanPref showAdblockWarning = new BooleanPref("PREF_SHOW_ADBLOCK_WARNING", true);
    public final BooleanPref showLauncherCard = new BooleanPref("PREF_SHOW_LAUNCHER_CARD", false);
    public final LongPref launcherCardLastHidden = new LongPref("PREF_LAUNCHER_CARD_LAST_HIDDEN", 0);
    public final BooleanPref highlightEnabled = new BooleanPref("PREF_HIGHLIGHT_ENABLED", false);
    public final BooleanPref savingsAssistantEnabled = new BooleanPref("PREF_SAVINGS_ASSISTANT_ENABLED", false);
    public final BooleanPref showConnectDimmer = new BooleanPref("PREF_SHOW_CONNECT_DIMMER", true);
    public final BooleanPref upgraded = new BooleanPref("PREF_UPGRADED", false);
    public final LongPref setupType = new LongPref("PREF_SETUP_TYPE", 0);
    public final LongPref trsStepState = new LongPref("PREF_TRS_STEP_STATE", 0);
    public final LongPref cobrandStepState = new LongPref("PREF_COBRAND_STEP_STATE", 0);
    public final LongPref statsStepState = new LongPref("PREF_STATS_STEP_STATE", 0);
    public final BooleanPref bgUsageAlertsDebug = new BooleanPref("PREF_BG_USAGE_ALERTS_DEBUG", false);

    public final LongPref myStoreLastVisited = new LongPref("PREF_MY_STORE_LAST_VISITED", 0);
    public final LongPref storedPassVersion = new LongPref("PREF_STORED_PASS_VERSION", 0);
    // A null default means get returns null until something is stored under this key.
    public final StringPref recentlyFailedPassActivations = new StringPref("PREF_RECENTLY_FAILED_PASS_ACTIVATIONS", null);
    public final StringPref startPlace = new StringPref("PREF_START_PLACE", null);
    public final StringPref directModeIds = new StringPref("PREF_DIRECT_MODE_IDS", null);
    public final StringPref pacingSuppressedInfoCardIds = new StringPref("PREF_PACING_SUPPRESSED_INFO_CARD_IDS", null);
    public final LongPref sortModeMobileBlocking = new LongPref("PREF_SORT_MODE_MOBILE_BLOCKING", -1);
    public final LongPref sortModeWifiBlocking = new LongPref("PREF_SORT_MODE_WIFI_BLOCKING", -1);
    public final LongPref sortModeSavingsBlocking = new LongPref("PREF_SORT_MODE_SAVINGS_BLOCKING", -1);
    public final LongPref sortModeBackgroundMobileBlocking = new LongPref("PREF_SORT_MODE_BACKGROUND_MOBILE_BLOCKING", -1);

    public final BooleanPref disableYoutubeSavings = new BooleanPref("PREF_DISABLE_YOUTUBE_SAVINGS", false);

    public final BooleanPref usageAccessSuppressBlockingNotification = new BooleanPref("PREF_USAGE_ACCESS_SUPPRESS_BLOCKING_NOTIFICATION", false);
    public final BooleanPref usageAccessSuppressAppPassNotification = new BooleanPref("PREF_USAGE_ACCESS_SUPPRESS_APP_PASS_NOTIFICATION", false);

    public final BooleanPref rated = new BooleanPref("PREF_RATED", false);
    public final LongPref feedbackVersion = new LongPref("PREF_FEEDBACK_VERSION", 0L);

    public final BooleanPref topSaversHasMobile = new BooleanPref("PREF_TOP_SAVERS_HAS_MOBILE", false);
    public final BooleanPref topSaversHasWifi = new BooleanPref("PREF_TOP_SAVERS_HAS_WIFI", false);
    public final StringPref suggestedCluster = new StringPref("PREF_SUGGESTED_CLUSTER", null);

    // Defaults come from AppConfig constants and apply while the key has never been written.
    public final StringPref debugPingMsisdnHeaderName = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_NAME", AppConfig.DEBUG_PING_MSISDN_HEADER_NAME);
    public final StringPref debugPingMsisdnHeaderValue = new StringPref("PREF_DEBUG_PING_MSISDN_HEADER_VALUE", AppConfig.DEBUG_PING_MSISDN_HEADER_VALUE);
    public final StringPref debugExtraHeaders = new StringPref("PREF_DEBUG_EXTRA_HEADERS", AppConfig.EXTRA_HEADERS);

    public final LongPref trafficRoutingChecksum = new LongPref("PREF_TRAFFIC_ROUTING_CHECKSUM", 0);
    public final LongPref activePassesChecksum = new LongPref("PREF_ACTIVE_PASSES_CHECKSUM", 0);
    public final LongPref bgumCardWait = new LongPref("PREF_BGUM_CARD_WAIT", -1);

    public final BooleanPref sendUsageReports = new BooleanPref("PREF_SEND_USAGE_REPORTS", true);

    public final LongPref trsAndPassesDataVersion = new LongPref("PREF_TRS_AND_PASSES_DATA_VERSION", -1);

    public final LongPref cobrandDataVersion = new LongPref("PREF_COBRAND_DATA_VERSION", -1);
    public final LongPref avgStatsDataVersion = new LongPref("PREF_AVG_STATS_DATA_VERSION", -1);
    public final StringPref cobrandShownOperator = new StringPref("PREF_COBRAND_SHOWN_OPERATOR", null);

    // Evaluated once at class load from the running device's SDK level; each flag is true on that
    // API level and above.
    public final static boolean isApi17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public final static boolean isApi18 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    public final static boolean isApi19 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    public final static boolean isApi21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    // Used by the constructor to disable YouTube savings on a first run below API 19.
    public final static boolean isBelowApi19 = !isApi19;
    public final static boolean isApi23 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    // Fixed at class load from VpnStateManagerUtils.useNativeVpn.
    public final static boolean isVpnUnavailable = !VpnStateManagerUtils.useNativeVpn;
    // Maps the stored master notification int to two states: PinnedToTop stores 1 and Disabled
    // stores 2.
    public enum NotificationState {
        PinnedToTop, Disabled;

        public boolean isPinned() {
            return this == PinnedToTop;
        }

        public int toStateValue() {
            return (this == PinnedToTop) ? 1 : 2;
        }

        /**
         * Both 0 and 1 read as PinnedToTop and any other value reads as Disabled. Through
         * toStateValue, a stored 0 therefore normalizes to 1, and a stored 5 normalizes to 2.
         */
        public static NotificationState fromValue(int value) {
            switch (value) {
                case 0:
                case 1:
                    return PinnedToTop;
            }

            return Disabled;
        }
    }

    // One-time marker. Once it is true, the constructor stops overwriting the stored notification
    // state on later launches.
    private final BooleanPref masterNotificationStateReenforced = new BooleanPref("PREF_MASTER_NOTIFICATION_STATE_REENFORCED", false);

    // Equals 1, the value for PinnedToTop, and is used when no state is stored.
    public final static int defaultNotificationState = NotificationState.PinnedToTop.toStateValue();

    public final StringPref maxOpenTimes360 = new StringPref("PREF_MAX_OPEN_TIMES_360", null);
    public final StringPref maxAliveTimes360 = new StringPref("PREF_MAX_ALIVE_TIMES_360", null);
    public final LongPref maxAliveTimes360LastLog = new LongPref("PREF_MAX_ALIVE_TIMES_360_LAST_LOG", 0);
    public final StringPref maxIntroductionTimes360 = new StringPref("PREF_MAX_INTRODUCTION_TIMES_360", null);

    // The pref stores the enum ordinal, so reordering the BoostMode constants would change the
    // meaning of values already saved.
    public final static BoostMode defaultBoostMode = BoostMode.TIME_LIMITED;
    public final LongPref boostMode = new LongPref("PREF_BOOST_MODE", defaultBoostMode.ordinal());

    public final BooleanPref turboForMobile = new BooleanPref("PREF_TURBO_FOR_MOBILE", false);
    public final LongPref turboForMobileChangeTime = new LongPref("PREF_TURBO_FOR_MOBILE_CHANGE_TIME", -1);
    public final BooleanPref turboForWifi = new BooleanPref("PREF_TURBO_FOR_WIFI", false);
    public final LongPref turboForWifiChangeTime = new LongPref("PREF_TURBO_FOR_WIFI_CHANGE_TIME", -1);

    public final BooleanPref lockscreenEnabled = new BooleanPref("PREF_LOCKSCREEN_ENABLED", false);

    // Set once by getInstance and never cleared.
    private static BoostSettings instance;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor prefsEditor;
    private final GeoIpChecker geoIpChecker;
    private boolean mobileSavings;
    private boolean wifiSavings;
    private boolean vpnDirectModeOnMobile;
    private boolean vpnDirectModeOnWifi;
    private boolean periodicGeoipCheckEnabled;
    private boolean firstRunExperienceShown;
    private boolean unitsInBytes;
    private int imageQualityOnMobile;
    private int videoQualityOnMobile;
    private int audioQualityOnMobile;
    private int imageQualityOnWifi;
    private int videoQualityOnWifi;
    private int audioQualityOnWifi;
    private boolean backgroundUsageAlerts;
    private boolean disconnectedByUser;
    private boolean turboServiceAvailable;
    // Computed in the constructor before a preinstall skip can mark the first-run experience as
    // shown, so such a skip does not make isFirstRun false.
    private final boolean alreadyRun;
    private boolean autoStart;
    private int masterNotificationState;
    // Stays 0 if the package lookup in the constructor throws.
    private long firstInstallTime;
    private final long firstLaunchTime;
    // Timeline positions live only in memory. They start at 0 on each process start and are never
    // written to preferences.
    private long mobileTimelinePosition;
    private long wifiTimelinePosition;
    // Not persisted and false after every construction, so the constructor derives direct mode
    // from the savings flags alone.
    private boolean vpnForced = false;

    private final ListenerList listeners = new ListenerList();

    // Message codes for ListenerHandler. Each must be unique, because both delivery and
    // removeMessages match by this value. They are not in setting order, and 16 is the string
    // channel.
    private static final int WHAT_VPN_DIRECT_MODE_ON_MOBILE_CHANGED = 1;
    private static final int WHAT_VPN_DIRECT_MODE_ON_WIFI_CHANGED = 2;
    private static final int WHAT_TURBO_SERVICE_AVAILABLE_CHANGED = 3;
    private static final int WHAT_PERIODIC_GEOIP_CHECK_ENABLED_CHANGED = 4;
    private static final int WHAT_FIRST_RUN_EXPERIENCE_SHOWN_CHANGED = 5;
    private static final int WHAT_MASTER_NOTIFICATION_STATE_CHANGED = 6;
    private static final int WHAT_UNITS_IN_BYTES_CHANGED = 7;
    private static final int WHAT_IMAGE_QUALITY_ON_MOBILE_CHANGED = 8;
    private static final int WHAT_VIDEO_QUALITY_ON_MOBILE_CHANGED = 9;
    private static final int WHAT_IMAGE_QUALITY_ON_WIFI_CHANGED = 10;
    private static final int WHAT_VIDEO_QUALITY_ON_WIFI_CHANGED = 11;
    private static final int WHAT_AUDIO_QUALITY_ON_MOBILE_CHANGED = 14;
    private static final int WHAT_AUDIO_QUALITY_ON_WIFI_CHANGED = 15;
    private static final int WHAT_AUTO_START_CHANGED = 12;
    private static final int WHAT_DISCONNECTED_BY_USER = 13;
    private static final int WHAT_BACKGROUND_USAGE_ALERTS_CHANGED = 17;
    private static final int WHAT_STRING_CHANGED = 16;
    private static final int WHAT_MOBILE_SAVINGS_CHANGED = 18;
    private static final int WHAT_WIFI_SAVINGS_CHANGED = 19;

    // Declaration order does not affect storage, because these are saved under the PREF_ string
    // keys rather than by ordinal.
    public enum BooleanSetting {
        VPN_DIRECT_MODE_ON_WIFI, VPN_DIRECT_MODE_ON_MOBILE, MOBILE_SAVINGS, WIFI_SAVINGS, TURBO_SERVICE_AVAILABLE, PERIODIC_GEOIP_CHECK_ENABLED,
        FIRST_RUN_EXPERIENCE_SHOWN, UNITS_IN_BYTES, AUTO_START, DISCONNECTED_BY_USER, BACKGROUND_USAGE_ALERTS,
    }

    public enum IntSetting {
        MASTER_NOTIFICATION_STATE, IMAGE_QUALITY_ON_MOBILE, VIDEO_QUALITY_ON_MOBILE, AUDIO_QUALITY_ON_MOBILE, IMAGE_QUALITY_ON_WIFI, VIDEO_QUALITY_ON_WIFI,
        AUDIO_QUALITY_ON_WIFI
    }

    // Multiplies before dividing, so integer truncation happens once: 250 gives 3500 / 100 = 35,
    // while 7 gives 98 / 100 = 0. Values above Long.MAX_VALUE / 14 overflow in the multiplication.
    public static long fourteenPercentOf(long value) {
        return 14L * value / 100L;
    }

    // Uses the same multiply-then-divide order as fourteenPercentOf: 1000 gives 70000 / 100 = 700,
    // and 1 gives 0.
    public static long seventyPercentOf(long value) {
        return 70L * value / 100L;
    }

    // Order matters throughout. Old keys are migrated before savings are read, the first-run flag
    // is captured before preinstall data can change it, and the notification state is forced
    // before it is read back and normalized.
    private BoostSettings(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        geoIpChecker = GeoIpChecker.getInstance();

        // When preinstall data is present, it supplies the quality defaults and can skip the
        // first-run experience.
        boolean hasPreinstallData = PreinstallHandler.getInstance(appContext).hasPreinstallData();
        PreinstallHandler.PreinstallState preinstallState = PreinstallHandler.getInstance(appContext).getState();

        // PREF_VPN_DIRECT_MODE is replaced with PREF_MOBILE_SAVINGS
        if (prefs.contains(PREF_VPN_DIRECT_MODE)) {
            // The old key stored direct mode, the inverse of savings, so true becomes savings
            // false. The put and the remove go through the one shared editor and are committed by
            // the same apply.
            prefsEditor.putBoolean(PREF_MOBILE_SAVINGS, !prefs.getBoolean(PREF_VPN_DIRECT_MODE, false));
            prefsEditor.remove(PREF_VPN_DIRECT_MODE).apply();
        }

        // PREF_VPN_DIRECT_MODE_ON_WIFI is replaced with PREF_WIFI_SAVINGS
        if (prefs.contains(PREF_VPN_DIRECT_MODE_ON_WIFI)) {
            prefsEditor.putBoolean(PREF_WIFI_SAVINGS, !prefs.getBoolean(PREF_VPN_DIRECT_MODE_ON_WIFI, false));
            prefsEditor.remove(PREF_VPN_DIRECT_MODE_ON_WIFI).apply();
        }

        // Savings default to on when nothing is stored, so a fresh install starts with direct mode
        // off on both networks.
        mobileSavings = prefs.getBoolean(PREF_MOBILE_SAVINGS, true);
        wifiSavings = prefs.getBoolean(PREF_WIFI_SAVINGS, true);

        // vpnForced is still false here, so this is just the negation. This only sets the fields;
        // VpnStateManager hears about direct mode only when setBooleanSetting changes it.
        vpnDirectModeOnMobile = !mobileSavings || vpnForced;
        vpnDirectModeOnWifi = !wifiSavings || vpnForced;

        periodicGeoipCheckEnabled = prefs.getBoolean(PREF_PERIODIC_GEOIP_CHECK_ENABLED, false);
        firstRunExperienceShown = prefs.getBoolean(PREF_FIRST_RUN_EXPERIENCE_SHOWN, false);
        unitsInBytes = prefs.getBoolean(PREF_UNITS_IN_BYTES, true);

        // Stored values win. Without them, each quality defaults to the matching preinstall value,
        // or to 3 when there is no preinstall data. The mobile keys have no network suffix.
        imageQualityOnMobile = prefs.getInt(PREF_IMAGE_QUALITY, hasPreinstallData ? preinstallState.imageQuality : 3);
        videoQualityOnMobile = prefs.getInt(PREF_VIDEO_QUALITY, hasPreinstallData ? preinstallState.videoQuality : 3);
        audioQualityOnMobile = prefs.getInt(PREF_AUDIO_QUALITY, hasPreinstallData ? preinstallState.audioQuality : 3);

        imageQualityOnWifi = prefs.getInt(PREF_IMAGE_QUALITY_ON_WIFI, hasPreinstallData ? preinstallState.imageQualityWifi : 3);
        videoQualityOnWifi = prefs.getInt(PREF_VIDEO_QUALITY_ON_WIFI, hasPreinstallData ? preinstallState.videoQualityWifi : 3);
        audioQualityOnWifi = prefs.getInt(PREF_AUDIO_QUALITY_ON_WIFI, hasPreinstallData ? preinstallState.audioQualityWifi : 3);

        backgroundUsageAlerts = prefs.getBoolean(PREF_BACKGROUND_USAGE_ALERTS, true);
        disconnectedByUser = prefs.getBoolean(PREF_DISCONNECTED_BY_USER, false);
        // Not persisted, so each process starts with it true.
        turboServiceAvailable = true;

        // PREF_STARTED_BEFORE is written on the first construction, so from the second process
        // start on, startedBefore is true.
        boolean startedBefore = prefs.getBoolean(PREF_STARTED_BEFORE, false);

        if (!startedBefore) {
            prefsEditor.putBoolean(PREF_STARTED_BEFORE, true).apply();
        }

        alreadyRun = startedBefore || firstRunExperienceShown;

        if (hasPreinstallData && preinstallState.skipFirstRun && !firstRunExperienceShown) {
            firstRunExperienceShown = true;
            prefsEditor.putBoolean(PREF_FIRST_RUN_EXPERIENCE_SHOWN, true).apply();
        }

        // When the key is unset, auto-start follows firstRunExperienceShown after the preinstall
        // skip, so a preinstall that skips first run also starts with auto-start on.
        autoStart = prefs.getBoolean(PREF_AUTO_START, firstRunExperienceShown);

        // First run: the notification is stored pinned if BitFlags.canPin() allows it, and
        // Disabled otherwise. The state is then marked as enforced, so the branch below never runs
        // for this install.
        if (!alreadyRun) {
            // First launch
            prefsEditor.putInt(PREF_MASTER_NOTIFICATION_STATE, (BitFlags.canPin() ?
                    NotificationState.PinnedToTop : NotificationState.Disabled).toStateValue()).apply();
            masterNotificationStateReenforced.set(true);

            // Below API 19, YouTube savings start disabled on a first run.
            if (isBelowApi19)
                disableYoutubeSavings.set(true);
        } else if (!masterNotificationStateReenforced.get()) {
            // Runs once for installs that ran before the marker existed: pinned is forced when
            // canPin allows it, and the marker is set either way.
            if (BitFlags.canPin()) {
                prefsEditor.putInt(PREF_MASTER_NOTIFICATION_STATE, NotificationState.PinnedToTop.toStateValue()).apply();
            }

            masterNotificationStateReenforced.set(true);
        }

        // Read back after the forced writes above; apply updates the in-memory map immediately, so
        // the value just written is seen here.
        int settingsNotificationState = prefs.getInt(PREF_MASTER_NOTIFICATION_STATE, defaultNotificationState);

        // Normalizes through NotificationState: a stored 0 becomes 1 and is written back below,
        // and an unknown value becomes 2.
        masterNotificationState = NotificationState.fromValue(settingsNotificationState).toStateValue();

        if (masterNotificationState != settingsNotificationState)
            prefsEditor.putInt(PREF_MASTER_NOTIFICATION_STATE, masterNotificationState).apply();

        try {
            // If this lookup throws, firstInstallTime stays 0 and the first-launch fallback below
            // uses the current time instead.
            PackageInfo pi = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            firstInstallTime = pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            assert (false); // Should not happen
        }

        // The first-launch time is recorded once. An install that already ran before this key
        // existed takes its install time; a fresh install, or one whose install time is 0, takes
        // the current time.
        if (!prefs.contains(PREF_FIRST_LAUNCH)) {
            if (alreadyRun && (firstInstallTime > 0)) {
                // Already launched before the first launch time was stored:
                // use the first install time instead.
                firstLaunchTime = firstInstallTime;
            } else {
                firstLaunchTime = TimeSpan.now();
            }
            prefsEditor.putLong(PREF_FIRST_LAUNCH, firstLaunchTime).apply();
        } else {
            // The TimeSpan.now() default does not come into play, since contains was true above.
            firstLaunchTime = prefs.getLong(PREF_FIRST_LAUNCH, TimeSpan.now());
        }

        // A check runs at startup only when the periodic check is on.
        if (periodicGeoipCheckEnabled) {
            geoIpChecker.check();
        }
    }

    // If a pref for the key exists, it is returned and defaultValue is ignored, so the first
    // registration's default wins. Otherwise the new LongPref adds itself to the map in its
    // constructor.
    public synchronized LongPref longPref(String key, long defaultValue) {
        LongPref pref = longPrefs.get(key);
        if (pref == null) pref = new LongPref(key, defaultValue);

        return pref;
    }

    public synchronized StringPref stringPref(String key, String defaultValue) {
        StringPref pref = stringPrefs.get(key);
        if (pref == null) pref = new StringPref(key, defaultValue);

        return pref;
    }

    // Only the first caller's context is used; later calls return the same instance whatever
    // context they pass.
    public static synchronized BoostSettings getInstance(Context context) {
        if (instance == null) {
            instance = new BoostSettings(context);
        }

        return instance;
    }

    // Returns null until getInstance has run once.
    public static synchronized BoostSettings getExistingInstance() {
        return instance;
    }

    // Reads the flag straight from the preferences file without building the instance. Its default
    // is false, while the instance defaults auto-start to firstRunExperienceShown, so the two can
    // differ while the key is unset.
    public static boolean isAutoStartEnabled(Context ctx) {
        return ctx.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE)
                .getBoolean(PREF_AUTO_START, false);
    }

    // Returns the cached field without reading preferences; an unknown id returns false.
    public synchronized boolean getBooleanSetting(BooleanSetting settingId) {
        boolean result;

        switch (settingId) {
            case VPN_DIRECT_MODE_ON_MOBILE:
                result = vpnDirectModeOnMobile;
                break;
            case VPN_DIRECT_MODE_ON_WIFI:
                result = vpnDirectModeOnWifi;
                break;
            case MOBILE_SAVINGS:
                result = mobileSavings;
                break;
            case WIFI_SAVINGS:
                result = wifiSavings;
                break;
            case TURBO_SERVICE_AVAILABLE:
                result = turboServiceAvailable;
                break;
            case PERIODIC_GEOIP_CHECK_ENABLED:
                result = periodicGeoipCheckEnabled;
                break;
            case FIRST_RUN_EXPERIENCE_SHOWN:
                result = firstRunExperienceShown;
                break;
            case UNITS_IN_BYTES:
                result = unitsInBytes;
                break;
            case AUTO_START:
                result = autoStart;
                break;
            case DISCONNECTED_BY_USER:
                result = disconnectedByUser;
                break;
            case BACKGROUND_USAGE_ALERTS:
                result = backgroundUsageAlerts;
                break;
            default:
                assert (false);
                result = false;
                break;
        }

        return result;
    }

    // Returns the cached field; an unknown id returns 0.
    public synchronized int getIntSetting(IntSetting settingId) {
        int result;

        switch (settingId) {
            case MASTER_NOTIFICATION_STATE:
                result = masterNotificationState;
                break;
            case IMAGE_QUALITY_ON_MOBILE:
                result = imageQualityOnMobile;
                break;
            case VIDEO_QUALITY_ON_MOBILE:
                result = videoQualityOnMobile;
                break;
            case AUDIO_QUALITY_ON_MOBILE:
                result = audioQualityOnMobile;
                break;
            case IMAGE_QUALITY_ON_WIFI:
                result = imageQualityOnWifi;
                break;
            case VIDEO_QUALITY_ON_WIFI:
                result = videoQualityOnWifi;
                break;
            case AUDIO_QUALITY_ON_WIFI:
                result = audioQualityOnWifi;
                break;
            default:
                result = 0;
                assert (false);
                break;
        }

        return result;
    }

    // Each case acts only on a real change and sets key when the value must be persisted; the
    // shared tail then writes, notifies and cascades. Calls nest: a savings change sets direct
    // mode, a geo-IP change sets both savings flags, and turning savings on can reset qualities
    // through setIntSetting. The lock is reentrant, so these nested calls on the same thread go
    // ahead.
    public synchronized void setBooleanSetting(BooleanSetting settingId, boolean enabled) {
        String key = null;

        switch (settingId) {
            case VPN_DIRECT_MODE_ON_MOBILE:
                // Direct mode is not persisted. It is pushed to VpnStateManager and notified here,
                // and key stays null, so the tail does nothing.
                if (enabled != vpnDirectModeOnMobile) {
                    vpnDirectModeOnMobile = enabled;
                    VpnStateManager.getInstance(appContext).getSettings().setMobileDirectMode(vpnDirectModeOnMobile);
                    listeners.notifyBooleanChanged(settingId);
                    break;
                }

                break;
            case VPN_DIRECT_MODE_ON_WIFI:
                if (enabled != vpnDirectModeOnWifi) {
                    vpnDirectModeOnWifi = enabled;
                    VpnStateManager.getInstance(appContext).getSettings().setWifiDirectMode(vpnDirectModeOnWifi);
                    listeners.notifyBooleanChanged(settingId);
                    break;
                }

                break;
            case PERIODIC_GEOIP_CHECK_ENABLED:
                // Enabling the check turns savings off on both networks, which through the tail
                // turns direct mode on, and then starts a check. Disabling turns savings back on.
                // These nested calls persist and notify before this flag's own write at the tail.
                if (enabled != periodicGeoipCheckEnabled) {
                    periodicGeoipCheckEnabled = enabled;
                    key = PREF_PERIODIC_GEOIP_CHECK_ENABLED;

                    if (periodicGeoipCheckEnabled) {
                        setBooleanSetting(BooleanSetting.MOBILE_SAVINGS, false);
                        setBooleanSetting(BooleanSetting.WIFI_SAVINGS, false);
                        geoIpChecker.check();
                    } else {
                        setBooleanSetting(BooleanSetting.MOBILE_SAVINGS, true);
                        setBooleanSetting(BooleanSetting.WIFI_SAVINGS, true);
                    }
                }

                break;
            case TURBO_SERVICE_AVAILABLE:
                // Held only in memory, so it is notified here without a key.
                if (enabled != turboServiceAvailable) {
                    turboServiceAvailable = enabled;
                    listeners.notifyBooleanChanged(settingId);
                }
                break;
            case FIRST_RUN_EXPERIENCE_SHOWN:
                if (enabled != firstRunExperienceShown) {
                    firstRunExperienceShown = enabled;
                    key = PREF_FIRST_RUN_EXPERIENCE_SHOWN;
                }
                break;
            case UNITS_IN_BYTES:
                if (enabled != unitsInBytes) {
                    unitsInBytes = enabled;
                    key = PREF_UNITS_IN_BYTES;
                }
                break;
            case AUTO_START:
                if (enabled != autoStart) {
                    autoStart = enabled;
                    key = PREF_AUTO_START;
                }
                break;
            case DISCONNECTED_BY_USER:
                if (enabled != disconnectedByUser) {
                    disconnectedByUser = enabled;
                    key = PREF_DISCONNECTED_BY_USER;
                }
                break;
            case MOBILE_SAVINGS:
                if (enabled != mobileSavings) {
                    mobileSavings = enabled;
                    key = PREF_MOBILE_SAVINGS;
                }
                break;
            case WIFI_SAVINGS:
                if (enabled != wifiSavings) {
                    wifiSavings = enabled;
                    key = PREF_WIFI_SAVINGS;
                }
                break;
            case BACKGROUND_USAGE_ALERTS:
                if (enabled != backgroundUsageAlerts) {
                    backgroundUsageAlerts = enabled;
                    key = PREF_BACKGROUND_USAGE_ALERTS;
                }
                break;
            default:
                assert (false);
                break;
        }

        // Reached only when a persisted value changed. The write goes through the shared editor
        // with apply, so memory updates at once and disk later.
        if (key != null) {
            prefsEditor.putBoolean(key, enabled);
            prefsEditor.apply();
            listeners.notifyBooleanChanged(settingId);

            // Direct mode is the inverse of savings unless VPN is forced; with vpnForced true,
            // direct mode stays on even when savings are on.
            if (settingId == BooleanSetting.MOBILE_SAVINGS) {
                setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, (mobileSavings == false) || vpnForced);
            } else if (settingId == BooleanSetting.WIFI_SAVINGS) {
                setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, (wifiSavings == false) || vpnForced);
            }

            // Turning savings back on while all three qualities are 0 restores the defaults, so
            // savings do not come back with every quality at zero. The nested setIntSetting calls
            // do not switch savings again; see setIntSetting.
            if ((settingId == BooleanSetting.MOBILE_SAVINGS) && mobileSavings && isQualityDefault(true)) {
                applyQualityDefaults(true);
            } else if ((settingId == BooleanSetting.WIFI_SAVINGS) && wifiSavings && isQualityDefault(false)) {
                applyQualityDefaults(false);
            }
        }
    }

    // Captures whether each network's qualities were all zero before the change, so the tail can
    // tell whether this change crossed that line.
    public synchronized void setIntSetting(IntSetting intSettingId, int value) {
        boolean isQualityDefaultOnMobile = isQualityDefault(true);
        boolean isQualityDefaultOnWifi = isQualityDefault(false);
        String key = null;

        switch (intSettingId) {
            case MASTER_NOTIFICATION_STATE:
                // The notification state is stored as given, without NotificationState
                // normalization.
                if (value != masterNotificationState) {
                    masterNotificationState = value;
                    key = PREF_MASTER_NOTIFICATION_STATE;
                }
                break;
            case IMAGE_QUALITY_ON_MOBILE:
                if (value != imageQualityOnMobile) {
                    imageQualityOnMobile = value;
                    key = PREF_IMAGE_QUALITY;
                }
                break;
            case VIDEO_QUALITY_ON_MOBILE:
                if (value != videoQualityOnMobile) {
                    videoQualityOnMobile = value;
                    key = PREF_VIDEO_QUALITY;
                }
                break;
            case AUDIO_QUALITY_ON_MOBILE:
                if (value != audioQualityOnMobile) {
                    audioQualityOnMobile = value;
                    key = PREF_AUDIO_QUALITY;
                }
                break;
            case IMAGE_QUALITY_ON_WIFI:
                if (value != imageQualityOnWifi) {
                    imageQualityOnWifi = value;
                    key = PREF_IMAGE_QUALITY_ON_WIFI;
                }
                break;
            case VIDEO_QUALITY_ON_WIFI:
                if (value != videoQualityOnWifi) {
                    videoQualityOnWifi = value;
                    key = PREF_VIDEO_QUALITY_ON_WIFI;
                }
                break;
            case AUDIO_QUALITY_ON_WIFI:
                if (value != audioQualityOnWifi) {
                    audioQualityOnWifi = value;
                    key = PREF_AUDIO_QUALITY_ON_WIFI;
                }
                break;
            default:
                assert (false);
                break;
        }

        if (key != null) {
            prefsEditor.putInt(key, value);
            prefsEditor.apply();
            listeners.notifyIntChanged(intSettingId);

            // Crossing the all-zero line sets savings for that network to the old all-zero flag.
            // For example, with mobile qualities 3,0,0, setting image to 0 gives before false and
            // after true, so MOBILE_SAVINGS becomes false and direct mode turns on. Going from
            // 0,0,0 to 3,0,0 passes true, which turns savings on. When applyQualityDefaults is the
            // caller, savings are already true, so the recursion stops.
            if (isQualityDefault(true) != isQualityDefaultOnMobile) {
                setBooleanSetting(BooleanSetting.MOBILE_SAVINGS, isQualityDefaultOnMobile);
            } else if (isQualityDefault(false) != isQualityDefaultOnWifi) {
                setBooleanSetting(BooleanSetting.WIFI_SAVINGS, isQualityDefaultOnWifi);
            }
        }
    }

    public synchronized boolean isVpnForced() {
        return vpnForced;
    }

    // Recomputes both direct modes from the savings flags; each setBooleanSetting call does
    // nothing when the result is unchanged. The forced flag itself is not stored.
    public synchronized void setVpnForced(boolean forced) {
        if (vpnForced != forced) {
            vpnForced = forced;
            setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE, (mobileSavings == false) || vpnForced);
            setBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_WIFI, (wifiSavings == false) || vpnForced);
        }
    }

    // True when all image, video and audio qualities of the network type are 0
    private boolean isQualityDefault(boolean forMobile) {
        if (forMobile) {
            return ((imageQualityOnMobile == 0) &&
                    (videoQualityOnMobile == 0) &&
                    (audioQualityOnMobile == 0));
        }

        return (imageQualityOnWifi == 0) &&
                (videoQualityOnWifi == 0) &&
                (audioQualityOnWifi == 0);
    }

    // Sets each quality to the preinstall value if preinstall data exists, and to 3 otherwise.
    // Called only from setBooleanSetting, with the lock held and savings for that network already
    // on.
    private void applyQualityDefaults(boolean forMobile) {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(appContext);

        if (preinstallHandler.hasPreinstallData()) {
            PreinstallHandler.PreinstallState preinstallState = preinstallHandler.getState();

            if (forMobile) {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_MOBILE, preinstallState.imageQuality);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_MOBILE, preinstallState.videoQuality);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_MOBILE, preinstallState.audioQuality);
            } else {
                setIntSetting(IntSetting.IMAGE_QUALITY_ON_WIFI, preinstallState.imageQualityWifi);
                setIntSetting(IntSetting.VIDEO_QUALITY_ON_WIFI, preinstallState.videoQualityWifi);
                setIntSetting(IntSetting.AUDIO_QUALITY_ON_WIFI, preinstallState.audioQualityWifi);
            }
        } else if (forMobile) {
            setIntSetting(IntSetting.IMAGE_QUALITY_ON_MOBILE, 3);
            setIntSetting(IntSetting.VIDEO_QUALITY_ON_MOBILE, 3);
            setIntSetting(IntSetting.AUDIO_QUALITY_ON_MOBILE, 3);
        } else {
            setIntSetting(IntSetting.IMAGE_QUALITY_ON_WIFI, 3);
            setIntSetting(IntSetting.VIDEO_QUALITY_ON_WIFI, 3);
            setIntSetting(IntSetting.AUDIO_QUALITY_ON_WIFI, 3);
        }
    }

    // Low level access to the shared preferences, used by the cached preference classes above.

    private synchronized boolean readBoolean(String key, boolean defVal) {
        // These take the BoostSettings lock, so preference access shares one monitor with the
        // typed setters that use the same editor. The pref classes call them while holding their
        // own lock, which gives the order pref lock, then settings lock.
        return prefs.getBoolean(key, defVal);
    }

    private synchronized long readLong(String key, long defVal) {
        return prefs.getLong(key, defVal);
    }

    private synchronized String readString(String key, String defVal) {
        return prefs.getString(key, defVal);
    }

    private synchronized void writeBoolean(String key, boolean val) {
        // apply updates the in-memory values immediately and writes to disk asynchronously; it
        // also commits any other edits pending on the shared editor.
        prefsEditor.putBoolean(key, val).apply();
    }

    private synchronized void writeLong(String key, long val) {
        prefsEditor.putLong(key, val).apply();
    }

    private synchronized void writeString(String key, String val) {
        prefsEditor.putString(key, val).apply();
    }

    /**
     * How long before its end a pass of the given duration counts as expiring soon: a tenth of
     * the duration, but never more than a day.
     */
    public static long getExpiringSoonPeriod(long passDuration) {
        // For example, a two-hour pass of 7,200,000 ms gives 720,000 ms, while a 30-day pass of
        // 2,592,000,000 ms gives 259,200,000, which is capped to 86,400,000.
        return Math.min(passDuration / 10, 24L * 60 * 60 * 1000);
    }

    // Stays true for the whole life of this instance on the first run, even though
    // PREF_STARTED_BEFORE has already been written.
    public boolean isFirstRun() {
        return !alreadyRun;
    }

    public void addListener(SettingsListener listener) {
        listeners.addListener(listener);
    }

    // The result from ListenerList is dropped; removing an unknown listener does nothing.
    public void removeListener(SettingsListener listener) {
        listeners.removeListener(listener);
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public long getFirstLaunchTime() {
        return firstLaunchTime;
    }

    // Other modes read as 0. Neither synchronized nor persisted.
    public long getTimelinePosition(TimelineDataMode mode) {
        switch (mode) {
            case Mobile:
                return this.mobileTimelinePosition;
            case Wifi:
                return this.wifiTimelinePosition;
        }

        return 0;
    }

    // Modes other than Mobile and Wifi are ignored.
    public void setTimelinePosition(long value, TimelineDataMode mode) {
        switch (mode) {
            case Mobile:
                this.mobileTimelinePosition = value;
                break;
            case Wifi:
                this.wifiTimelinePosition = value;
                break;
        }
    }

    // Keys of the stored data; renaming one makes existing values unreadable. The two
    // vpn.direct.mode keys are read only by the constructor's migration and are then removed.
    private static final String PREF_VPN_DIRECT_MODE = "vpn.direct.mode";
    private static final String PREF_MOBILE_SAVINGS = "pref.mobile.savings";
    private static final String PREF_VPN_DIRECT_MODE_ON_WIFI = "vpn.direct.mode.wifi";
    private static final String PREF_WIFI_SAVINGS = "pref.wifi.savings";
    private static final String PREF_PERIODIC_GEOIP_CHECK_ENABLED = "geo.ip.check.enabled";
    private static final String PREF_FIRST_RUN_EXPERIENCE_SHOWN = "first.run.experience.shown";
    private static final String PREF_UNITS_IN_BYTES = "pref.units.in.bytes";
    private static final String PREF_IMAGE_QUALITY = "pref.image.quality";
    private static final String PREF_VIDEO_QUALITY = "pref.video.quality";
    private static final String PREF_AUDIO_QUALITY = "pref.audio.quality";
    private static final String PREF_IMAGE_QUALITY_ON_WIFI = "pref.image.quality.on.wifi";
    private static final String PREF_VIDEO_QUALITY_ON_WIFI = "pref.video.quality.on.wifi";
    private static final String PREF_AUDIO_QUALITY_ON_WIFI = "pref.audio.quality.on.wifi";
    private static final String PREF_BACKGROUND_USAGE_ALERTS = "pref.background.usage.alerts";
    private static final String PREF_DISCONNECTED_BY_USER = "disconnected.by.user";
    private static final String PREF_STARTED_BEFORE = "started.before";
    private static final String PREF_AUTO_START = "auto.start";
    private static final String PREF_MASTER_NOTIFICATION_STATE = "pref.master.notification.state";
    private static final String PREF_FIRST_LAUNCH = "first.launch";


}
