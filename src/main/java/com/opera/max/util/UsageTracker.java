/*
 * Sends at most one analytics ping per day for each of user interaction, timeline entry and daily
 * active user. Each day is tracked by a timestamp in the "stats_pref" preferences. A timeline
 * check runs on StatsManager updates. DeadlineListener posts to a main-thread handler once its
 * deadline passes, and the handler starts a background TimelineCheckTask that scans today's mobile
 * and Wi-Fi traffic for app entries. The result returns on the main thread, records the timeline
 * entry and pushes the deadline to the end of the day. startTracking must precede updates;
 * stopTracking unregisters the listener and cancels pending work.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineItems;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsageTracker {

    private static UsageTracker instance;

    /**
     * Synchronized so concurrent first calls share one instance built on the application context.
     */
    public static synchronized UsageTracker getInstance() {
        if (instance == null) {
            instance = new UsageTracker(BoostApplication.getAppContext());
        }

        return instance;
    }

    private final String prefsName = "stats_pref";

    /**
     * Each key stores the TimeSpan.now() time of the last event of its kind; 0 when absent.
     */
    private final String uiKey = "ui";
    private final String timelineKey = "te";
    private final String dauKey = "dau";

    private Context context;
    private SharedPreferences prefs;
    /**
     * One editor is reused, so each apply commits whatever puts are pending on it.
     */
    private SharedPreferences.Editor prefsEditor;
    private TimelineCheckTask timelineTask;
    private DeadlineListener timelineTimer;

    /**
     * Posting to the main looper makes the AsyncTask start on the main thread, and keeps
     * timelineTask reads and writes on that thread.
     */
    private final HandlerTask refreshHandler = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            startTimelineCheck();
        }
    };

    public UsageTracker(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
    }

    private class TimelineCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Written on the worker thread and read in onPostExecute on the main thread.
         */
        volatile boolean hasEntries;

        @Override
        protected Void doInBackground(Void... nothing) {
            // Mobile is checked first; Wi-Fi is scanned only if Mobile has no app entry.
            hasEntries = hasEntriesFor(TimelineDataMode.Mobile) ||
                    hasEntriesFor(TimelineDataMode.Wifi);
            return null;
        }

        /**
         * Builds today's snapshot for the mode's carriers and reports true at the first timeline
         * item that is an app id.
         */
        private boolean hasEntriesFor(TimelineDataMode mode) {
            WebUsageMonitors.TrafficFilter trafficFilter =
                    WebUsageMonitors.TrafficFilter.ofConnectionTypes(mode.getCarriers());
            StatsManager statsManager = StatsManager.getInstance(context);
            WebUsageMonitors.SnapshotMonitor snapshotMonitor =
                    statsManager.createSnapshotMonitor(TimeSpan.today(), trafficFilter, null);
            HashMap appTrafficRecords = new HashMap<>();
            ArrayList recordChanges = new ArrayList<>();
            snapshotMonitor.copyTo(appTrafficRecords, recordChanges);

            TimelineItems.TimelineGroup items = TimelineItems.createGroup(appTrafficRecords, recordChanges, mode);
            for (TimelineItems.TimelineItem item : (List<TimelineItems.TimelineItem>) items.items) {
                if (item.isAppId()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onTimelineCheckFinished(hasEntries);
        }
    }

    public void onUserInteraction() {
        // Only the first interaction of a day is stored and pinged. apply updates the in-memory
        // preferences at once, so recordDailyActiveUser already sees today's interaction.
        if (!isUserInteractionToday()) {
            prefsEditor.putLong(uiKey, TimeSpan.now());
            prefsEditor.apply();

            AnalyticsTracker.trackVpnEvent(context, AnalyticsTracker.AnalyticsEvent.PING_USER_INTERACTION);

            recordDailyActiveUser();
            // Persists the DAU stamp recordDailyActiveUser may have put.
            prefsEditor.apply();
        }
    }

    public boolean isUserInteractionToday() {
        long userInteractionTimeMillis = prefs.getLong(uiKey, 0);
        return TimeSpan.isToday(userInteractionTimeMillis);
    }

    private void recordTimelineEntry() {
        // Same sequence as onUserInteraction, so a timeline entry alone can also count the user as
        // active today.
        if (!isTimelineEntryToday()) {
            prefsEditor.putLong(timelineKey, TimeSpan.now());
            prefsEditor.apply();

            AnalyticsTracker.trackVpnEvent(context, AnalyticsTracker.AnalyticsEvent.PING_TIMELINE_ENTRY);

            recordDailyActiveUser();
            prefsEditor.apply();
        }
    }

    public boolean isTimelineEntryToday() {
        long timelineEntryTimeMillis = prefs.getLong(timelineKey, 0);
        return TimeSpan.isToday(timelineEntryTimeMillis);
    }

    private void recordDailyActiveUser() {
        // Pings at most once per day, and only after an interaction or timeline entry was stored
        // today. It only puts the stamp, so callers must apply.
        long dauTimeMillis = prefs.getLong(dauKey, 0);
        if (!TimeSpan.isToday(dauTimeMillis) &&
                (isUserInteractionToday() || isTimelineEntryToday())) {

            prefsEditor.putLong(dauKey, TimeSpan.now());

            AnalyticsTracker.trackVpnEvent(context, AnalyticsTracker.AnalyticsEvent.PING_DAILY_ACTIVE_USER);
        }
    }

    private void startTimelineCheck() {
        // Nothing starts if an entry was already recorded today or a check is still running.
        if (!isTimelineEntryToday() && timelineTask == null) {
            timelineTask = new TimelineCheckTask();
            timelineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void onTimelineCheckFinished(boolean hasEntries) {
        // Cleared first so a later deadline can start a new check. Without entries the listener's
        // ten-minute deadline stays, which spaces out retries.
        timelineTask = null;
        if (hasEntries) {
            recordTimelineEntry();

            if (timelineTimer != null) {
                // The wall-clock time left in the day is added to elapsedRealtime, since the
                // listener compares against that clock. At 14:00 this sets the deadline ten hours
                // ahead.
                long millisTillTransition = TimeSpan.today().getEnd() - TimeSpan.now();
                timelineTimer.setDeadline(millisTillTransition + SystemClock.elapsedRealtime());
            }
        }
    }

    public void startTracking() {
        // A new listener starts with deadline 0, so unless today is already recorded, the first
        // stats update triggers a check.
        timelineTimer = new DeadlineListener();

        if (isTimelineEntryToday()) {
            // no further checks needed until the day ends
            long millisTillTransition = TimeSpan.today().getEnd() - TimeSpan.now();
            timelineTimer.setDeadline(millisTillTransition + SystemClock.elapsedRealtime());
        }

        StatsManager.getInstance().addListener(timelineTimer);
    }

    public void stopTracking() {
        StatsManager.getInstance().removeListener(timelineTimer);
        // A cancelled AsyncTask skips onPostExecute, so timelineTask is cleared here or no later
        // check could start.
        refreshHandler.cancel2();
        if (timelineTask != null) {
            timelineTask.cancel(true);
            timelineTask = null;
        }
    }

    // Triggers a timeline check once the deadline has passed, then at most every ten minutes
    class DeadlineListener implements StatsManager.Listener {
        /**
         * Volatile so a deadline set on one thread is seen by onUpdate on another.
         */
        private volatile long deadline;

        @Override
        public void onUpdate(WebUsageMonitors.AppTrafficRecord tr) {
            long now = SystemClock.elapsedRealtime();
            // Example: with deadline 0, the first update posts a check and sets the deadline ten
            // minutes out, so updates inside that window post nothing.
            if (deadline < now) {
                deadline = now + 10 * DateUtils.MINUTE_IN_MILLIS;
                refreshHandler.post2();
            }
        }

        public void setDeadline(long deadline) {
            this.deadline = deadline;
        }
    }
}
