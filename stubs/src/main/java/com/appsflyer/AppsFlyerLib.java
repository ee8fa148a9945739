/*
 * Stand-in for the AppsFlyer SDK's static AppsFlyerLib API: a plain stand-in that loads nothing
 * from a network. It keeps the key and switches it is given and counts the tracking sends.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String appsFlyerKey;
    private static boolean collectAndroidId = true;
    private static boolean collectImei = true;
    private static boolean useHttpFallback;
    private static boolean deviceTrackingDisabled;
    private static boolean collectMacAddress = true;
    private static int trackingSends;

    public static void setAppsFlyerKey(String key) {
        appsFlyerKey = key;
    }

    public static void setCollectAndroidID(boolean collect) {
        collectAndroidId = collect;
    }

    public static void setCollectIMEI(boolean collect) {
        collectImei = collect;
    }

    public static void setUseHTTPFalback(boolean use) {
        useHttpFallback = use;
    }

    public static void setDeviceTrackingDisabled(boolean disabled) {
        deviceTrackingDisabled = disabled;
    }

    public static void setCollectMACAddress(boolean collect) {
        collectMacAddress = collect;
    }

    /** Counts the launch report; with device tracking disabled nothing is counted. */
    public static synchronized void sendTracking(Context context) {
        if (!deviceTrackingDisabled) {
            trackingSends++;
        }
    }

    public static synchronized int getTrackingSends() {
        return trackingSends;
    }
}
