/*
 * Measures per-app background traffic over a rolling week for each TimelineDataMode. It keeps one
 * AppTrafficMonitor per mode and rebuilds it once its span has passed. getUsage and getBadUsage
 * read those monitors and keep apps at or above one mebibyte that the user has not ignored. The
 * ignored uids are held in a set that is stored as a comma-separated preference. check turns the
 * mobile result into at most one notification a day, AlertMessages builds the alert texts, and
 * listeners hear of monitor updates and of newly ignored uids.
 */
package com.opera.max.web;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;

import com.opera.max.R;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.WebUsageMonitors.AppState;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Background data of the apps over the last seven days, per data mode, read from the usage
 * store. Apps above BAD_USAGE_BYTES that the user did not ignore are "bad" apps; check() posts
 * an alert notification about them at most once a day.
 */
public class BackgroundUsageMonitor {
    /**
     * 1024 * 1024 = 1048576 bytes; usage equal to this already counts as bad.
     */
    public static final long BAD_USAGE_BYTES = 1024 * 1024;
    private static final long WEEK_MS = 7 * 24 * 60 * 60 * 1000L;
    private static final long ALERT_INTERVAL_MS = 24 * 60 * 60 * 1000L;
    private static final String CHANNEL_ID = "bg_data_alert";
    /**
     * A fixed id, so each alert replaces the one before; it is also the PendingIntent request
     * code.
     */
    private static final int NOTIFICATION_ID = 0x6b61;

    public interface UsageListener {
        void onUsageChanged();
    }

    /** Orders usage for display. */
    public static class Ranking {
        /** The max apps with the most background bytes, most first. */
        public static List<UidUsage> topApps(List<UidUsage> usage, int max) {
            // Sorts a copy, leaving the caller's list untouched.
            List<UidUsage> sorted = new ArrayList<UidUsage>(usage);
            Collections.sort(sorted, new Comparator<UidUsage>() {
                @Override
                public int compare(UidUsage a, UidUsage b) {
                    return Long.compare(b.getUsedBytes(), a.getUsedBytes());
                }
            });
            // Example: bytes 5, 9 and 2 with max 2 give 9 then 5. The sublist is copied, so the
            // result does not depend on the sorted list; a max at or above the size returns all
            // items.
            return sorted.size() > max ? new ArrayList<UidUsage>(sorted.subList(0, max)) : sorted;
        }
    }

    /** Texts of the alerts. styled gives the app names in bold. */
    public static class AlertMessages {
        public enum Period {
            TODAY,
            THIS_WEEK
        }

        private static String periodText(Context context, Period period) {
            return context.getString(period == Period.TODAY ? R.string.v2_bg_alert_today : R.string.v2_bg_alert_this_week);
        }

        private static String modeText(Context context, TimelineDataMode mode) {
            switch (mode) {
                case Mobile:
                    return context.getString(R.string.v2_bg_alert_mode_mobile);
                case Wifi:
                    return context.getString(R.string.v2_bg_alert_mode_wifi);
                default:
                    return context.getString(R.string.v2_bg_alert_mode_both);
            }
        }

        private static CharSequence finish(String text, boolean styled) {
            // Both paths parse the HTML; the plain path drops the spans and keeps only the text.
            return styled ? Html.fromHtml(text) : Html.fromHtml(text).toString();
        }

        /** About the first apps of items (UidUsage, most first); null for an empty list. */
        public static CharSequence format(Context context, List items, TimelineDataMode mode, boolean styled) {
            if (items == null || items.isEmpty())
                return null;
            ApplicationManager manager = ApplicationManager.getInstance(context);
            long total = 0;
            // The total covers every item, though only the first app is named.
            for (UidUsage usage : (List<UidUsage>) items)
                total += usage.getUsedBytes();
            // The name is HTML-escaped because the text goes through Html.fromHtml, so characters
            // such as & or < show as written.
            String first = TextUtils.htmlEncode(manager.getAppName(((UidUsage) items.get(0)).getUid()));
            String text;
            if (items.size() == 1) {
                text = context.getString(R.string.v2_bg_alert_one_app, first, DataUsageUtils.formatSizeWithUnit(total),
                        modeText(context, mode), periodText(context, Period.THIS_WEEK));
            } else {
                // The quantity and the count argument are the number of apps besides the first:
                // three items give 2.
                text = context.getResources().getQuantityString(R.plurals.v2_bg_alert_apps, items.size() - 1, first,
                        items.size() - 1, DataUsageUtils.formatSizeWithUnit(total), modeText(context, mode),
                        periodText(context, Period.THIS_WEEK));
            }
            return finish(text, styled);
        }

