package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.opera.max.BoostApplication;

import java.util.Collection;

/**
 * Static helpers for flag words, comparisons and facts about the installed app.
 */
public class BitFlags {

    public static int compare(long lhs, long rhs) {
        return lhs < rhs ? -1 : (lhs == rhs ? 0 : 1);
    }

    /** True when every bit of the flag is set in the value. */
    public static boolean isSet(int value, int flag) {
        return (value & flag) == flag;
    }

    public static boolean hasFlag(int value, int flag) {
        return isSet(value, flag);
    }

    public static int clear(int value, int flag) {
        return value & ~flag;
    }

    public static boolean contains(Object[] items, Object item) {
        if (items != null) {
            for (Object o : items) {
                if (StringUtils.areEqual(o, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(Collection<?> items) {
        return items == null || items.isEmpty();
    }

    /** Notifications can be pinned to the top (priority MAX) from API 16. */
    public static boolean canPin() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /** The versionCode of the installed app, 0 when it cannot be read. */
    public static int getAppVersion() {
        Context context = BoostApplication.getAppContext();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static int current() {
        return getAppVersion();
    }

    public static boolean isPermissionGranted(String permission) {
        Context context = BoostApplication.getAppContext();
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
