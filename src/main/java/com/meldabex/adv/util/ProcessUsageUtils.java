/*
 * Inspects what the app can see of other processes and whether its usage-stats app-op is granted.
 * isNotRestricted is true only when the running-process list holds no process with another uid and
 * the "android:get_usage_stats" op is not MODE_ALLOWED for the package that MagicSdk reports.
 * Below Lollipop, the process checks return true, so isNotRestricted is false there. The app-op is
 * read by calling AppOpsManager.checkOp through reflection, and any failure in that path yields
 * MODE_ERRORED.
 */
package com.meldabex.adv.util;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;

import com.meldabex.adv.help.init.MagicSdk;

import java.lang.reflect.Method;
import java.util.List;

public class ProcessUsageUtils {
    public static boolean isNotRestricted(Context context) {
        return !isOtherAppRunning(context) && !hasUsageStatsPermission(context);
    }

    /**
     * check has process with diff uid
     */
    public static boolean isOtherAppRunning(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        boolean isOtherProcess = false;
        ActivityManager am = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        //some case is error
        try {
            // If the process list cannot be read, the exception is swallowed and the answer stays
            // false.
            List<ActivityManager.RunningAppProcessInfo> pids = am.getRunningAppProcesses();
            isOtherProcess = hasOtherUidProcess(pids);
        } catch (Exception e) {
        }
        return isOtherProcess;
    }

    /**
     * has process with diff uid
     */
    public static boolean hasOtherUidProcess(List<ActivityManager.RunningAppProcessInfo> pids) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        boolean isOtherProcess = false;
        // A null list means no other uid was seen, so the result is false.
        if (pids != null) {
            int cuid = android.os.Process.myUid();
            // Null entries are skipped, and the first process whose uid differs from this app's
            // uid ends the scan.
            for (ActivityManager.RunningAppProcessInfo rapi : pids) {
                if (rapi == null) {
                    continue;
                }
                if (rapi.uid != cuid) {
                    isOtherProcess = true;
                    break;
                }
            }
        }
        return isOtherProcess;
    }

    public static boolean hasUsageStatsPermission(Context context) {
        //AppOpsManager
        int result = checkOp("android:get_usage_stats", Binder.getCallingUid(),
                MagicSdk.getInstance().getPackageName(), context);
        // Any other mode, including ignored, default or errored, counts as not granted.
        return result == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Checks an app op through AppOpsManager.checkOp via reflection.
     *
     * @param op
     * @param uid
     * @param packageName callerpackage name
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int checkOp(String op, int uid,
                              String packageName, Context context) {
        int result = AppOpsManager.MODE_ERRORED;
        try {
            Object appOpsManager = context
                    .getSystemService(Context.APP_OPS_SERVICE);
            // Only the public checkOp(String, int, String) overload is looked up; if it is absent,
            // the result stays MODE_ERRORED.
            Method checkOPMethod = findMethod(appOpsManager,
                    "checkOp", String.class, int.class, String.class);
            if (checkOPMethod != null) {
                Object obj = checkOPMethod.invoke(appOpsManager, op, uid,
                        packageName);
                // The instanceof test also rejects null, so only an Integer return value replaces
                // the default.
                if (obj != null && obj instanceof Integer) {
                    result = ((Integer) obj).intValue();
                }
            }
        } catch (Exception e) {

        }
        return result;
    }

    private static Method findMethod(Object mObject, String name,
                                    Class<?>... parameterTypes) {
        Method m = null;
        try {
            // getMethod finds public methods only; a lookup failure returns null instead of
            // throwing.
            m = mObject.getClass().getMethod(name, parameterTypes);
        } catch (Exception e) {
        }
        return m;
    }

}