        /** About one app's background bytes in the period; null for no bytes. */
        public static CharSequence getMessage(Context context, int uid, long bytes, TimelineDataMode mode, Period period, boolean styled) {
            // Zero or negative bytes give no message.
            if (bytes <= 0)
                return null;
            String name = TextUtils.htmlEncode(ApplicationManager.getInstance(context).getAppName(uid));
            return finish(context.getString(R.string.v2_bg_alert_one_app, name, DataUsageUtils.formatSizeWithUnit(bytes),
                    modeText(context, mode), periodText(context, period)), styled);
        }
    }

    private static BackgroundUsageMonitor instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Set<Integer> ignored = new HashSet<Integer>();
    /**
     * One monitor per mode, made on first use by getMonitor.
     */
    private final Map<TimelineDataMode, AppTrafficMonitor> monitors = new EnumMap<TimelineDataMode, AppTrafficMonitor>(TimelineDataMode.class);
    private final List<UsageListener> listeners = new ArrayList<UsageListener>();

    /**
     * Every monitor update simply notifies the usage listeners.
     */
    private final MonitorHandler handler = new MonitorHandler(new Handler(Looper.getMainLooper())) {
        @Override
        public void onUpdate(Monitor monitor) {
            notifyListeners();
        }
    };

    public static synchronized BackgroundUsageMonitor getInstance(Context context) {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new BackgroundUsageMonitor(context.getApplicationContext());
        return instance;
    }

    private BackgroundUsageMonitor(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.opera.max.bg_usage", Context.MODE_PRIVATE);
        // Entries that do not parse are skipped.
        for (String uid : StringUtils.split(prefs.getString("ignored", ""), ',', false)) {
            try {
                ignored.add(Integer.parseInt(uid));
            } catch (NumberFormatException e) { }
        }
    }

    /**
     * The week's monitor of the mode, made again once its span no longer ends now.
     */
    private synchronized AppTrafficMonitor getMonitor(TimelineDataMode mode) {
        AppTrafficMonitor monitor = monitors.get(mode);
        long now = TimeSpan.now();
        // For a monitor made here, the span starts a week before its creation and ends a minute
        // after it, so start + WEEK_MS is the creation time. A monitor made at time T is closed
        // and replaced by the first call after T + 60 s.
        if (monitor != null && monitor.tracker.getStart() + WEEK_MS < now - 60 * 1000L) {
            monitor.close();
            monitor = null;
        }
        if (monitor == null) {
            monitor = StatsManager.getInstance(context).createAppTrafficMonitor(
                    new TimeSpan(now - WEEK_MS, WEEK_MS + 60 * 1000L),
                    TrafficFilter.ofConnectionTypesAndMode(mode.getCarriers(), AppState.BACKGROUND), handler);
            // A new monitor is activated at once and stored, replacing any closed one for the
            // mode.
            monitor.setActive(true);
            monitors.put(mode, monitor);
        }
        return monitor;
    }

    /** The bad apps of the mode, not ignored, in no order. */
    public List<UidUsage> getUsage(TimelineDataMode mode) {
        List<UidUsage> result = new ArrayList<UidUsage>();
        // Special uids are left out, along with ignored uids and those under the threshold.
        for (UidUsage usage : (List<UidUsage>) getMonitor(mode).snapshot(false)) {
            if (usage.getUsedBytes() >= BAD_USAGE_BYTES && !ApplicationManager.isSpecialUid(usage.getUid())
                    && !isIgnored(usage.getUid()))
                result.add(usage);
        }
        return result;
    }

