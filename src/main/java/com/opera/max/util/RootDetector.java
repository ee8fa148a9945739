/*
 * Reports the device as rooted when an executable "su" file sits in one of several fixed
 * directories or one of three superuser packages is installed; the file check runs first and
 * short-circuits.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

public class RootDetector {
    public static boolean isRooted(Context context) {
        return hasSuBinary() || hasSuPackage(context);
    }

    private static boolean hasSuBinary() {
        String[] suParent = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        for (String parent : suParent) {
            File su = new File(parent, "su");
            // A file counts only if this process is allowed to execute it.
            if (su.exists() && su.canExecute()) return true;
        }
        return false;
    }

    private static boolean hasSuPackage(Context context) {
        String[] rootPackages = {
                "eu.chainfire.supersu",
                "com.noshufou.android.su",
                "com.koushikdutta.superuser"
        };

        PackageManager packageManager = context.getPackageManager();
        for (String pkg : rootPackages) {
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed, so a normal return means it is present.
                packageManager.getApplicationInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // it's ok, package is not installed
            }
        }
        return false;
    }
}
