package com.opera.max.ui.v2;

import com.opera.max.BoostApplication;

/**
 * UI features that depend on the user's choices. The in-app messaging SDK (Appboy) is an
 * analytics channel, so it runs only while the user allows usage reports.
 */
public class UiFeatures {
    public static boolean isAppboyEnabled() {
        return BoostSettings.getInstance(BoostApplication.getAppContext()).sendUsageReports.get();
    }
}
