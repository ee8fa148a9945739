package com.opera.max.util;

import android.content.Intent;
import android.text.format.DateUtils;

import java.util.Calendar;

/**
 * A time range given by its start and duration, in milliseconds of wall-clock time, plus the day
 * and month helpers the timelines and usage screens build their ranges with. The end is exclusive.
 */
public class TimeSpan {
    private static final String EXTRA_START = "extra.start";
    private static final String EXTRA_DURATION = "extra.duration";

    private final long start;
    private final long duration;

    public TimeSpan(long start, long duration) {
        this.start = start;
        this.duration = duration;
    }

    public static TimeSpan fromStartAndDuration(long start, long duration) {
        return new TimeSpan(start, duration);
    }

    public static TimeSpan ofDuration(long start, long duration) {
        return new TimeSpan(start, duration);
    }

    public long getStart() {
        return start;
    }

    public long getStartTime() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    /** The end, capped at Long.MAX_VALUE for the open-ended spans (start, MAX_VALUE - start). */
    public long getEnd() {
        return duration > Long.MAX_VALUE - start ? Long.MAX_VALUE : start + duration;
    }

    public long getEndTime() {
        return getEnd();
    }

    public boolean contains(long time) {
        return time >= start && time < getEnd();
    }

    public boolean isContaining(long time) {
        return contains(time);
    }

    /** True while now lies inside the span, i.e. the span still grows. */
    public boolean isOngoing() {
        return contains(now());
    }

    public boolean isCurrent() {
        return isOngoing();
    }

    public boolean isLive() {
        return isOngoing();
    }

    public boolean isUpcoming() {
        return start > now();
    }

    public void writeToIntent(Intent intent) {
        intent.putExtra(EXTRA_START, start);
        intent.putExtra(EXTRA_DURATION, duration);
    }

    /** Both extras must be present, otherwise the given default comes back. */
    public static TimeSpan readFromIntent(Intent intent, TimeSpan defaultValue) {
        if (intent != null && intent.hasExtra(EXTRA_START) && intent.hasExtra(EXTRA_DURATION)) {
            return new TimeSpan(intent.getLongExtra(EXTRA_START, 0), intent.getLongExtra(EXTRA_DURATION, 0));
        }
        return defaultValue;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static Calendar todayStart() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    public static long startOfDay(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    public static long getDayStart(long time) {
        return startOfDay(time);
    }

    public static long getTodayStart() {
        return startOfDay(now());
    }

    public static long getMonthStart(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startOfDay(time));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTimeInMillis();
    }

    public static long getCurrentMonthStart() {
        return getMonthStart(now());
    }

    public static long startOfYear(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(getMonthStart(time));
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        return cal.getTimeInMillis();
    }

    /** Calendar days, so a day across a daylight-saving change keeps its local midnight. */
    public static long addDays(long time, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTimeInMillis();
    }

    public static long shiftDays(long time, int days) {
        return addDays(time, days);
    }

    public static long addMonths(long time, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.add(Calendar.MONTH, months);
        return cal.getTimeInMillis();
    }

    /** Down to the start of the day that holds the time. */
    public static long roundDown(long time) {
        return startOfDay(time);
    }

    /** Up to the start of the next day, unless the time already is a day start. */
    public static long roundUp(long time) {
        long dayStart = startOfDay(time);
        return dayStart == time ? time : addDays(dayStart, 1);
    }

    /** Whole days from the day of the first time to the day of the second. */
    public static long daysBetween(long from, long to) {
        return Math.round((startOfDay(to) - startOfDay(from)) / (double) DateUtils.DAY_IN_MILLIS);
    }

    public static long timeDiff(long from, long to) {
        return daysBetween(from, to);
    }

    public static TimeSpan today() {
        long dayStart = getTodayStart();
        return new TimeSpan(dayStart, addDays(dayStart, 1) - dayStart);
    }

    public static TimeSpan thisMonth() {
        long monthStart = getCurrentMonthStart();
        return new TimeSpan(monthStart, addMonths(monthStart, 1) - monthStart);
    }

    /** The span the daily screens open on: today. */
    public static TimeSpan current() {
        return today();
    }

    /** The span usage lists show when none is chosen: this month. */
    public static TimeSpan getDefault() {
        return thisMonth();
    }

    /** All of time, as the open-ended span starting at 0. */
    public static TimeSpan allTime() {
        return new TimeSpan(0L, Long.MAX_VALUE);
    }

    /** The earliest start a timeline may record: the first day of the previous month. */
    public static long earliestStart() {
        return addMonths(getCurrentMonthStart(), -1);
    }

    public static boolean isToday(long time) {
        return startOfDay(time) == getTodayStart();
    }

    public static boolean isYesterday(long time) {
        return startOfDay(time) == addDays(getTodayStart(), -1);
    }

    public static boolean isInCurrentMonth(long time) {
        return getMonthStart(time) == getCurrentMonthStart();
    }

    /** A stored day stamp is expired once its day has passed (or none was stored). */
    public static boolean isExpired(long timestamp) {
        return timestamp <= 0 || startOfDay(timestamp) < getTodayStart();
    }
}
