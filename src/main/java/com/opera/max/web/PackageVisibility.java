package com.opera.max.web;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether another app is on screen: one of its processes runs in the foreground. The system
 * tells this only where it lists other apps' processes; otherwise the app counts as not visible.
 */
public class PackageVisibility {

    public static boolean isVisible(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || process.pkgList == null)
                    continue;
                for (String pkg : process.pkgList) {
                    if (packageName.equals(pkg))
                        return true;
                }
            }
        }
        return false;
    }
}
