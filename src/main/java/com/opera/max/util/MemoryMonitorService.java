/*
 * Samples Dalvik and native heap figures about once a second and appends one line per sample to
 * boost_memory_monitor.txt in the app's external files directory. startMonitoring deletes any old
 * log, starts the service and records a flag in shared preferences. Each onStartCommand then
 * writes a sample and sets a one-shot alarm that restarts the service a second later, so sampling
 * continues as a self-rescheduling chain. stopMonitoring stops the service, cancels the pending
 * alarm and clears the flag.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.IBinder;

import com.opera.max.ui.v2.BoostSettings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public class MemoryMonitorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception; the service is driven only by startService calls
        // and alarms.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The next sample is scheduled even when writing fails, so the chain keeps running while
        // storage is unavailable.
        appendToLog(memoryReport());
        scheduleNextSample(this);
        return super.onStartCommand(intent, flags, startId);
    }

    private PrintWriter openLogWriter(File monitorDir) {
        PrintWriter writer = null;
        if (monitorDir != null) {
            try {
                // Opening the writer creates the file, so check for it first.
                boolean isNewFile = !monitorDir.exists();
                // Opens in append mode, so each call adds one line. The caller closes the writer
                // after each sample.
                writer = new PrintWriter(new BufferedWriter(new FileWriter(monitorDir, true)));
                if (isNewFile) {
                    writer.write("Time DalvikHeapSize(kb) DalvikHeapAlloc(kb) DalvikHeapFree(kb) NativeHeapSize(kb) NativeAllocatedHeap(kb) NativeFreeHeap(kb) ProccesAvailableMemory(kb)\n");
                }
            } catch (IOException e) {
                // An IOException yields null, and appendToLog then skips this sample.
                writer = null;
            }
        }

        return writer;
    }

    private void appendToLog(String memoryReport) {
        Context context = getApplicationContext();
        // getExternalFilesDir returns null when external storage is unavailable, and the sample is
        // then dropped.
        File monitorDir = context.getExternalFilesDir(null);

        if (monitorDir != null) {
            PrintWriter writer = openLogWriter(new File(monitorDir, "boost_memory_monitor.txt"));
            if (writer != null) {
                writer.write(memoryReport);
                writer.flush();
                writer.close();
            }
        }
    }

    private String memoryReport() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        // This is the room the Java heap can still grow into: the maximum heap size minus what is
        // reserved now, not counting free space inside the current heap.
        long availableMemory = Runtime.getRuntime().maxMemory()
                - Runtime.getRuntime().totalMemory();
        long dalvikSize = Runtime.getRuntime().totalMemory();
        long dalvikFree = Runtime.getRuntime().freeMemory();
        long nativeSize = Debug.getNativeHeapAllocatedSize();
        long nativeFree = Debug.getNativeHeapFreeSize();
        long nativeAllocated = Debug.getNativeHeapSize();

        // The arguments follow the header's column order: the native heap-size column takes
        // nativeAllocated (from getNativeHeapSize), and the allocated column takes nativeSize.
        // Locale.US keeps the digits ASCII whatever the device locale.
        return String.format(Locale.US, "%d %d %d %d %d %d %d %d\n",
                System.currentTimeMillis(), dalvikSize / 1024, (dalvikSize - dalvikFree) / 1024,
                dalvikFree / 1024, nativeAllocated / 1024, nativeSize / 1024,
                nativeFree / 1024, availableMemory / 1024);
    }

    private static void scheduleNextSample(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        // Request code 0 with the same component Intent lets stopMonitoring build a matching
        // PendingIntent to cancel.
        PendingIntent sampleAlarm = PendingIntent.getService(context, 0,
                new Intent(context, MemoryMonitorService.class), PendingIntent.FLAG_IMMUTABLE);
        long nextTimeMs = System.currentTimeMillis() + 1000;
        if (BoostSettings.isApi19) {
            // From API 19, set() may be deferred or batched, so setExact keeps the one-second
            // spacing there.
            am.setExact(AlarmManager.RTC_WAKEUP, nextTimeMs, sampleAlarm);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, nextTimeMs, sampleAlarm);
        }
    }

    public static boolean startMonitoring(Context context) {
        boolean result  = false;
        File dir = context.getExternalFilesDir(null);
        // If an old log cannot be deleted, monitoring does not start and false is returned.
        if (dir != null && deleteLogFile(dir)) {
            context.startService(new Intent(context, MemoryMonitorService.class));
            setAlarmFlag(context, true);
            result = true;
        }
        return result;
    }

    public static void stopMonitoring(Context context) {
        Intent intent = new Intent(context, MemoryMonitorService.class);
        PendingIntent sender = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        context.stopService(intent);
        // Cancelling the alarm as well as stopping the service ends the chain; otherwise a pending
        // alarm would start the service again.
        am.cancel(sender);
        setAlarmFlag(context, false);
    }

    public static boolean isAlarmSet(Context context) {
        // The flag lives in a preferences file named after this class. It reflects only start and
        // stop calls, not whether an alarm is actually pending.
        SharedPreferences sp = context.getSharedPreferences(MemoryMonitorService.class.getSimpleName(), MODE_PRIVATE);
        return sp.getBoolean("alarm_set_flag", false);
    }

    private static void setAlarmFlag(Context context, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(MemoryMonitorService.class.getSimpleName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("alarm_set_flag", value);
        // commit writes synchronously, so isAlarmSet sees the new value as soon as this returns.
        editor.commit();
    }

    /**
     * Returns true when there is no file to delete.
     */
    private static boolean deleteLogFile(File monitorDir) {
        boolean result = true;
        File file = new File(monitorDir, "boost_memory_monitor.txt");
        if (file.exists()) {
            result = file.delete();
        }
        return result;
    }
}
