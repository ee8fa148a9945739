package com.opera.max.util;

import android.telephony.TelephonyManager;

/**
 * Facts about the device that the system may refuse to tell.
 */
public class SystemUtils {

    /** The IMEI/MEID, or null when there is no phone or the app may not read it. */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return null;
        }
        try {
            return telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }
}
