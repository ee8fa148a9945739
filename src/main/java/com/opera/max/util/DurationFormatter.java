package com.opera.max.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.opera.max.R;

import java.util.Locale;

/**
 * Formats durations as words ("2 days 3 hours", "5 min"): at most the two largest units that are
 * not zero, down to minutes, or down to seconds when asked. A formatter made for one duration also
 * tells how long its text stays right, so the screens know when to refresh it.
 */
public class DurationFormatter {
    private static final long[] UNITS = {
            DateUtils.DAY_IN_MILLIS, DateUtils.HOUR_IN_MILLIS, DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS
    };
    private static final int[] PLURALS = {
            R.plurals.v2_duration_days, R.plurals.v2_duration_hours, R.plurals.v2_duration_minutes, R.plurals.v2_duration_seconds
    };
    private static final int[] SHORT = {
            R.string.v2_duration_days_short, R.string.v2_duration_hours_short, R.string.v2_duration_minutes_short, R.string.v2_duration_seconds_short
    };

    private final long millis;

    private DurationFormatter(long millis) {
        this.millis = Math.max(0, millis);
    }

    public static DurationFormatter create(long millis) {
        return new DurationFormatter(millis);
    }

    public static DurationFormatter of(long millis) {
        return new DurationFormatter(millis);
    }

    public static DurationFormatter toTimeSpan(long millis) {
        return new DurationFormatter(millis);
    }

    public String format(Context context, boolean abbreviated) {
        return format(context, millis, abbreviated);
    }

    public String toText(Context context) {
        return format(context, millis, false, false);
    }

    /**
     * How long the text of this duration, counting down, stays the same: the part below the
     * smallest unit shown (minutes when no seconds are shown). 0 once nothing is left.
     */
    public long getDuration() {
        if (millis <= 0) {
            return 0;
        }
        int first = firstUnit(millis, false);
        long shown = UNITS[Math.min(first + 1, 2)];
        long rest = millis % shown;
        return rest == 0 ? shown : rest;
    }

    public long getMillis() {
        return getDuration();
    }

    public static String format(Context context, long millis, boolean abbreviated) {
        return format(context, millis, abbreviated, false, false);
    }

    public static String format(Context context, long millis, boolean abbreviated, boolean withSeconds) {
        return format(context, millis, abbreviated, withSeconds, false);
    }

    /**
     * @param abbreviated short unit names ("3 h 5 min")
     * @param withSeconds seconds count as a unit, otherwise a duration below a minute shows as one
     *                    minute (or zero minutes when it is zero)
     * @param single      only the largest unit
     */
    public static String format(Context context, long millis, boolean abbreviated, boolean withSeconds, boolean single) {
        Resources res = context.getResources();
        millis = Math.max(0, millis);
        int last = withSeconds ? 3 : 2;
        if (!withSeconds && millis > 0 && millis < DateUtils.MINUTE_IN_MILLIS) {
            millis = DateUtils.MINUTE_IN_MILLIS;
        }
        int first = firstUnit(millis, withSeconds);
        StringBuilder sb = new StringBuilder();
        int parts = single ? 1 : 2;
        for (int i = first; i <= last && parts > 0; i++, parts--) {
            long value = (millis / UNITS[i]) % (i == 0 ? Long.MAX_VALUE : UNITS[i - 1] / UNITS[i]);
            if (value == 0 && sb.length() > 0) {
                break;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(abbreviated ? res.getString(SHORT[i], value)
                    : res.getQuantityString(PLURALS[i], (int) Math.min(value, Integer.MAX_VALUE), value));
        }
        return sb.toString();
    }

    public static String formatDuration(Context context, long millis, boolean abbreviated, boolean withSeconds, boolean single) {
        return format(context, millis, abbreviated, withSeconds, single);
    }

    /** Seconds as "[d days ]hh:mm:ss", for reports and elapsed-time counters. */
    public static String format(Locale locale, long seconds) {
        long days = seconds / 86400;
        String time = String.format(locale, "%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
        return days > 0 ? String.format(locale, "%d days %s", days, time) : time;
    }

    public static String formatElapsed(Locale locale, long seconds) {
        return format(locale, seconds);
    }

    private static int firstUnit(long millis, boolean withSeconds) {
        int last = withSeconds ? 3 : 2;
        for (int i = 0; i < last; i++) {
            if (millis >= UNITS[i]) {
                return i;
            }
        }
        return last;
    }
}
