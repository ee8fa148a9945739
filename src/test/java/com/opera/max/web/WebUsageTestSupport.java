/*
 * Gives the web-usage tests shared helpers: two fixed app uids, the Robolectric application
 * context, fake installed packages, and usage records fed into the StatsManager singleton at a
 * chosen time.
 */
package com.opera.max.web;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the web-usage tests: installed apps and usage records. */
public final class WebUsageTestSupport {
    /**
     * Both uids lie in Android's application uid range, which starts at 10000.
     */
    static final int APP_A = 10101;
    static final int APP_B = 10102;

    private WebUsageTestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Registers the package with the shadow package manager, declaring the INTERNET permission, so
     * the uid resolves to an installed app with that package name.
     */
    public static void installApp(String packageName, int uid) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = packageName;
        pi.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = packageName;
        pi.applicationInfo.uid = uid;
        shadowOf(context().getPackageManager()).installPackage(pi);
    }

    /** flags 3: traffic under savings; 0: without savings. */
    public static AppTrafficRecord record(int uid, CarrierType carrier, boolean foreground, int flags, long rx, long tx) {
        // Every record uses the home roaming category and passes 0 as the last argument.
        return new AppTrafficRecord(uid, carrier, CarrierTypes.Category.ROAMING_HOME, foreground, flags, rx, tx, 0);
    }

    public static void add(long time, AppTrafficRecord... records) {
        SortedMap<Long, List<AppTrafficRecord>> map = new TreeMap<Long, List<AppTrafficRecord>>();
        map.put(time, Arrays.asList(records));
        // All given records share one timestamp and go in as the single entry of a sorted map
        // keyed by that time, with null as the first argument.
        StatsManager.getInstance(context()).addRecords(null, map);
    }

    public static long todayAt(long offsetMs) {
        // Adds an offset in milliseconds to the start of today.
        return TimeSpan.today().getStart() + offsetMs;
    }
}
