/*
 * Computes a 0–100 boost level from recent per-app traffic since the last boost: the level starts
 * at 100 and falls as usage grows and as time passes. start creates a Timer and an app-traffic
 * monitor covering the span since the boost. Each monitor update replaces the current app
 * snapshot, posts listeners and calls updateLevel. updateLevel combines an Urgency score with
 * elapsed time and, when the level will keep changing, schedules a CheckTask that hops to the main
 * looper to recompute. boost stores the level and app list reached so far in settings, so they
 * survive restarts, then reopens the query.
 */
package com.opera.max.boost;

import android.os.Looper;
import android.text.format.DateUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.MainHandler;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BoostController extends BoostMeter {
    public interface BoostListener {
        void onBoostChanged(BoostController meter);
    }

    /**
     * Holds three sub-scores computed from the same filtered app list; getScore only reflects the
     * last update call.
     */
    public class Urgency {
        private int trafficScore;
        private int dataScore;
        private int countScore;

        /**
         * Each compute method reads isBoostable and getNetwork at call time, so the thresholds
         * follow the meter's current mode and network.
         */
        public void update(List<WebUsageMonitors.UidUsage> counters) {
            this.trafficScore = computeTrafficScore(counters);
            this.dataScore = computeDataScore(counters);
            this.countScore = computeCountScore(counters);
        }

        public int getScore() {
            // Weighted average, clamped to 0..100

            int score =
                    (            trafficScore * 3 +
                                 dataScore  * 2 +
                                 countScore * 5)
                            / 10;

            return Math.max(0, Math.min(score, 100));
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Urgency: ");
            sb.append("a=").append(countScore);
            sb.append(", u=").append(dataScore);
            sb.append(", s=").append(trafficScore);
            return sb.toString();
        }
    }

    /**
     * Lets the registry post onBoostChanged to a listener, passing this controller as the
     * argument.
     */
    private class BoostListenerTask extends TargetedTask {
        public BoostListenerTask(BoostListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((BoostListener)getTarget()).onBoostChanged(BoostController.this);
        }
    }

    private final TaskRegistry listListeners = new TaskRegistry();

    /**
     * Built on the main handler, so onAppsChanged and the level update it triggers are driven from
     * the main thread.
     */
    private final WebUsageMonitors.MonitorHandler usageListener = new WebUsageMonitors.MonitorHandler(MainHandler.getInstance().getHandler()) {
        @Override
        public void onUpdate(WebUsageMonitors.Monitor monitor) {
            onAppsChanged();
        }
    };

    private boolean boosting;
    private boolean paused;

    /**
     * Non-null only between startUsageQuery and stopUsageQuery; onAppsChanged empties currentApps
     * while it is null.
     */
    private WebUsageMonitors.AppTrafficMonitor usageQuery;

    private List<WebUsageMonitors.UidUsage> currentApps = new ArrayList<>();

    /**
     * Copy of currentApps taken at the last boost, persisted through prevAppsPref and restored by
     * the constructor.
     */
    private List<WebUsageMonitors.UidUsage> previousApps = new ArrayList<>();

    private Timer timer;
    /**
     * Pending timer check, cleared when it fires and by cancelCheck; non-null means a
     * recomputation is still due.
     */
    private CheckTask checkTask;
    /**
     * CheckTask runs on the Timer thread and posts this to the main looper; the null check drops a
     * post whose task was cancelled in between.
     */
    private final HandlerTask timerHandler = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            if (checkTask != null) {
                checkTask = null;
                updateLevel();
            }
        }
    };

    private final Urgency urgency = new Urgency();

    private final BoostSettings.StringPref prevAppsPref;
    private final BoostSettings.LongPref levelPref;

    /**
     * Level captured at the last boost and returned by getPreviousLevel; it is separate from the
     * live level set by updateLevel.
     */
    private int level;

    public BoostController(MeterId meterId, TimelineDataMode dataMode) {
        super(meterId, dataMode);

        // Keys include the meter id, so each meter keeps its own stored list and level.
        prevAppsPref = VpnSettings.getSettingsStore().stringPref("PREF_PREV_BOOST_APPS_" + meterId.name(), "");
        loadPreviousApps();

        levelPref = VpnSettings.getSettingsStore().longPref("PREF_PREV_BOOST_LEVEL_" + meterId.name(), 100L);
        // The stored long is clamped to 0..100 before the int cast, and 100 is used when nothing
        // was saved.
        level = (int)Math.max(0L, Math.min(100L, levelPref.get()));
    }

    public List<WebUsageMonitors.UidUsage> getCurrentApps(boolean boostOnly) {
        // Either branch hands back a new list, so callers cannot change currentApps.
        return boostOnly ? filterSignificantApps(currentApps) : new ArrayList<>(currentApps);
    }

    public List<WebUsageMonitors.UidUsage> getPreviousApps(boolean boostOnly) {
        return boostOnly ? filterSignificantApps(previousApps) : new ArrayList<>(previousApps);
    }

    public int getPreviousLevel() {
        return level;
    }

    @Override
    public boolean boost() {
        // Read before super.boost runs, so the saved value is the level reached since the previous
        // boost.
        level = getLevel();
        levelPref.set(level);

        super.boost();
        paused = false;
        StatsManager.getInstance(BoostApplication.getContext()).flush();

        // The apps counted up to this boost become the previous list; the query restarted below
        // opens a span beginning getBoostedElapsed before now.
        previousApps = getCurrentApps(false);
        savePreviousApps();
        startUsageQuery();

        return true;
    }

    /**
     * While paused, updateLevel forces level 0; repeated pause or resume calls do nothing.
     */
    public void pause() {
        if (!paused) {
            paused = true;
            updateLevel();
        }
    }

    public void resume() {
        if (paused) {
            paused = false;
            updateLevel();
        }
    }

    public void start() {
        if (!boosting) {
            boosting = true;
            // The Timer must exist before startUsageQuery, because its onAppsChanged call reaches
            // scheduleCheck, which skips scheduling while timer is null.
            timer = new Timer();
            startUsageQuery();
        }
    }

    public void stop() {
        if (boosting) {
            boosting = false;
            // Stopping the query runs updateLevel, which may schedule a check, so cancelCheck must
            // come after it and before the Timer is cancelled.
            stopUsageQuery();
            cancelCheck();
            timer.cancel();
            timer = null;
        }
    }

    public void addListener(BoostListener listener) {
        listListeners.add(new BoostListenerTask(listener));
    }

    public void removeListener(BoostListener listener) {
        listListeners.remove(listener);
    }

    /**
     * Re-evaluates the level now.
     */
    public void update() {
        updateLevel();
    }

    public Urgency getUrgency() {
        return urgency;
    }

    private void updateLevel() {
        // Filter out the apps with small usage.
        List<WebUsageMonitors.UidUsage> apps = filterSignificantApps(currentApps);
        urgency.update(apps);
        // Urgency is scaled to 0..60, so usage alone at most drops the level to 40; e.g. urgency
        // 100 gives score 60 and level 100 - 60 = 40 before the ramp.
        int score = urgency.getScore() * 60 / 100;

        // The level stays full until startDelay, then falls from rampStart towards fullDelay.
        long startDelay;
        long fullDelay;
        long rampStart;
        if (isBoostable()) {
            startDelay = 0;
            fullDelay = 10 * DateUtils.MINUTE_IN_MILLIS;
            rampStart = 10 * DateUtils.SECOND_IN_MILLIS;
        } else {
            startDelay = 15 * DateUtils.MINUTE_IN_MILLIS;
            fullDelay = DateUtils.DAY_IN_MILLIS;
            rampStart = DateUtils.HOUR_IN_MILLIS;
        }

        // The ramp is split into 100 steps of one level point: boostable (600000 - 10000) / 100 =
        // 5900 ms, otherwise (86400000 - 3600000) / 100 = 828000 ms.
        long unitDelay = (fullDelay - rampStart) / 100;

        long boostedElapsed = getBoostedElapsed();

        long checkDelay;
        int newLevel;

        if (paused) {
            newLevel = 0;
            checkDelay = 0;
        } else if (score == 0) {
            newLevel = 100;
            checkDelay = 0;
        } else if (boostedElapsed < startDelay) {
            checkDelay = startDelay - boostedElapsed;
            newLevel = 100;
        } else if (score != 100 && boostedElapsed < fullDelay) {
            // Before rampStart the level sits at 100 - score, e.g. boostable, score 30, 4 s
            // elapsed gives level 70 and a check in 6 s.
            if (boostedElapsed < rampStart) {
                checkDelay = rampStart - boostedElapsed;
                newLevel = 100 - score;
            } else {
                // Elapsed ramp fraction plus score, e.g. boostable, score 30, 305 s elapsed: 100 *
                // 295000 / 590000 = 50, + 30 = 80, so level 20 and the next check in 5900 ms.
                int newBoost = (int)(100 * (boostedElapsed - rampStart) / (fullDelay - rampStart)) + score;
                if (newBoost >= 100) {
                    newLevel = 0;
                    checkDelay = 0;
                } else {
                    newLevel = 100 - newBoost;
                    checkDelay = Math.min(fullDelay - boostedElapsed, unitDelay);
                }
            }
        } else {
            newLevel = 0;
            checkDelay = 0;
        }

        // A zero delay means time alone no longer changes the level, so any pending check is
        // dropped; usage updates still recompute.
        if (checkDelay > 0)
            scheduleCheck(checkDelay);
        else
            cancelCheck();

        setLevel(newLevel);
    }

    private int computeTrafficScore(List<WebUsageMonitors.UidUsage> apps) {
        long minTraffic;
        long maxTraffic;

        if (isBoostable()) {
            minTraffic = 5 * 1024L;
            maxTraffic = 500 * 1024L;
        } else if (getNetwork().includesWifi()) {
            minTraffic = 50 * 1024L;
            maxTraffic = 5 * 1024 * 1024L;
        } else {
            minTraffic = 25 * 1024L;
            maxTraffic = 2 * 1024 * 1024L;
        }

        // Capping each app at 75% of the maximum means no single app can push the score to 100 by
        // itself.
        long cappedMaxTraffic = (long)(0.75 * maxTraffic);

        long trafficSize = 0;
        for (WebUsageMonitors.UidUsage counter : apps)
            trafficSize += Math.min(cappedMaxTraffic, counter.getSavedBytes());

        // Scores between the bounds land in 1..100; boostable example, two apps saving 200000
        // each: 100 * (400000 - 5120) / (512000 - 5120) = 77, + 1 = 78.
        return trafficSize < minTraffic ? 0 : trafficSize >= maxTraffic ? 100 : (int)(100 * (trafficSize - minTraffic) / (maxTraffic - minTraffic)) + 1;
    }


    private int computeDataScore(List<WebUsageMonitors.UidUsage> apps) {
        long minData;
        long maxData;

        if (isBoostable()) {
            minData = 5 * 1024L;
            maxData = 1024 * 1024L;
        } else if (getNetwork().includesWifi()) {
            minData = 500 * 1024L;
            maxData = 35 * 1024 * 1024L;
        } else {
            minData = 100 * 1024L;
            maxData = 7 * 1024 * 1024L;
        }

        // With each app capped at 40% of maxData, two apps cannot reach 100; a third is needed.
        long maxDataCap = (long)(0.4 * maxData);

        long dataSize = 0;
        for (WebUsageMonitors.UidUsage counter : apps)
            dataSize += Math.min(maxDataCap, counter.getUsedBytes());

        return dataSize < minData ? 0 : dataSize >= maxData ? 100 : (int)(100 * (dataSize - minData) / (maxData - minData)) + 1;
    }

    private int computeCountScore(List<WebUsageMonitors.UidUsage> apps) {
        int minCount;
        int maxCount;

        if (isBoostable()) {
            minCount = 2;
            maxCount = 8;
        } else if (getNetwork().includesWifi()) {
            minCount = 4;
            maxCount = 20;
        } else {
            minCount = 3;
            maxCount = 12;
        }

        int appCount = apps.size();
        // Boostable example, range 2..8: 2 apps gives 100 / 7 = 14, 5 apps gives 400 / 7 = 57, 8
        // or more gives 100.
        return appCount < minCount ? 0 : appCount >= maxCount ? 100 : (appCount - minCount + 1) * 100 / (maxCount - minCount + 1);
    }


    private List<WebUsageMonitors.UidUsage> filterSignificantApps(List<WebUsageMonitors.UidUsage> apps) {
        long minData;
        long minTraffic;
        if (isBoostable()) {
            minData = 10 * 1024L;
            minTraffic = 10 * 1024L;
        } else {
            minData = 50 * 1024L;
            minTraffic = 25 * 1024L;
        }

        List<WebUsageMonitors.UidUsage> small = new ArrayList<>(apps.size());

        for (WebUsageMonitors.UidUsage counter : apps) {
            // An app is dropped only when both its used and saved bytes fall below the thresholds;
            // either one above keeps it.
            if (counter.getUsedBytes() < minData && counter.getSavedBytes() < minTraffic)
                continue;
            small.add(counter);
        }

        return small;
    }

    private void onAppsChanged() {
        if (usageQuery != null)
            currentApps = usageQuery.snapshot(false);
        else
            currentApps.clear();

        // Listeners are posted on every snapshot, including the clear done when the query stops.
        listListeners.postAll();

        updateLevel();
    }

    private void startUsageQuery() {
        stopUsageQuery();
        // The span begins at the boost time and its length Long.MAX_VALUE - startTime makes its
        // end exactly Long.MAX_VALUE without overflow.
        long startTime = TimeSpan.now() - getBoostedElapsed();
        usageQuery = StatsManager.getInstance(BoostApplication.getContext()).createAppTrafficMonitor(
                new TimeSpan(startTime, Long.MAX_VALUE - startTime),
                WebUsageMonitors.TrafficFilter.ofConnectionTypes(getNetwork().getCarriers()),
                usageListener);
        usageQuery.schedule(new TimeManager.TimeManagerListener() {
            @Override
            public void onTimeChanged() {
                // After stopUsageQuery has cleared usageQuery, a late time-change callback does
                // not reopen the query.
                if (usageQuery != null)
                    startUsageQuery();
            }
        });
        usageQuery.setActive(true);
        // Takes the initial snapshot at once instead of waiting for the first monitor update.
        onAppsChanged();
    }

    private void stopUsageQuery() {
        if (usageQuery != null) {
            usageQuery.close();
            usageQuery = null;
            onAppsChanged();
        }
    }

    private void scheduleCheck(long delay) {
        // Timer.schedule throws IllegalArgumentException for a negative delay, so it is raised to
        // 0.
        if (delay < 0)
            delay = 0;

        cancelCheck();

        // Without a Timer, before start or after stop, no check is scheduled.
        if (timer != null) {
            checkTask = new CheckTask();
            timer.schedule(checkTask, delay);
        }
    }

    private void cancelCheck() {
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }
    }

    private void loadPreviousApps() {
        previousApps.clear();
        // Stored as a flat comma list, four integers per app in the order savePreviousApps writes
        // them: uid, rx, tx and other bytes.
        List<String> s = StringUtils.split(prevAppsPref.get(), ',', false);
        // A count that is not a multiple of four, or any unparsable field, leaves the list empty
        // rather than partly loaded.
        if (!s.isEmpty() && s.size() % 4 == 0) {
            try {
                for (int i = 0; i < s.size(); i += 4)
                    previousApps.add(new WebUsageMonitors.UidUsage(Integer.parseInt(s.get(i)), Integer.parseInt(s.get(i + 1)), Integer.parseInt(s.get(i + 2)), Integer.parseInt(s.get(i + 3))));
            } catch (NumberFormatException ignored) {
                previousApps.clear();
            }
        }
    }

    private void savePreviousApps() {
        StringBuilder sb = new StringBuilder();
        for (WebUsageMonitors.UidUsage app : previousApps)
            sb.append(app.getUid()).append(",").append(app.getRxBytes()).append(",").append(app.getTxBytes()).append(",").append(app.getOtherBytes()).append(",");
        prevAppsPref.set(sb.toString());
    }

    /**
     * Runs on the Timer thread; the lock orders cancel against run, so once cancel has cleared
     * enabled no new post happens, and cancel2 withdraws a post already made.
     */
    private class CheckTask extends TimerTask {
        private final Object lock = new Object();
        private boolean enabled = true;

        @Override
        public boolean cancel() {
            synchronized (lock) {
                enabled = false;
                timerHandler.cancel2();
            }
            return super.cancel();
        }

        @Override
        public void run() {
            synchronized (lock) {
                if (enabled)
                    timerHandler.post2();
            }
        }
    }
}