    /** The app's background bytes this week when it is a bad app, else -1. */
    public long getBadUsage(int uid, TimelineDataMode mode) {
        UidUsage usage = getMonitor(mode).getUidUsage(uid);
        // Example: 2000000 bytes returns 2000000, while 500000 bytes or an ignored uid returns -1.
        return usage != null && usage.getUsedBytes() >= BAD_USAGE_BYTES && !isIgnored(uid) ? usage.getUsedBytes() : -1;
    }

    private synchronized boolean isIgnored(int uid) {
        return ignored.contains(uid);
    }

    public void ignoreUid(int uid) {
        synchronized (this) {
            // An already ignored uid changes nothing and notifies no one.
            if (!ignored.add(uid))
                return;
            // Stored under the lock, so the preference matches the set.
            prefs.edit().putString("ignored", TextUtils.join(",", ignored)).apply();
        }
        notifyListeners();
    }

    /** Records background bytes of an app (debug screen) on the mode's first carrier, mobile for Both. */
    public void reportBackgroundUsage(int uid, long bytes, TimelineDataMode mode) {
        // A mode without a carrier array falls back to cellular.
        CarrierType carrier = mode.getCarriers() != null ? mode.getCarriers()[0] : CarrierType.CARRIER_CELLULAR;
        AppTrafficRecord record = new AppTrafficRecord(uid, carrier, CarrierTypes.Category.ROAMING_HOME, false, 0, bytes, bytes, 0);
        List<AppTrafficRecord> list = new ArrayList<AppTrafficRecord>();
        list.add(record);
        // The single record is filed under the current time.
        SortedMap<Long, List<AppTrafficRecord>> map = new TreeMap<Long, List<AppTrafficRecord>>();
        map.put(TimeSpan.now(), list);
        StatsManager.getInstance(context).addRecords(null, map);
    }

    /**
     * Posts the alert when two or more apps used mobile data in the background, once a day, while
     * the background-data alerts setting is on.
     */
    public void check() {
        List<UidUsage> usage = getUsage(TimelineDataMode.Mobile);
        long now = TimeSpan.now();
        // An alert needs the setting on and at least two bad mobile apps, and with no stored
        // last_alert the interval test passes. Example: after an alert at T, a check at T plus 23
        // hours returns, while one at T plus 24 hours posts.
        if (!VpnSettings.isBackgroundUsageAlertsOn(context) || usage.size() < 2
                || now - prefs.getLong("last_alert", 0) < ALERT_INTERVAL_MS)
            return;
        long total = 0;
        for (UidUsage u : usage)
            total += u.getUsedBytes();
        // The time is stored before posting, so the next day's window starts now.
        prefs.edit().putLong("last_alert", now).apply();
        showBackgroundDataAlert(usage.size(), total, TimelineDataMode.Mobile);
    }

    public void showBackgroundDataAlert(int appCount, long bytes, TimelineDataMode mode) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26, and this runs on every alert.
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.v2_bg_alert_title), NotificationManager.IMPORTANCE_DEFAULT));
        String text = context.getResources().getQuantityString(R.plurals.v2_bg_alert_notification, appCount, appCount,
                DataUsageUtils.formatSizeWithUnit(bytes), AlertMessages.modeText(context, mode));
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Without a launch intent, the notification has no tap action.
        PendingIntent intent = launch == null ? null : PendingIntent.getActivity(context, NOTIFICATION_ID,
                launch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.v2_icon_bg_data_alert)
                .setContentTitle(context.getString(R.string.v2_bg_alert_title))
                .setContentText(text)
                .setContentIntent(intent)
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public synchronized void addListener(UsageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(UsageListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        List<UsageListener> copy;
        synchronized (this) {
            // Copied under the lock and called outside it, so a listener may unregister during its
            // callback.
            copy = new ArrayList<UsageListener>(listeners);
        }
        for (UsageListener listener : copy)
            listener.onUsageChanged();
    }
}
