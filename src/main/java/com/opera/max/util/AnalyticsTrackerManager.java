/*
 * Creates one AnalyticsTrackerManager for the process on first request. The manager wraps the
 * GoogleAnalytics instance and hands out one Tracker per TrackerType, building each tracker on
 * first demand and caching it. init and getInstance both create the singleton under the class
 * lock, so they can be called in either order. A new tracker takes its session timeout from its
 * type and is tagged with the VpnConfig user id and the OEM dimension; the VPN tracker also sends
 * non-interaction hits. TrackerType also keeps the last referrer value that AnalyticsTracker uses
 * to avoid sending the same referrer twice.
 */
package com.opera.max.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.opera.max.vpn.VpnConfig;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.HashMap;

public class AnalyticsTrackerManager {

    /**
     * Creates the manager only once; on later calls the context is ignored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackerManager(context);
        }
    }

    /**
     * The context is used only when the instance is created, so a later caller's context has no
     * effect.
     */
    public static synchronized AnalyticsTrackerManager getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTrackerManager(context);
        }
        return instance;
    }

    public enum TrackerType {
        UI_TRACKER(30),
        VPN_TRACKER(15);

        /**
         * Passed to Tracker.setSessionTimeout, which takes seconds: 30 for the UI tracker and 15
         * for the VPN tracker.
         */
        public final long sessionTimeout;
        /**
         * The last referrer accepted for this type. Since enum constants are process-wide, this
         * state is shared by all callers, and updatePropertyId guards it with the constant's lock.
         */
        private String propertyId;

        private TrackerType(int sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
        }

        // Returns true only when a non-empty value differs from the one stored last.
        public synchronized boolean updatePropertyId(String newPropertyId) {
            // Example: with a stored "abc", passing "abc" returns false, "xyz" stores it and
            // returns true, and an empty value returns false and leaves "abc" in place.
            if (StringUtils.isEmpty(newPropertyId) || newPropertyId.equals(propertyId)) {
                return false;
            }
            propertyId = newPropertyId;
            return true;
        }
    }

    private static final String TRACKER_ID = "UA-00000000-0";

    /**
     * Read and written only inside the class-synchronized init and getInstance.
     */
    private static AnalyticsTrackerManager instance;

    private final GoogleAnalytics analytics;
    /**
     * Keyed by TrackerType; it is accessed only inside the synchronized getTracker.
     */
    private final HashMap trackers = new HashMap();

    private AnalyticsTrackerManager(Context context) {
        // The application context is used so the long-lived singleton does not hold on to an
        // Activity passed in by a caller.
        Context contextApplication = context.getApplicationContext();
        VpnConfig config = VpnConfig.getInstance();
        analytics = GoogleAnalytics.getInstance(contextApplication);
        if (config.debug) {
            // In dry-run mode hits are built and logged but not dispatched, so debug builds report
            // nothing.
            analytics.setDryRun(true);
            analytics.getLogger().setLogLevel(com.google.android.gms.analytics.Logger.LogLevel.VERBOSE);
        }
    }

    public synchronized Tracker getTracker(TrackerType trackerType) {
        final Tracker tracker;
        if (trackers.containsKey(trackerType)) {
            tracker = (Tracker) trackers.get(trackerType);
        } else {
            // Both tracker types use the same tracking ID; they differ only in the settings
            // applied below.
            tracker = analytics.newTracker(TRACKER_ID);
            tracker.setSessionTimeout(trackerType.sessionTimeout);
            tracker.enableExceptionReporting(true);
            // The user id is read once, when the tracker is created, so a later change to
            // VpnConfig.userId does not reach a tracker that is already cached.
            String userId = VpnConfig.getInstance().userId;
            tracker.setClientId(userId);
            tracker.set("&userId", userId);
            // Stored as a tracker-level field under the key "&cd11", so every hit from this
            // tracker carries the value "true" or "false" in the OEM slot.
            tracker.set("&cd" + AnalyticsTracker.CustomDimension.OEM.getIndex(), Boolean.toString(VpnStateManagerUtils.useNativeVpn));
            tracker.enableAutoActivityTracking(true);
            if (trackerType == TrackerType.VPN_TRACKER) {
                // Sets the non-interaction flag on every hit from the VPN tracker.
                tracker.set("&ni", "1");
            }
            trackers.put(trackerType, tracker);
        }
        return tracker;
    }
}
