/*
 * Sends Google Analytics events, screen views and timing hits through trackers obtained from
 * AnalyticsTrackerManager. Each public event method picks a tracker type (UI or VPN) and an action
 * category, then hands off to sendEvent. sendEvent copies custom dimension and metric maps onto
 * the event by their numeric slot index, adds the referrer dimension when it has changed, and
 * sends the hit. The last referrer sent is remembered inside each TrackerType constant, so that
 * state is shared by every caller in the process. The nested enums supply the event action strings
 * (their constant names) and the slot numbers the maps are keyed by.
 */
package com.opera.max.util;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import com.opera.max.util.AnalyticsTrackerManager.TrackerType;
import com.opera.max.web.PreinstallHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AnalyticsTracker {

    public static final Map entries = new HashMap<>();

    public static final Map cache = new HashMap<>();

    /**
     * getInstance creates the manager on first use, and the manager caches one tracker per type,
     * so repeated calls return the same Tracker; the null check makes this method return null
     * rather than throw if no manager is available.
     */
    private static Tracker getTracker(Context context, TrackerType trackerType) {
        return AnalyticsTrackerManager.getInstance(context) == null ? null : AnalyticsTrackerManager.getInstance(context).getTracker(trackerType);
    }

    /**
     * The event action is the constant's name, e.g. RATE_US_CARD_CLICKED under category UI_ACTION,
     * with no custom dimensions or metrics.
     */
    public static void trackUiEvent(Context context, AnalyticsEvent analyticsEvent) {
        sendEvent(context, TrackerType.UI_TRACKER, ActionCategory.UI_ACTION, analyticsEvent.name(), null, null);
    }

    public static void trackUiEventWithMetric(Context context, AnalyticsEvent analyticsEvent, CustomMetric customMetric, float value) {
        // The float is autoboxed to Float, which is the type sendEvent casts metric values back
        // to.
        Map metrics = new HashMap<>();
        metrics.put(customMetric, value);
        sendEvent(context, TrackerType.UI_TRACKER, ActionCategory.UI_ACTION, analyticsEvent.name(), null, metrics);
    }

    public static void trackUiEventWithDimension(Context context, AnalyticsEvent analyticsEvent, CustomDimension customDimension, String dimensionValue) {
        // sendEvent casts dimension values to String, so only String values may go into this map.
        Map dimensions = new HashMap<>();
        dimensions.put(customDimension, dimensionValue);
        sendEvent(context, TrackerType.UI_TRACKER, ActionCategory.UI_ACTION, analyticsEvent.name(), dimensions, null);
    }

    /**
     * Either map may be null; keys must be CustomDimension or CustomMetric and values String or
     * Float, because sendEvent casts each one.
     */
    public static void trackUiEventWithMaps(Context context, AnalyticsEvent analyticsEvent, Map dimensions, Map metrics) {
        sendEvent(context, TrackerType.UI_TRACKER, ActionCategory.UI_ACTION, analyticsEvent.name(), dimensions, metrics);
    }

    public static void trackVpnEvent(Context context, AnalyticsEvent analyticsEvent) {
        // Same as the UI variant, but it uses the VPN tracker, which the manager marks as sending
        // non-interaction hits, and the VPN_ACTION category.
        sendEvent(context, TrackerType.VPN_TRACKER, ActionCategory.VPN_ACTION, analyticsEvent.name(), null, null);
    }

    public static void trackVpnEventWithDimension(Context context, AnalyticsEvent analyticsEvent, CustomDimension customDimension, String dimensionValue) {
        Map dimensions = new HashMap<>();
        dimensions.put(customDimension, dimensionValue);
        sendEvent(context, TrackerType.VPN_TRACKER, ActionCategory.VPN_ACTION, analyticsEvent.name(), dimensions, null);
    }

    public static void trackVpnEventWithMaps(Context context, AnalyticsEvent analyticsEvent, Map dimensions, Map metrics) {
        sendEvent(context, TrackerType.VPN_TRACKER, ActionCategory.VPN_ACTION, analyticsEvent.name(), dimensions, metrics);
    }

    /**
     * Shared path for every event method: returns without sending if the tracker is null. Example:
     * dimensions {APP_NAME: "Maps"} and metrics {TRAFFIC_SAVED: 12.5f} become
     * setCustomDimension(1, "Maps") and setCustomMetric(8, 12.5f) on one event, then the referrer
     * is considered and the hit is sent.
     */
    private static void sendEvent(Context context, TrackerType trackerType, ActionCategory actionCategory, String name, Map dimensions, Map metrics) {
        if (!isEnabled()) return;
        Tracker tracker = getTracker(context, trackerType);
        if (tracker != null) {
            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder(actionCategory.name(), name);
            if (dimensions != null) {
                Iterator iterator = dimensions.keySet().iterator();
                while (iterator.hasNext()) {
                    CustomDimension customDimension = (CustomDimension) iterator.next();
                    builder.setCustomDimension(customDimension.getIndex(), (String) dimensions.get(customDimension));
                }
            }
            if (metrics != null) {
                Iterator iterator = metrics.keySet().iterator();
                while (iterator.hasNext()) {
                    CustomMetric customMetric = (CustomMetric) iterator.next();
                    // A metric value that is not a Float fails this cast with ClassCastException
                    // before anything is sent.
                    builder.setCustomMetric(customMetric.getIndex(), ((Float) metrics.get(customMetric)).floatValue());
                }
            }
            // Runs after the caller's dimensions, so when the referrer has changed, slot 14 is set
            // last and takes precedence over any REFERRER entry in the map.
            addReferrer(context, trackerType, builder);
            tracker.send(builder.build());
        }
    }

    /**
     * Uses the VPN tracker and the VPN_ACTION category whatever screen was active; it does not
     * consult isEnabled. Example: isNativeCrash true sends action NATIVE_CRASH, false sends
     * JAVA_CRASH.
     */
    public static void trackCrash(Context context, boolean isNativeCrash) {
        Tracker tracker = getTracker(context, TrackerType.VPN_TRACKER);
        HitBuilders.EventBuilder event;
        if (isNativeCrash) {
            event = new HitBuilders.EventBuilder(ActionCategory.VPN_ACTION.name(), AnalyticsEvent.NATIVE_CRASH.name());
        } else {
            event = new HitBuilders.EventBuilder(ActionCategory.VPN_ACTION.name(), AnalyticsEvent.JAVA_CRASH.name());
        }
        addReferrer(context, TrackerType.VPN_TRACKER, event);
        tracker.send(event.build());
    }

    /**
     * Sends INSTALLED on the VPN tracker. The referrer dimension is attached only if the VPN
     * tracker has not already sent this same referrer.
     */
    public static void trackInstall(Context context) {
        Tracker tracker = getTracker(context, TrackerType.VPN_TRACKER);
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder(ActionCategory.VPN_ACTION.name(), AnalyticsEvent.INSTALLED.name());
        addReferrer(context, TrackerType.VPN_TRACKER, event);
        tracker.send(event.build());
    }

    // Adds the referrer dimension only when it differs from the last one seen by this tracker type.
    private static void addReferrer(Context context, TrackerType trackerType, HitBuilders.EventBuilder event) {
        // The last referrer is stored per tracker type, so one value can go out once on the UI
        // tracker and once on the VPN tracker. Example: a VPN event with referrer "abc" gets slot
        // 14, the next VPN event with "abc" does not, and a later UI event with "abc" does.
        String referrer = PreinstallHandler.getInstance(context).getReferrer();
        if (!StringUtils.isEmpty(referrer) && trackerType.updatePropertyId(referrer)) {
            event.setCustomDimension(CustomDimension.REFERRER.getIndex(), referrer);
        }
    }

    /**
     * Sends a timing hit, not an event: the category is the pass category name, the variable is
     * the result name, and the timing value carries the byte count. No referrer is added to this
     * hit.
     */
    public static void trackPassActivation(Context context, PassCategory passCategory, PassActivationResult passActivationResult, long bytes) {
        if (!isEnabled()) return;
        Tracker tracker = getTracker(context, TrackerType.VPN_TRACKER);
        if (tracker != null) {
            // The built hit is a plain map of measurement fields, which Tracker.send accepts
            // directly.
            Map event = new HitBuilders.TimingBuilder()
                    .setCategory(passCategory.name())
                    .setVariable(passActivationResult.name())
                    .setValue(bytes)
                    .build();
            tracker.send(event);
        }
    }

    /**
     * A screen came to the front: its screen view goes out with the dimensions the screen gives
     * for its start and for its stop.
     */
    public static void onActivityStart(Activity activity, String activityName, Map startParams, Map stopParams) {
        // startParams is copied with the HashMap copy constructor, so it must not be null;
        // stopParams is optional. Because putAll runs after the copy, a stop entry replaces a
        // start entry with the same key.
        Map dimensions = new HashMap<>(startParams);
        if (stopParams != null) {
            dimensions.putAll(stopParams);
        }
        trackScreen(activity, activityName, dimensions, null);
    }

    /**
     * The tracker's screen name is set on the shared UI tracker itself, so later hits from that
     * tracker also carry it until it is changed. Unlike sendEvent, this path adds no referrer
     * dimension.
     */
    public static void trackScreen(Context context, String screenName, Map dimensions, Map metrics) {
        if (!isEnabled()) return;
        Tracker tracker = getTracker(context, TrackerType.UI_TRACKER);
        tracker.setScreenName(screenName);
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        // Empty and null maps are both skipped; non-empty ones are copied by slot index the same
        // way as in sendEvent.
        if (dimensions != null && dimensions.size() > 0) {
            Iterator iterator = dimensions.keySet().iterator();
            while (iterator.hasNext()) {
                CustomDimension customDimension = (CustomDimension) iterator.next();
                builder.setCustomDimension(customDimension.getIndex(), (String) dimensions.get(customDimension));
            }
        }

        if (metrics != null && metrics.size() > 0) {
            Iterator iterator = metrics.keySet().iterator();
            while (iterator.hasNext()) {
                CustomMetric customMetric = (CustomMetric) iterator.next();
                builder.setCustomMetric(customMetric.getIndex(), ((Float) metrics.get(customMetric)).floatValue());
            }
        }

        tracker.send(builder.build());


    }

    private static boolean isEnabled() {
        return true;
    }

    /**
     * Only the constant names are used, as the timing variable in trackPassActivation.
     */
    public enum PassActivationResult {
        APP_PASS_ACTIVATION,
        APP_PASS_ACTIVATION_FAILED
    }

    /**
     * Each constant's name() is sent as the event action string, so renaming a constant changes
     * the reported action.
     */
    public enum AnalyticsEvent {
        APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS,
        APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS,

        APPLICATION_BLOCKED_SAVINGS_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_MOBILE_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_BACKGROUND_VIA_APP_DETAILS_MENU,
        APPLICATION_BLOCKED_WIFI_VIA_APP_DETAILS_MENU,

        APPLICATION_BLOCKED_SAVINGS_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_BACKGROUND_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_MOBILE_VIA_BLOCKED_PAGE,
        APPLICATION_BLOCKED_WIFI_VIA_BLOCKED_PAGE,

        APPLICATION_BLOCKING_SAVINGS_HEADER_CLOSED,
        APPLICATION_BLOCKING_BACKGROUND_HEADER_CLOSED,
        APPLICATION_BLOCKING_MOBILE_HEADER_CLOSED,
        APPLICATION_BLOCKING_WIFI_HEADER_CLOSED,

        APPLICATION_BLOCKING_SAVINGS_HEADER_FAQ_CLICKED,
        APPLICATION_BLOCKING_MOBILE_HEADER_FAQ_CLICKED,
        APPLICATION_BLOCKING_BACKGROUND_FAQ_CLICKED,
        APPLICATION_BLOCKING_WIFI_HEADER_FAQ_CLICKED,

        APPLICATION_DETAILS_MOBILE_DAILY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_MOBILE_MONTHLY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_WIFI_DAILY_TIMELINE_SCROLLED,
        APPLICATION_DETAILS_WIFI_MONTHLY_TIMELINE_SCROLLED,

        APPLICATION_UNBLOCKED_SAVINGS,
        APPLICATION_UNBLOCKED_BACKGROUND,
        APPLICATION_UNBLOCKED_MOBILE,
        APPLICATION_UNBLOCKED_WIFI,

        APPLICATIONS_LIST_USAGE_MODE_CHANGED,

        APP_PASS_ACTIONBAR_SHARE_CLICKED,
        APP_PASS_ACTIVATION,
        APP_PASS_ACTIVATION_FAILED,
        APP_PASS_BOUGHT_SHARE_CLICKED,
        APP_PASS_EXPIRATION,
        APP_PASS_EARLY_EXPIRATION_FAIR_USAGE,
        APP_PASS_FAIR_USAGE_CONTROL,
        APP_PASS_NEW_PASS_AVAILABLE,
        APP_PASS_INSTALL_PASS_APP_STORE_LAUNCHED,
        APP_PASS_SHARE_CLICKED,

        JAVA_CRASH,
        NATIVE_CRASH,

        CLUSTER_NOT_AVAILABLE,

        MOBILE_DAILY_FRAGMENT_TIMELINE_SCROLLED,
        MOBILE_DAILY_PICKER_CLICKED,
        MOBILE_DAILY_PICKER_WEEK_CHANGED,
        MOBILE_DAILY_SUMMARY_CARD_CLICKED,
        MOBILE_DAILY_SUMMARY_CARD_SWIPED,
        MOBILE_DAILY_TAB_DISPLAYED,

        WIFI_DAILY_FRAGMENT_TIMELINE_SCROLLED,
        WIFI_DAILY_PICKER_CLICKED,
        WIFI_DAILY_PICKER_WEEK_CHANGED,
        WIFI_DAILY_SUMMARY_CARD_CLICKED,
        WIFI_DAILY_SUMMARY_CARD_SWIPED,
        WIFI_DAILY_TAB_DISPLAYED,

        FIRST_RUN_EXPERIENCE_TERMS_ACCEPTED,

        FORCE_UPDATE_REQUESTED,
        FORCE_MIGRATION_REQUESTED,

        INSTALLED,
        MASTER_NOTIFICATION_CLICKED,

        MOBILE_MONTHLY_PICKER_CLICKED,
        MOBILE_MONTHLY_PICKER_YEAR_CHANGED,
        MOBILE_MONTHLY_SUMMARY_CARD_CLICKED,
        MOBILE_MONTHLY_SUMMARY_CARD_SWIPED,
        MOBILE_MONTHLY_TAB_DISPLAYED,
        MOBILE_ALL_TIME_TAB_DISPLAYED,

        WIFI_MONTHLY_PICKER_CLICKED,
        WIFI_MONTHLY_PICKER_YEAR_CHANGED,
        WIFI_MONTHLY_SUMMARY_CARD_CLICKED,
        WIFI_MONTHLY_SUMMARY_CARD_SWIPED,
        WIFI_MONTHLY_TAB_DISPLAYED,
        WIFI_ALL_TIME_TAB_DISPLAYED,

        PROTECT_WIFI_TAB_DISPLAYED,

        MY_PASSES_SHARE_CLICKED,

        NETWORK_STATS,

        PASS_STORE_SHARE_CLICKED,

        RATE_US_CARD_CLICKED,
        RATE_US_CARD_DISPLAYED,

        RENEWAL_TOAST_CLICKED,

        SAVINGS_OFF_PAGE_DISPLAYED,

        SHARE_CARD_CLICKED,
        SHARE_CARD_DISPLAYED,

        MOBILE_VPN_SAVINGS_OFF_USER_CLICKED,
        MOBILE_VPN_SAVINGS_ON_USER_CLICKED,
        WIFI_VPN_SAVINGS_OFF_USER_CLICKED,
        WIFI_VPN_SAVINGS_ON_USER_CLICKED,

        MY_PASSES_TAB_DISPLAYED,

        PASS_STORE_TAB_DISPLAYED,

        BLOCKED_SAVINGS_TAB_DISPLAYED,
        BLOCKED_BACKGROUND_APPS_TAB_DISPLAYED,
        BLOCKED_MOBILE_APPS_TAB_DISPLAYED,
        BLOCKED_WIFI_APPS_TAB_DISPLAYED,

        FIRST_CONNECTION_ERROR, FIRST_CONNECTION_DONE,

        MIGRATION_STARTED,
        MIGRATION_FINISHED_CONTINUE_CLICKED,
        MIGRATION_FAILED_RETRY_CLICKED,
        MIGRATION_FAILED_CONTINUE_CLICKED,

        HAMBURGER_MENU_OPENED, HAMBURGER_MENU_OPTION_SELECTED,

        RATE_LIKE_CLICKED,
        RATE_DISLIKE_CLICKED,
        RATE_DIALOG_CANCELED,

        RATE_IN_GP_CLICKED,
        RATE_IN_GP_LATER_CLICKED,
        RATE_IN_GP_CANCELED,

        ALL_TIME_SHARE_CLICKED,
        ALL_TIME_RATE_CLICKED,
        ALL_TIME_TOP_APPS_SEE_DETAILS_CLICKED,
        ALL_TIME_TOP_SAVERS_SEE_ALL_CLICKED,

        PACING_INFO_CARD_FAQ_CLICKED,
        PACING_INFO_CARD_CLOSED,

        MODES_API_SERVICE_CREATE,
        MODES_API_SERVICE_DESTROY,
        MODES_API_CONNECT_VPN,
        MODES_API_DISCONNECT_VPN,
        MODES_API_GET_DATA_STATS,
        MODES_API_MODE_ENABLED,
        MODES_API_MODE_DISABLED,
        MODES_API_WHITELIST_ENABLED,
        MODES_API_WHITELIST_DISABLED,

        USAGE_ACCESS_FAQ_CLICKED,
        USAGE_ACCESS_DIALOG_BUTTON_CLICKED,
        USAGE_ACCESS_NOTIFICATION_POSTED,
        USAGE_ACCESS_CARD_DISPLAYED,
        USAGE_ACCESS_CARD_CLICKED,

        OSP_STATS_ERROR,
        OSP_STATS_OK,

        LAUNCHER_CARD_DISPLAYED,
        LAUNCHER_CARD_APP_LAUNCH,
        LAUNCHER_ACTIVITY_APP_LAUNCH,
        SAVINGS_ASSISTANT_FIRST_SAVINGS,
        SAVINGS_ASSISTANT_NOTIF_OPENED,
        SAVINGS_ASSISTANT_NOTIF_CANCELLED,

        TIMELINE_DATA_ALERT_CARD_SHOWN,
        TIMELINE_DATA_ALERT_CARD_IGNORED,
        TIMELINE_DATA_ALERT_CARD_CLICKED,

        APP_MANAGEMENT_DATA_ALERT_CARD_SHOWN,
        APP_MANAGEMENT_DATA_ALERT_CARD_IGNORED,
        APP_MANAGEMENT_DATA_ALERT_CARD_CLICKED,

        DATA_ALERT_NOTIF_SHOWN,
        DATA_ALERT_NOTIF_CLICKED,
        DATA_ALERT_NOTIF_CANCELLED,

        DATA_ALERT_MANY_APPS_NOTIF_SHOWN,
        DATA_ALERT_MANY_APPS_NOTIF_CLICKED,
        DATA_ALERT_MANY_APPS_NOTIF_CANCELLED,

        CARD_PROTECT_WIFI_DISPLAYED,
        CARD_PROTECT_WIFI_PROTECT_DATA_CLICKED,

        CARD_RATE_US_DISPLAYED,
        CARD_RATE_US_FEEDBACK_CLICKED,
        CARD_RATE_US_RATE_5_STARS_CLICKED,

        CARD_SHARE_DISPLAYED,
        CARD_SHARE_SHARE_CLICKED,

        CARD_BG_DATA_ALERT_OPT_IN_DISPLAYED,
        CARD_BG_DATA_ALERT_OPT_IN_TURN_ON_CLICKED,

        CARD_SEE_TIMELINE_DISPLAYED,
        CARD_SEE_TIMELINE_SEE_DETAILS_CLICKED,

        CARD_SEE_TIMELINE_BIG_DISPLAYED,
        CARD_SEE_TIMELINE_BIG_CLICKED,

        CARD_INCREASE_SAVINGS_DISPLAYED,
        CARD_INCREASE_SAVINGS_SETTINGS_CLICKED,

        CARD_TOP_SAVERS_DISPLAYED,
        CARD_TOP_SAVERS_SEE_MORE_CLICKED,

        CARD_NOTIFICATION_OPT_IN_DISPLAYED,
        CARD_NOTIFICATION_OPT_IN_CLICKED,

        CARD_AD_DISPLAYED,
        CARD_AD_CLICKED,

        CARD_HURRAY_DISPLAYED,
        CARD_HURRAY_SEE_DETAILS_CLICKED,

        CARD_RECOMMENDED_APPS_DISPLAYED,
        CARD_RECOMMENDED_APPS_APP_LAUNCH,

        CARD_FEELING_LUCKY_DISPLAYED,
        CARD_FEELING_LUCKY_CLICKED,

        CARD_ENABLE_LOCKSCREEN_DISPLAYED,
        CARD_ENABLE_LOCKSCREEN_CLICKED,

        BOOST_MOBILE,
        BOOST_WIFI,

        BOOST_PROTECT_WIFI,
        BOOST_UNPROTECT_WIFI,

        BOOST_SAVINGS,

        PROTECT_WIFI_NOTIFICATION_PROTECTED,
        PROTECT_WIFI_NOTIFICATION_IGNORED,

        CARD_BOOSTED_APPS_DISPLAYED,
        CARD_BOOSTED_APPS_SEE_MORE_CLICKED,

        CARD_BOOST_RESULT_DISPLAYED,
        CARD_BOOST_RESULT_SEE_DETAILS_CLICKED,

        PING_USER_INTERACTION,
        PING_DAILY_ACTIVE_USER,
        PING_TIMELINE_ENTRY,
        PING_ALIVE,

        TIMELINE_DISPLAYED,
        TIMELINE_SCROLLED,
        TIMELINE_AD_DISPLAYED,

        STATS_360_SEND_OPEN_ERROR,
        STATS_360_SEND_ALIVE_ERROR,
        STATS_360_SEND_OPEN_OK,
        STATS_360_SEND_ALIVE_OK,

        LOCKSCREEN_AD_DISPLAYED,
        LOCKSCREEN_AD_CLICKED,
        SETTINGS_LOCKSCREEN_ENABLED,
        SETTINGS_LOCKSCREEN_DISABLED,
        LOCKSCREEN_RESUMED,
        LOCKSCREEN_UNLOCKED,

    }

    /**
     * Each index is the custom dimension slot number passed to setCustomDimension. REFERRER (14)
     * is written by addReferrer and OEM (11) is preset on every tracker by the manager, so
     * changing an index sends that data to a different slot.
     */
    public enum CustomDimension {
        APP_NAME(1),
        APP_PACKAGE_NAME(2),
        PROGRESS(3),
        BOOST_STATUS(4),
        UNUSED_5(5),
        UNUSED_6(6),
        USER_ACTION(7),
        UNUSED_8(8),
        MODE(9),
        SOURCE(10),
        OEM(11),
        UNUSED_12(12),
        VISIBILITY(13),
        REFERRER(14),
        APP_PASS_ID(15),
        LAUNCH_CONTEXT(16),
        UNUSED_17(17),
        ERROR_CODE(18),
        ERROR_META(19),
        APP_PASS_TYPE(20),

        ;


        /**
         * Slot number given at declaration; the value is never changed afterwards.
         */
        private int index;

        private CustomDimension(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public static class EventValues {
        public enum ErrorType {
            GEO_IP_BLOCKED,
            IMEI_BLOCKED,
            SERVER_ERROR,
            NETWORK_ERROR,
            TIMEOUT
        }

        public enum NotificationType {
            NOTIFICATION
        }

        public enum UpdateResponse {
            AGREED,
            POSTPONED
        }

        public enum UserAction {
            DISCONNECT,
            CONNECT,
            MOBILE_USAGE,
            WIFI_USAGE,
            PROTECT_WIFI,
            PASSES,
            BLOCKED_APPS,
            SHARE,
            SETTINGS,
            REPORT_A_PROBLEM,
            HELP
        }

        public enum PermissionResult {
            ALLOWED,
            DENIED
        }

        public enum ShareTarget {
            OTHER,
            FACEBOOK
        }

    }

    public enum LaunchContext {
        CONTEXT_FROM_MY_PASSES,
        CONTEXT_FROM_DETAILS,
        CONTEXT_FROM_OVERLAY,
        CONTEXT_FROM_STORE,
        CONTEXT_FROM_EXTERNAL_URI,
        CONTEXT_FROM_APPBOY_PUSH,
    }

    /**
     * Each index is the custom metric slot passed to setCustomMetric. Values in metric maps must
     * be Float, e.g. DATA_USAGE with 3.0f is sent to slot 13.
     */
    public enum CustomMetric {
        CARD_NUMBER(1),
        CELLULAR_TIME(2),
        DATE_FROM(3),
        DATE_TO(4),
        DAYS_LEFT(5),
        NO_NETWORK_TIME(6),
        TIME_DIFF(7),
        TRAFFIC_SAVED(8),
        TRAFFIC_USED(9),
        TRAFFIC_USED_SAVINGS_ON(10),
        WIFI_TIME(11),
        WIFI_USAGE(12),
        DATA_USAGE(13);

        private int index;

        private CustomMetric(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * The constant's name becomes the event category: UI_ACTION for the UI tracker methods,
     * VPN_ACTION for the VPN, crash and install methods.
     */
    public enum ActionCategory {
        UI_ACTION,
        VPN_ACTION
    }

    /**
     * Its name becomes the timing category in trackPassActivation.
     */
    public enum PassCategory {
        PASS
    }
}
