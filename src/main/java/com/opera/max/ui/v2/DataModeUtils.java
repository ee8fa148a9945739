package com.opera.max.ui.v2;

import android.content.Context;

/**
 * A network is in the wasted-data mode while savings are off for it: its timeline then shows the
 * data that could have been saved.
 */
public class DataModeUtils {
    public static boolean isWastedDataModeMobile(Context context) {
        return !BoostSettings.getInstance(context).getBooleanSetting(BoostSettings.BooleanSetting.MOBILE_SAVINGS);
    }

    public static boolean isWastedDataModeWifi(Context context) {
        return !BoostSettings.getInstance(context).getBooleanSetting(BoostSettings.BooleanSetting.WIFI_SAVINGS);
    }
}
