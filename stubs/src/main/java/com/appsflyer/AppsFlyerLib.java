/*
 * Stand-in for the AppsFlyer SDK's static AppsFlyerLib API: a plain stand-in that loads nothing
 * from a network. It keeps the key and switches it is given, counts the tracking sends and keeps
 * which device ids the last one carried.
 */
package com.appsflyer;

import android.content.Context;

public class AppsFlyerLib {
    private static String appsFlyerKey;
    private static boolean collectAndroidId;
    private static boolean collectImei = true;
    private static boolean useHttpFallback;
    private static boolean deviceTrackingDisabled;
    private static boolean collectMacAddress = true;
    private static int trackingSends;
    private static String lastSentIds;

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

    /**
     * Counts the launch report and keeps the ids its switches let it carry; with device tracking
     * disabled nothing is sent.
     */
    public static synchronized void sendTracking(Context context) {
        if (!deviceTrackingDisabled) {
            trackingSends++;
            lastSentIds = (collectAndroidId ? "android_id," : "") + (collectImei ? "imei," : "")
                    + (collectMacAddress ? "mac," : "");
        }
    }

    /** The ids the last launch report carried, each followed by a comma; null before the first. */
    public static synchronized String getLastSentIds() {
        return lastSentIds;
    }

    public static synchronized int getTrackingSends() {
        return trackingSends;
    }
}
