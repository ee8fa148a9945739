/*
 * Keeps one OspReporter per process; checkPeriods() reads the stored last-sent time, starts at
 * most one ReportTask and plans the next check. The task builds and posts the JSON off the main
 * thread, then onPostExecute hands the outcome to onReportDone, which clears the task and stores
 * the time only when the server answered 200. A failed send leaves the stored time as it was, so
 * the next check finds the report due again.
 */
package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.DateUtils;

import com.opera.max.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The daily usage ping to the stats endpoint: a StatsBuilder report posted at most once a day.
 * checkPeriods() sends it when a day has passed since the last one that went through, and sets
 * the PeriodicReportService alarm for the next check.
 */
public class OspReporter {
    private static final String TAG = "OspReporter";
    private static final long PERIOD = DateUtils.DAY_IN_MILLIS;
    private static final String KEY_LAST_SENT = "last_sent";

    private static OspReporter instance;

    private final Context context;
    private final SharedPreferences prefs;
    private ReportTask task;

    public static synchronized OspReporter getInstance(Context context) {
        if (instance == null) {
            // Holds the application context, so the long-lived singleton keeps no Activity alive.
            instance = new OspReporter(context.getApplicationContext());
        }
        return instance;
    }

    private OspReporter(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("osp_reporter", Context.MODE_PRIVATE);
    }

    public long getLastSentTime() {
        return prefs.getLong(KEY_LAST_SENT, 0);
    }

    /** Sends the report when it is due (and none is on its way); plans the next check. */
    public void checkPeriods() {
        long now = System.currentTimeMillis();
        long last = getLastSentTime();
        // A missing time (0) or one in the future, as after the clock moves back, counts as due.
        // Example: last sent at 10:00 and checked at 09:00 the next day is 23 hours, so it is not
        // due and the next check lands at 10:00.
        boolean due = last <= 0 || last > now || now - last >= PERIOD;
        if (due && task == null) {
            task = new ReportTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // When due, the next check is a period from now whatever the send's outcome; otherwise it
        // falls a period after the last send.
        PeriodicReportService.scheduleReport(context, (due ? now : last) + PERIOD);
    }

    private void onReportDone(boolean sent) {
        // Clearing the task lets a later checkPeriods start a new send.
        task = null;
        if (sent) {
            prefs.edit().putLong(KEY_LAST_SENT, System.currentTimeMillis()).apply();
        }
    }

    private class ReportTask extends AsyncTask<Void, Void, Boolean> {
        private final String url = AppConfig.STATS_SERVER + "/max/osp";

        @Override
        protected Boolean doInBackground(Void... params) {
            String report = new StatsBuilder(context).buildJson(System.currentTimeMillis());
            // With no report there is nothing to send, so it counts as not sent and the stored
            // time stays.
            if (report == null) {
                return false;
            }
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(url).openConnection();
                http.setRequestMethod("POST");
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoOutput(true);
                OutputStream out = http.getOutputStream();
                try {
                    out.write(report.getBytes("UTF-8"));
                } finally {
                    IoUtils.closeQuietly(out);
                }
                int code = http.getResponseCode();
                // Any other code, other 2xx ones included, leaves the report unsent.
                if (code != HttpURLConnection.HTTP_OK) {
                    Logger.error(TAG, "Report refused, HTTP code ", code);
                }
                return code == HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                Logger.error(TAG, "Report failed: ", e.toString());
                return false;
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean sent) {
            onReportDone(sent);
        }
    }
}
