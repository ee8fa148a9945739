/*
 * Schedules a single alarm near a requested time. The alarm broadcasts to OnAlarmReceive, which
 * asks the OspReporter instance to check its reporting periods.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

public class PeriodicReportService {

    public static void scheduleReport(Context context, long triggerAtTime) {
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent sampleAlarmIntent = new Intent(context, OnAlarmReceive.class);
        // The request code and intent are the same on every call, with FLAG_UPDATE_CURRENT, so a
        // new schedule replaces any alarm still pending.
        PendingIntent sampleAlarm = PendingIntent.getBroadcast(context, 0, sampleAlarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long delay = (new Random()).nextLong() % (1000 * 60 * 15);  // random offset of up to 15 minutes either way
        // RTC does not wake the device, so a trigger that falls during sleep fires at the next
        // wakeup.
        am.set(AlarmManager.RTC,
                triggerAtTime + delay,
                sampleAlarm);
    }

    public static class OnAlarmReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            OspReporter ospReporter = OspReporter.getInstance(context);
            ospReporter.checkPeriods();
        }
    }
}
