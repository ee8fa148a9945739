/*
 * Sets AppsFlyer SDK collection options through static calls and sends a tracking event with the
 * application context. Both branches of configureAppsFlyer leave IMEI and MAC address collection
 * and the HTTP fallback switched off, and leave device tracking on.
 */
package com.opera.max.util;

import com.appsflyer.AppsFlyerLib;
import com.opera.max.BoostApplication;

public class AppsFlyerTracker {

    public static void configureAppsFlyer(boolean enabled) {
        if (enabled) {
            AppsFlyerLib.setCollectAndroidID(true);
        } else {
            AppsFlyerLib.setAppsFlyerKey("YOUR_APPSFLYER_DEV_KEY");
        }
        AppsFlyerLib.setCollectIMEI(false);
        AppsFlyerLib.setUseHTTPFalback(false);
        AppsFlyerLib.setCollectMACAddress(false);
        AppsFlyerLib.setDeviceTrackingDisabled(false);
    }

    public static void startTracking() {
        if (isTrackingEnabled()) {
            AppsFlyerLib.sendTracking(BoostApplication.getAppContext());
        }
    }

    private static boolean isTrackingEnabled() {
        return true;
    }
}
