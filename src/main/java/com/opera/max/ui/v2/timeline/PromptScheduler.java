/*
 * Decides when the timeline offers a rate-us or share prompt by checking how far the TX surplus in
 * TimelineSubscriptionManager's ByteCounts has climbed through fixed byte-size ladders.
 * getPromptToShow finds the highest ladder step reached above the step last recorded. It then
 * limits showing to a one-day display window, with a gap after each window. promptRate and
 * promptShare record the step the user acted on, so the next prompt needs a higher step. The rated
 * and shared steps and the mute flag persist in SharedPreferences, while the window start and
 * grace-period start live only in the process-wide singleton.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.opera.max.BoostApplication;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.WebUsageMonitors.ByteCounts;

public class PromptScheduler {

    /**
     * Pairs a prompt type with the ladder step, in bytes, that raised it; getPromptToShow stores
     * that threshold in timestamp, not a clock time.
     */
    public static class PromptInfo {
        public final TimelineItems.ItemType promptType;
        public final long timestamp;

        public PromptInfo(TimelineItems.ItemType promptType, long timestamp) {
            this.promptType = promptType;
            this.timestamp = timestamp;
        }

        public static boolean isSamePrompt(PromptInfo a, PromptInfo b) {
            return (a == null && b == null)
                    || (a != null && b != null
                        && a.promptType == b.promptType && a.timestamp == b.timestamp);
        }
    }

    /**
     * Rate-prompt steps in bytes, from 6 MB to 100 GB; they must stay ascending because
     * pickThreshold and nextThreshold stop at the first step that fits.
     */
    private static final long[] rateThresholds = new long[] {
            6L * 1024 * 1024,
            10L * 1024 * 1024,
            15L * 1024 * 1024,
            25L * 1024 * 1024,
            30L * 1024 * 1024,
            40L * 1024 * 1024,
            50L * 1024 * 1024,
            75L * 1024 * 1024,
            100L * 1024 * 1024,
            125L * 1024 * 1024,
            150L * 1024 * 1024,
            200L * 1024 * 1024,
            250L * 1024 * 1024,
            300L * 1024 * 1024,
            400L * 1024 * 1024,
            500L * 1024 * 1024,
            750L * 1024 * 1024,
            1024L * 1024 * 1024,
            2L * 1024 * 1024 * 1024,
            3L * 1024 * 1024 * 1024,
            4L * 1024 * 1024 * 1024,
            5L * 1024 * 1024 * 1024,
            7L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024,
            15L * 1024 * 1024 * 1024,
            25L * 1024 * 1024 * 1024,
            50L * 1024 * 1024 * 1024,
            100L * 1024 * 1024 * 1024,
    };

    /**
     * Share-prompt steps from 50 MB to 100 GB, walked the same way once a rate step has been
     * recorded.
     */
    private static final long[] shareThresholds = new long[] {
            50L * 1024 * 1024,
            100L * 1024 * 1024,
            150L * 1024 * 1024,
            200L * 1024 * 1024,
            300L * 1024 * 1024,
            400L * 1024 * 1024,
            500L * 1024 * 1024,
            750L * 1024 * 1024,
            1024L * 1024 * 1024,
            2L * 1024 * 1024 * 1024,
            3L * 1024 * 1024 * 1024,
            4L * 1024 * 1024 * 1024,
            5L * 1024 * 1024 * 1024,
            7L * 1024 * 1024 * 1024,
            10L * 1024 * 1024 * 1024,
            15L * 1024 * 1024 * 1024,
            25L * 1024 * 1024 * 1024,
            50L * 1024 * 1024 * 1024,
            100L * 1024 * 1024 * 1024,
    };

    /**
     * Returns the largest step above lastPrompt that value has reached, or 0 if none; 0 for
     * lastPrompt means nothing has been recorded yet. Example with rateThresholds and a 12 MB
     * value: if lastPrompt is 0, 6 MB and 10 MB are reached, the loop stops at 15 MB, and the
     * result is 10 MB; if lastPrompt is 10 MB, 6 and 10 are skipped, 15 MB is not reached, and the
     * result is 0.
     */
    private static long pickThreshold(long[] thresholds, long value, long lastPrompt) {
        long threshold = 0;
        for (long t : thresholds) {
            if (lastPrompt == 0 || t > lastPrompt) {
                if (value >= t) {
                    threshold = t;
                } else {
                    break;
                }
            }
        }
        return threshold;
    }

    /**
     * Returns the first step above threshold (the lowest step when threshold is 0), or 0 when
     * threshold is at or past the top; for example, 50 MB in shareThresholds gives 100 MB.
     */
    private static long nextThreshold(long[] thresholds, long threshold) {
        for (long t : thresholds) {
            if (threshold == 0 || t > threshold) {
                return t;
            }
        }
        return 0;
    }

    private static PromptScheduler instance;

    /**
     * The first call builds the instance from this context; later contexts are ignored for the
     * rest of the process.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new PromptScheduler(context);
        }
    }

    public static PromptScheduler getInstance(Context context) {
        init(context);
        return instance;
    }

    private final Context appContext;
    private final long installTime;
    private long lastPromptTime;
    private long ratedTime;
    private long sharedTime;
    private boolean muted;

    private PromptScheduler(Context context) {
        appContext = context.getApplicationContext();
        // The grace period counts from when this instance was created in the current process, so
        // it restarts with every new process.
        installTime = elapsedRealtime();

        SharedPreferences sp = appContext.getSharedPreferences(
                "com.opera.max.tsmm", Context.MODE_PRIVATE);
        ratedTime = sp.getLong("rated", 0);
        sharedTime = sp.getLong("shared", 0);
        muted = sp.getBoolean("mute", false);
    }

    public void promptRate() {
        promptRateWithFallback(false);
    }

    /**
     * Records the rate step reached as done and derives an initial share step from it;
     * threshold0Ok lets a user below 6 MB still be recorded at the lowest rate step.
     */
    public void promptRateWithFallback(boolean threshold0Ok) {
        assert ratedTime == 0 && sharedTime == 0;
        if (ratedTime != 0) {
            return;
        }
        TimelineSubscriptionManager subMan = TimelineSubscriptionManager.getInstance(appContext);
        ByteCounts mobile = subMan.getBothTimeline();

        long threshold = pickThreshold(rateThresholds, mobile.getTxSurplus(), ratedTime);
        if (threshold == 0 && threshold0Ok) {
            threshold = nextThreshold(rateThresholds, 0);
        }
        assert threshold != 0;
        if (threshold == 0) {
            return;
        }

        // Only when a prompt was shown since startup: moving the start back a day closes the
        // current window, so the next prompt waits one more full day.
        if (lastPromptTime > 0) {
            lastPromptTime = elapsedRealtime() - DateUtils.DAY_IN_MILLIS;
            assert lastPromptTime > 0;
        }
        ratedTime = threshold;

        // If the surplus is below the recorded rate step, which is possible via the fallback, or
        // no share step lies above it, shared starts at the rate step.
        long nextShare = nextThreshold(shareThresholds, ratedTime);
        if (nextShare == 0 || mobile.getTxSurplus() < ratedTime) {
            sharedTime = ratedTime;
        } else {
            // Skips ahead to the next share step when the surplus is closer to it than to the rate
            // step. Example: rated 50 MB with next share 100 MB; a surplus of 80 MB gives 30 > 20,
            // so shared is 100 MB and the first share prompt needs 150 MB; a surplus of 60 MB
            // gives 10 < 40, so shared stays 50 MB and sharing triggers at 100 MB.
            sharedTime = mobile.getTxSurplus() - ratedTime > nextShare - mobile.getTxSurplus()
                    ? nextShare : ratedTime;
        }

        SharedPreferences sp = appContext.getSharedPreferences(
                "com.opera.max.tsmm", Context.MODE_PRIVATE);
        sp.edit()
                .putLong("rated", ratedTime)
                .putLong("shared", sharedTime)
                .apply();
    }

    public boolean isRated() {
        return ratedTime != 0;
    }

    /**
     * Records the share step reached, using the same nearest-next rule as promptRate. It requires
     * a rate step to be recorded first and persists only the share value.
     */
    public void promptShare() {
        assert ratedTime != 0;
        if (ratedTime == 0) {
            return;
        }
        TimelineSubscriptionManager subMan = TimelineSubscriptionManager.getInstance(appContext);
        ByteCounts mobile = subMan.getBothTimeline();

        long threshold = pickThreshold(shareThresholds, mobile.getTxSurplus(), sharedTime);
        assert threshold != 0;
        if (threshold == 0) {
            return;
        }

        // Unlike promptRate, this always closes the window, which leaves lastPromptTime positive
        // even if no prompt had been shown.
        lastPromptTime = elapsedRealtime() - DateUtils.DAY_IN_MILLIS;
        assert lastPromptTime > 0;

        long nextShare = nextThreshold(shareThresholds, threshold);
        if (nextShare != 0) {
            sharedTime = mobile.getTxSurplus() - threshold > nextShare - mobile.getTxSurplus()
                    ? nextShare : threshold;
        } else {
            sharedTime = threshold;
        }

        SharedPreferences sp = appContext.getSharedPreferences(
                "com.opera.max.tsmm", Context.MODE_PRIVATE);
        sp.edit()
                .putLong("shared", sharedTime)
                .apply();
    }

    /**
     * Turns off share prompts for good. It is allowed only after both steps are recorded, and it
     * closes any open window first.
     */
    public void mute() {
        assert !muted && ratedTime != 0 && sharedTime != 0;
        if (muted || ratedTime == 0 || sharedTime == 0) {
            return;
        }

        clearRecentPrompt();
        muted = true;

        SharedPreferences sp = appContext.getSharedPreferences(
                "com.opera.max.tsmm", Context.MODE_PRIVATE);
        sp.edit()
                .putBoolean("mute", muted)
                .apply();
    }

    /**
     * If a display window is open, this ends it by moving its start back a day, which keeps the
     * usual one-day gap before the next prompt; outside a window it does nothing.
     */
    public void clearRecentPrompt() {
        long now = elapsedRealtime();

        boolean hadPrompted = lastPromptTime > 0
                && now >= lastPromptTime
                && now < lastPromptTime + DateUtils.DAY_IN_MILLIS;

        if (hadPrompted) {
            lastPromptTime = now - DateUtils.DAY_IN_MILLIS;
            assert lastPromptTime > 0;
        }
    }

    public PromptInfo getPromptToShow() {
        // Rate prompts come first; once a rate step is recorded only share prompts are offered,
        // and mute suppresses only those.
        TimelineItems.ItemType type = ratedTime == 0
                ? TimelineItems.ItemType.RATE_US
                : TimelineItems.ItemType.SHARE;
        assert (!muted || type.isShare());
        if (type.isShare() && muted) {
            return null;
        }

        TimelineSubscriptionManager subMan = TimelineSubscriptionManager.getInstance(appContext);
        ByteCounts mobile = subMan.getBothTimeline();

        // Checks the ladder and the last recorded step of the current prompt kind; a result of 0
        // means the surplus has not reached a new step.
        long threshold = pickThreshold(isRated() ? shareThresholds : rateThresholds, mobile.getTxSurplus(),
                isRated() ? sharedTime : ratedTime);
        if (threshold == 0) {
            // no threshold
            return null;
        }

        PromptInfo info = new PromptInfo(type, threshold);

        long now = elapsedRealtime();
        // During an open one-day window, the same prompt keeps being returned without any further
        // checks.
        boolean hadPrompted = lastPromptTime > 0
                && now >= lastPromptTime
                && now < lastPromptTime + DateUtils.DAY_IN_MILLIS;
        if (!hadPrompted) {
            // it's either during install-grace-period
            // or we're waiting for a day to be out of showing.
            boolean dayFromLastPassed = lastPromptTime > 0 && now >= lastPromptTime + DateUtils.DAY_IN_MILLIS + DateUtils.DAY_IN_MILLIS;
            boolean dayFromInstallPassed = lastPromptTime <= 0 && now >= installTime + DateUtils.DAY_IN_MILLIS;
            // Opening a new window requires two days since the last window started, which is one
            // day after it closed, or, if none has opened since startup, one day since the
            // instance was created; getSurplusPercent must also be at least 15. Example: a window
            // opened at T covers T to T+1d, and the next can open at T+2d.
            if ((dayFromLastPassed || dayFromInstallPassed) && mobile.getSurplusPercent() >= 15) {
                lastPromptTime = now;
            } else {
                // neither is passed
                return null;
            }
        }

        // Because lastPromptTime was just set, promptRate moves it back a day, so the share prompt
        // that follows the record still waits a full day.
        if (info != null && info.promptType.isRateUs()) {
            PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(BoostApplication.getAppContext());
            if (preinstallHandler.isPreinstalled() && preinstallHandler.getConfig().suppressRatePrompt) {
                // For a preinstall, record the rate threshold instead of prompting.
                promptRate();
                return null;
            }
        }

        return info;
    }

    // Prompt timing uses elapsedRealtime(), so the last prompt time is not
    // persisted and resets on each reboot.

    private long elapsedRealtime() {
        // The clock counts from boot and keeps running while the device sleeps.
        return SystemClock.elapsedRealtime();
    }
}
