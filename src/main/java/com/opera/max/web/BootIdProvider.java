package com.opera.max.web;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;

/**
 * A number that stays the same during one run of the device and changes with each boot.
 */
class BootIdProvider {

    static int getBootId(Context context) {
        int bootCount = Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1);
        if (bootCount >= 0)
            return bootCount;
        // No boot count: the boot time in minutes tells one boot from another.
        return (int) ((System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60000L);
    }
}
