/*
 * Reports connectivity through ConnectivityManager and TelephonyManager. isNetworkConnected looks
 * only at the active network. getNetworkType2 first requires some connected network, then prefers
 * Wi-Fi, and otherwise maps the telephony radio type onto the numeric codes listed above it.
 */
package com.meldabex.adv.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) getSystemServiceByName(
                context,Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {
            NetworkInfo info = mgr.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                return true;
            }
        }
        return false;
    }

    public static Object getSystemServiceByName(Context context, String name) {
        // The application context is used, so an Activity context passed in is not held by the
        // service.
        return context.getApplicationContext().getSystemService(name);
    }


    // 0: no network
    // 1: wifi
    // 2: 2g
    // 3: 3g
    // 4: 4g
    // 5: other
    public static int getNetworkType2(Context context) {
        boolean isNetWorkOpen = false;
        ConnectivityManager mgr = (ConnectivityManager) getSystemServiceByName(
                context,Context.CONNECTIVITY_SERVICE);
        if (mgr != null) {
            // Any connected interface counts here, not just the active one.
            NetworkInfo[] infos = mgr.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info != null && info.isConnected()) {
                        isNetWorkOpen = true;
                    }
                }
            }
        }
        if (!isNetWorkOpen) {// no connected network
            return 0;
        }
        // check wifi
        if (mgr != null) {
            // Wi-Fi wins even when a mobile connection is also up.
            NetworkInfo info = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (info != null && info.isConnected()) {
                return 1;
            }
        }
        // check mobile network
        TelephonyManager mnager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Any connected case that is not Wi-Fi is classified by the phone's radio type.
        return networkTypeCategory(mnager.getNetworkType());
    }

    /**
     * Maps a TelephonyManager radio type to a generation code. For example, LTE gives 4, EDGE
     * gives 2 and UMTS gives 3; unknown or unlisted types give 5.
     */
    private static int networkTypeCategory(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 3;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return 2;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            default:
                return 5;
        }
    }
}
