package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether another package is installed and visible to this app.
 */
public class PackageVisibility {

    public static boolean isVisible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
