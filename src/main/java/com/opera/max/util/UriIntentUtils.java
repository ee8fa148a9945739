/*
 * Reads launch settings from deep-link URIs and intents: the timeline mode, the timeline period
 * and the analytics launch context. Each parser falls back to the default it is given, or to the
 * external URI context, when the value is missing or not recognized.
 */
package com.opera.max.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineResources;

public class UriIntentUtils {
    /**
     * Returns null when the parameter is absent and also when getQueryParameter throws, as it does
     * for opaque URIs.
     */
    public static String getQueryParam(Uri uri, String param) {
        String query = null;
        try {
            query = uri.getQueryParameter(param);
        } catch (Exception ignored) {
        }
        return query;
    }

    public static TimelineDataMode parseTimelineMode(Uri uri, TimelineDataMode defaultMode) {
        TimelineDataMode timelineMode = defaultMode;
        String modeParam = getQueryParam(uri, "mode");
        // Matching is exact and case-sensitive, so "WiFi" or a missing mode keeps defaultMode.
        if (StringUtils.areEqual(modeParam, "wifi")) {
            timelineMode = TimelineDataMode.Wifi;
        } else if (StringUtils.areEqual(modeParam, "mobile")) {
            timelineMode = TimelineDataMode.Mobile;
        }
        return timelineMode;
    }

    public static TimelineResources.Period parseTimelineFormat(Uri uri, TimelineResources.Period defaultPeriod) {
        TimelineResources.Period timelinePeriod = defaultPeriod;
        String formatParam = getQueryParam(uri, "format");
        // Only the exact values "daily" and "monthly" are recognized; any other value keeps
        // defaultPeriod.
        if (StringUtils.areEqual(formatParam, "daily")) {
            timelinePeriod = TimelineResources.Period.DAILY;
        } else if (StringUtils.areEqual(formatParam, "monthly")) {
            timelinePeriod = TimelineResources.Period.MONTHLY;
        }
        return timelinePeriod;
    }

    public static AnalyticsTracker.LaunchContext parseLaunchContext(Intent intent) {
        AnalyticsTracker.LaunchContext launchContext = AnalyticsTracker.LaunchContext.CONTEXT_FROM_EXTERNAL_URI;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // The extra must exactly match the name of a LaunchContext constant; anything else
            // keeps CONTEXT_FROM_EXTERNAL_URI.
            String contextName = extras.getString("launch_context");
            if (!StringUtils.isEmpty(contextName)) {
                try {
                    launchContext = AnalyticsTracker.LaunchContext.valueOf(contextName);
                } catch (IllegalArgumentException ignored) {
                }
            }
        }
        return launchContext;
    }
}
