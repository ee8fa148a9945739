package com.opera.max.web;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.opera.max.BoostApplication;

/**
 * Finds the app in the foreground through the usage stats service, which needs the user's
 * usage access grant.
 */
public class ForegroundAppMonitor {
    private static ForegroundAppMonitor instance;

    private final Context context;

    public static synchronized ForegroundAppMonitor getInstance() {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != BoostApplication.getAppContext())
            instance = new ForegroundAppMonitor(BoostApplication.getAppContext());
        return instance;
    }

    private ForegroundAppMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The device has the usage access settings screen. */
    public boolean isSupported() {
        return usageAccessIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public boolean hasUsageAccess() {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null)
            return false;
        int mode = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * The monitor is in force: the device supports usage access and the grant is still missing,
     * so the features that need it (blocking, passes, the foreground/background split) ask for it.
     */
    public boolean isEnabled() {
        return isSupported() && !hasUsageAccess();
    }

    /** Opens the system screen where the user grants usage access. */
    public void requestUsageAccess(boolean newTask) {
        Intent intent = usageAccessIntent();
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Intent usageAccessIntent() {
        return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }

    /**
     * Uid of the app that last came to the foreground within the given seconds, or
     * ApplicationManager.UID_NONE when unknown (no grant, no event).
     */
    public int getForegroundUid(int seconds) {
        if (!hasUsageAccess())
            return ApplicationManager.UID_NONE;
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        if (usm == null)
            return ApplicationManager.UID_NONE;
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - seconds * 1000L, now);
        String packageName = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.hasNextEvent()) {
            events.getNextEvent(event);
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED)
                packageName = event.getPackageName();
        }
        if (packageName == null)
            return ApplicationManager.UID_NONE;
        ApplicationManager.AppInfo app = ApplicationManager.getInstance(context).findApp(packageName, 0);
        return app != null ? app.getUid() : ApplicationManager.UID_NONE;
    }
}
