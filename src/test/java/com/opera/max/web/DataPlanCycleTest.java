/*
 * Checks how DataPlanCycle derives billing-cycle boundaries from the billing day held in its
 * shared preferences. A helper writes the day, drops the singleton and fetches a new instance, so
 * each cycle is built from that day. computeNextReset is tested against fixed calendar dates, and
 * getCurrentCycleStart and getNextResetTime against today's start.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.Singletons;
import com.opera.max.util.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static com.opera.max.web.WebUsageTestSupport.context;
import static org.junit.Assert.assertEquals;

/** J13: the data plan's billing cycle boundaries behind the savings notification. */
@RunWith(RobolectricTestRunner.class)
public class DataPlanCycleTest {
    /**
     * commit() writes synchronously, so the value is in place when the new instance reads it;
     * without the reset, getInstance would return a cycle built from the previous day.
     */
    private static DataPlanCycle cycleWithBillingDay(int day) throws Exception {
        context().getSharedPreferences("com.opera.boost.dataplan", Context.MODE_PRIVATE).edit().putInt("billing_day", day).commit();
        Singletons.reset(DataPlanCycle.class);
        return DataPlanCycle.getInstance(context());
    }

    /**
     * clear() zeroes every field, including time of day, so the result is midnight of the date and
     * getTimeInMillis comparisons are exact; month is the zero-based Calendar constant.
     */
    private static Calendar day(int year, int month, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, dayOfMonth);
        return cal;
    }

    @Test
    public void nextResetFollowsBillingDayAcrossMonthEnds() throws Exception {
        DataPlanCycle cycle = cycleWithBillingDay(15);
        // Billing day 15: from 20 March the 15th has passed, so the next reset is 15 April; from
        // 10 March it is still ahead, giving 15 March.
        assertEquals(day(2025, Calendar.APRIL, 15).getTimeInMillis(), cycle.computeNextReset(day(2025, Calendar.MARCH, 20)));
        assertEquals(day(2025, Calendar.MARCH, 15).getTimeInMillis(), cycle.computeNextReset(day(2025, Calendar.MARCH, 10)));
        // On the billing day itself the reset moves to the next month, here crossing the year to
        // 15 January; a date equal to the billing day counts as passed.
        assertEquals(day(2026, Calendar.JANUARY, 15).getTimeInMillis(), cycle.computeNextReset(day(2025, Calendar.DECEMBER, 15)));

        cycle = cycleWithBillingDay(31);
        // Short months clamp the day: February's reset is its last day.
        assertEquals(day(2025, Calendar.FEBRUARY, 28).getTimeInMillis(), cycle.computeNextReset(day(2025, Calendar.FEBRUARY, 10)));
        // 2024 is a leap year: from 31 January with billing day 31, the next reset is 29 February,
        // not 31 January itself and not March.
        assertEquals(day(2024, Calendar.FEBRUARY, 29).getTimeInMillis(), cycle.computeNextReset(day(2024, Calendar.JANUARY, 31)));
    }

    @Test
    public void currentCycleStartsOnBillingDayOfThisOrLastMonth() throws Exception {
        Calendar today = TimeSpan.todayStart();
        // The billing day is set to today's day of month, so the current cycle must start at
        // today's midnight.
        DataPlanCycle cycle = cycleWithBillingDay(today.get(Calendar.DAY_OF_MONTH));
        assertEquals(today.getTimeInMillis(), cycle.getCurrentCycleStart());

        // Billing day 0 counts as the 1st of the month.
        cycle = cycleWithBillingDay(0);
        Calendar first = TimeSpan.todayStart();
        first.set(Calendar.DAY_OF_MONTH, 1);
        assertEquals(first.getTimeInMillis(), cycle.getCurrentCycleStart());
        Calendar next = (Calendar) first.clone();
        next.add(Calendar.MONTH, 1);
        // The next reset is the 1st of the following month, one month after the cycle start.
        assertEquals(next.getTimeInMillis(), cycle.getNextResetTime());
    }
}
