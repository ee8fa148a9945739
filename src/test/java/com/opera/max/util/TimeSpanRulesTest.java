/*
 * Pins down TimeSpan's calendar arithmetic against times built with Calendar in the default zone,
 * along with span containment, the open-ended span and the intent round trip. One test swaps the
 * default zone, and the @After hook puts the previous zone back so the others run in the zone they
 * started with.
 */
package com.opera.max.util;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The day and month arithmetic the timelines, usage screens and pass ranges rest on. */
@RunWith(RobolectricTestRunner.class)
public class TimeSpanRulesTest {
    /**
     * This is read when the instance is built, before the test body runs. JUnit builds a new
     * instance per test, so it holds the zone in force before that test.
     */
    private final TimeZone savedZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(savedZone);
    }

    private static long local(int year, int month, int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds, so each value lands exactly on the given
        // minute.
        cal.clear();
        cal.set(year, month, day, hour, minute);
        return cal.getTimeInMillis();
    }

    @Test
    public void daysFollowLocalMidnightAcrossDaylightSaving() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Oslo"));
        // 2026-03-29 has 23 hours in Oslo.
        long dayStart = local(2026, Calendar.MARCH, 29, 0, 0);
        long next = TimeSpan.addDays(dayStart, 1);
        assertEquals(local(2026, Calendar.MARCH, 30, 0, 0), next);
        // The day after a spring-forward day starts 23 hours later, so addDays steps by calendar
        // day rather than by 24 hours.
        assertEquals(23 * 3600 * 1000L, next - dayStart);
        assertEquals(dayStart, TimeSpan.roundDown(local(2026, Calendar.MARCH, 29, 13, 5)));
        assertEquals(next, TimeSpan.roundUp(local(2026, Calendar.MARCH, 29, 13, 5)));
        // A time already on a day start rounds up to itself, not to the next day.
        assertEquals(dayStart, TimeSpan.roundUp(dayStart));
        // 23:00 to 01:00 the next morning is two hours apart but counts as one day, since a
        // midnight lies between them.
        assertEquals(1, TimeSpan.daysBetween(local(2026, Calendar.MARCH, 29, 23, 0), local(2026, Calendar.MARCH, 30, 1, 0)));
    }

    @Test
    public void monthsAndYearsStartOnTheirFirstDay() {
        long jan31 = local(2026, Calendar.JANUARY, 31, 10, 0);
        assertEquals(local(2026, Calendar.JANUARY, 1, 0, 0), TimeSpan.getMonthStart(jan31));
        // The month is added to the month start, January 1, giving February 1.
        assertEquals(local(2026, Calendar.FEBRUARY, 1, 0, 0), TimeSpan.addMonths(TimeSpan.getMonthStart(jan31), 1));
        assertEquals(local(2026, Calendar.JANUARY, 1, 0, 0), TimeSpan.startOfYear(local(2026, Calendar.JULY, 4, 8, 0)));
        TimeSpan month = TimeSpan.thisMonth();
        assertTrue(month.isOngoing());
        assertEquals(TimeSpan.getCurrentMonthStart(), month.getStart());
        assertEquals(TimeSpan.addMonths(month.getStart(), 1), month.getEnd());
    }

    @Test
    public void spanEndIsExclusiveAndOpenSpansDoNotOverflow() {
        // With start 1000 and duration 500, contained times run from 1000 to 1499, and the end
        // 1500 is excluded.
        TimeSpan span = new TimeSpan(1000, 500);
        assertTrue(span.contains(1000));
        assertTrue(span.contains(1499));
        assertFalse(span.contains(1500));
        TimeSpan open = new TimeSpan(5000, Long.MAX_VALUE - 5000);
        // 5000 plus Long.MAX_VALUE - 5000 lands exactly on Long.MAX_VALUE.
        assertEquals(Long.MAX_VALUE, open.getEnd());
        assertTrue(TimeSpan.allTime().contains(TimeSpan.now()));
        assertTrue(TimeSpan.isToday(TimeSpan.now()));
        assertTrue(TimeSpan.isYesterday(TimeSpan.addDays(TimeSpan.getTodayStart(), -1)));
        assertTrue(TimeSpan.isExpired(TimeSpan.addDays(TimeSpan.now(), -1)));
        assertFalse(TimeSpan.isExpired(TimeSpan.now()));
    }

    @Test
    public void intentCarriesSpanOnlyWithBothExtras() {
        Intent intent = new Intent();
        new TimeSpan(1234, 5678).writeToIntent(intent);
        TimeSpan read = TimeSpan.readFromIntent(intent, null);
        assertEquals(1234, read.getStart());
        assertEquals(5678, read.getDuration());
        Intent partial = new Intent().putExtra("extra.start", 1L);
        // With only the start extra present, readFromIntent falls back to the default it was
        // given, here null.
        assertNull(TimeSpan.readFromIntent(partial, null));
    }
}
