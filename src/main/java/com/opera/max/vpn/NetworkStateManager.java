package com.opera.max.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.opera.max.BoostApplication;

/**
 * Network type helpers for the VPN side. Network ids are ConnectivityManager network types, -1
 * meaning none.
 */
public class NetworkStateManager {
    public static boolean isMobileType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
            case ConnectivityManager.TYPE_WIMAX:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when the given network is a mobile one and is connected now: traffic then goes over
     * mobile data, so the mobile block list applies (the Wi-Fi one otherwise).
     */
    public static boolean isNetworkConnected(int networkId) {
        if (!isMobileType(networkId))
            return false;
        ConnectivityManager cm = (ConnectivityManager) BoostApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(networkId);
        return info != null && info.isConnected();
    }
}
