/*
 * Tracks the billing day and plan size stored in preferences, and keeps three time boundaries
 * current: the next day start, the end of the month and the next billing reset. A handler task
 * fires just after each day start. checkPeriods sees which boundaries have passed, posts a type 2
 * PlanEvent carrying them as bits (0x01 day, 0x02 reset, 0x04 month) and recomputes those. A time
 * change reported by TimeManager cancels the pending task and recomputes all three. The single
 * instance holds the application context.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.opera.max.util.TimeSpan;

import java.util.Calendar;
import java.util.Observable;

public class DataPlanCycle {
    /**
     * new Handler() binds to the looper of the thread that first calls getInstance.
     */
    private Handler handler;
    private Runnable refreshTask;
    private Context context;
    private SharedPreferences prefs;
    private ChangeNotifier observable = new ChangeNotifier();
    /**
     * 0 means no billing day is set; effectiveBillingDay treats it as 1.
     */
    private byte billingDay = 0;
    private long dataPlanSize = 0;

    private long nextDayStart;
    private long monthEnd;
    private long nextReset;

    private static DataPlanCycle instance;

    public synchronized static DataPlanCycle getInstance(Context context) {
      if (instance == null)
        instance = new DataPlanCycle(context);
      return instance;
    }

    private DataPlanCycle(Context context) {
      handler = new Handler();
      this.context = context.getApplicationContext();
      prefs = this.context.getSharedPreferences("com.opera.boost.dataplan", Context.MODE_PRIVATE);

      // Loaded with notify false, so startup neither rewrites preferences nor posts events.
      setBillingDay(prefs.getInt("billing_day", 0), false);
      setDataPlanSize(prefs.getLong("data_plan_size", 0), false);

      refreshTask = new Runnable() {
        @Override
        public void run() {
          checkPeriods();
        }
      };

      updateBoundaries(0x07);

      TimeManager.getInstance().addListener(new TimeManager.Listener() {
        @Override
        public void onTimeChanged(int type) {
          DataPlanCycle.this.onTimeChanged();
        }
      });
    }

    private boolean setBillingDay(int billingDay, boolean notify) {
      assert (billingDay >= 0 && billingDay <= 31);
      if (billingDay >= 0 && billingDay <= 31) {
        if (billingDay != this.billingDay) {
          if (notify) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("billing_day", billingDay);
            editor.apply();
          }

          this.billingDay = (byte) billingDay;

          if (notify) {
            // Get new boundaries
            nextReset = getNextResetTime();
            observable.notifyChanged(new PlanEvents.PlanEvent(0, 0));
          }
        }
        return true;
      }
      return false;
    }

    private boolean setDataPlanSize(long size, boolean notify) {
      assert (size >= 0);
      if (size >= 0) {
        if (size != dataPlanSize) {
          if (notify) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("data_plan_size", size);
            editor.apply();
          }
          dataPlanSize = size;
          if (notify)
            observable.notifyChanged(new PlanEvents.PlanEvent(1, 0));
        }
        return true;
      }
      return false;
    }

    private synchronized void checkPeriods() {
      long now = TimeSpan.now();
      // Each passed boundary adds its bit, and updateBoundaries recomputes only those; when none
      // has passed, it just reschedules the task.
      int changed = 0;

      if (now >= nextDayStart)
        changed |= 0x01;

      if (now >= nextReset)
        changed |= 0x02;

      if (now >= monthEnd)
        changed |= 0x04;

      if (changed != 0)
        observable.notifyChanged(new PlanEvents.PlanEvent(2, changed));

      updateBoundaries(changed);
    }

    private void updateBoundaries(int period) {
      long now = TimeSpan.now();
      Calendar cal = TimeSpan.todayStart();
      if ((period & 0x01) != 0) {
        // Today's start plus 86400000 ms, one day, gives tomorrow's start.
        nextDayStart = cal.getTimeInMillis() + 86400000L;
      }

      if ((period & 0x04) != 0) {
        // Counts the days left including today: on the 30th of a 31-day month this is 2, so
        // monthEnd is the start of the 1st of next month.
        int lastDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH) - cal.get(Calendar.DAY_OF_MONTH) + 1;
        monthEnd = cal.getTimeInMillis() + lastDayOfMonth * 86400000L;
      }

      if ((period & 0x02) != 0) {
        nextReset = computeNextReset(cal);
      }

      // The delay is at least 1 ms, so the task fires just after the next day start, even when
      // that moment has already passed.
      long delta = Math.max(0, nextDayStart - now) + 1;
      handler.postDelayed(refreshTask, delta);
    }

    private synchronized void onTimeChanged() {
      // Removing the pending task first keeps a single refresh chain running.
      handler.removeCallbacks(refreshTask);
      updateBoundaries(0x07);
    }

    private byte effectiveBillingDay() { return billingDay == 0 ? 1 : billingDay; }

    public synchronized long getCurrentCycleStart() {
      Calendar cal = TimeSpan.todayStart();
      // Example: billing day 15 on the 10th gives the 15th of the previous month; billing day 31
      // in a 30-day month clamps to the 30th.
      if (cal.get(Calendar.DAY_OF_MONTH) < effectiveBillingDay())
        cal.add(Calendar.MONTH, -1);
      int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(effectiveBillingDay(), monthDays));
      return cal.getTimeInMillis();
    }

    public synchronized long getNextResetTime() {
      return computeNextReset(TimeSpan.todayStart());
    }

    public long computeNextReset(Calendar cal) {
      // Moves the given calendar itself. Example: billing day 3 on March 5 moves to April and
      // gives April 3; billing day 31 on February 10 stays in February and clamps to its last day.
      if (cal.get(Calendar.DAY_OF_MONTH) >= effectiveBillingDay())
        cal.add(Calendar.MONTH, 1);
      int monthDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
      cal.set(Calendar.DAY_OF_MONTH, Math.min(effectiveBillingDay(), monthDays));
      return cal.getTimeInMillis();
    }

    public static class PlanEvents {

        protected static class PlanEvent {
          public int type;
          public int value;

          public PlanEvent(int type, int value) {
            this.type = type;
            this.value = value;
          }
        }

      }

    /**
     * Observable only notifies observers when marked changed, so setChanged runs before each
     * notify.
     */
    private static class ChangeNotifier extends Observable {
      public void notifyChanged(Object data) {
        setChanged();
        notifyObservers(data);
      }
    }
}
