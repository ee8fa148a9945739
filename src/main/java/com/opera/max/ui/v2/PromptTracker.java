package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.max.BoostApplication;

/**
 * Counts how often each card, dialog and screen was shown and remembers when it was shown last.
 * The records are kept in their own preferences file, so they survive restarts.
 */
public class PromptTracker {
    public enum PromptType {
        MAIN_SCREEN,
        SETTINGS_SCREEN,
        RATE_US_DIALOG,
        AD_CARD,
        BG_DATA_ALERT_OPT_IN_CARD,
        BOOSTED_APPS_CARD,
        BOOST_RESULT_CARD,
        ENABLE_LOCKSCREEN_CARD,
        FEELING_LUCKY_CARD,
        HURRAY_CARD,
        INCREASE_SAVINGS_CARD,
        LAUNCHER_CARD,
        NOTIFICATION_OPT_IN_CARD,
        PROTECT_WIFI_CARD,
        RATE_US_CARD,
        RECOMMENDED_APPS_CARD,
        SEE_TIMELINE_BIG_CARD,
        SEE_TIMELINE_CARD,
        SHARE_CARD,
        TOP_SAVERS_CARD,
        USAGE_ACCESS_CARD
    }

    private static final String PREFS_NAME = "com.opera.max.prompts";
    private static final String COUNT_SUFFIX = ".count";
    private static final String TIME_SUFFIX = ".time";

    private static PromptTracker instance;

    private final SharedPreferences prefs;

    public static synchronized PromptTracker getInstance() {
        if (instance == null) {
            instance = new PromptTracker(BoostApplication.getAppContext());
        }
        return instance;
    }

    private PromptTracker(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Records one more showing of the prompt, at the current time.
     */
    public synchronized void markShown(PromptType type) {
        prefs.edit()
                .putInt(type.name() + COUNT_SUFFIX, getShowCount(type) + 1)
                .putLong(type.name() + TIME_SUFFIX, System.currentTimeMillis())
                .apply();
    }

    public synchronized int getShowCount(PromptType type) {
        return prefs.getInt(type.name() + COUNT_SUFFIX, 0);
    }

    /**
     * Time of the last showing in milliseconds, 0 when the prompt was never shown.
     */
    public synchronized long getLastShownTime(PromptType type) {
        return prefs.getLong(type.name() + TIME_SUFFIX, 0L);
    }

    public synchronized boolean wasShown(PromptType type) {
        return getShowCount(type) > 0;
    }
}
