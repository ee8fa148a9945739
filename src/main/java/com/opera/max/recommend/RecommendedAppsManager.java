/*
 * Keeps an in-memory list of recommended apps fetched from the server and hands them out
 * least-shown first. start() registers a receiver for its own alarm broadcast and calls refresh().
 * When connected, refresh() starts one background fetch; otherwise it waits for connectivity
 * changes. The fetch posts installed package names and parses a JSON array reply. Success replaces
 * the list and schedules the next refresh in a day, while failure schedules a retry in 15 minutes.
 * Alarms, connectivity events and the receiver all lead back to refresh(), which does nothing
 * after stop().
 */
package com.opera.max.recommend;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.JsonReader;

import com.opera.max.util.ApiClient;
import com.opera.max.util.IoUtils;
import com.opera.max.util.Logger;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ConnectivityMonitor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RecommendedAppsManager {
    final private List<RecommendedApp> apps = new ArrayList<>();
    final private Context context;
    final private AlarmManager alarmManager;
    final private ConnectivityMonitor connectivityMonitor;
    /**
     * Every alarm uses this one PendingIntent, so cancelling it removes whichever refresh or retry
     * is pending. Its broadcast is caught by networkReceiver.
     */
    final private PendingIntent retryIntent;
    private RecommendFetchTask fetchTask;
    private static RecommendedAppsManager instance;
    private boolean started;
    private boolean listening;

    final private ConnectivityMonitor.ConnectivityListener mConnectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo current) {
            refresh();
        }
    };

    /**
     * Receives the alarm broadcast set by scheduleAlarm and treats it like a connectivity change.
     */
    final private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private RecommendedAppsManager(Context context) {
        this.context = context.getApplicationContext();
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        connectivityMonitor = ConnectivityMonitor.getInstance(this.context);
        retryIntent = PendingIntent.getBroadcast(this.context, 0,
                new Intent("com.opera.max.app.recommend").setPackage(this.context.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        // Removes any alarm already set with a matching intent, so none is pending before start().
        alarmManager.cancel(retryIntent);
    }

    public static synchronized RecommendedAppsManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecommendedAppsManager(context);
        }
        return instance;
    }

    public boolean hasApps() {
        return apps.size() > 0;
    }

    /**
     * Returns at most number apps, fewer if the list is shorter, and increments each returned
     * app's shownCount so later calls favour the others. For example, with five apps at count 0
     * and number 2, the first two are returned and move to 1; the next call sorts the three zeros
     * ahead. Sorting is skipped when every app is returned anyway.
     */
    public List<RecommendedApp> takeApps(int number) {
        List<RecommendedApp> recommendation = new ArrayList<>(number);
        if (number < apps.size()) {
            Collections.sort(apps);
        }

        int i = 0;
        while (i < number && i < apps.size()) {
            RecommendedApp app = apps.get(i);
            recommendation.add(app);
            app.shownCount++;
            i++;
        }

        return recommendation;
    }

    public void start() {
        if (!started) {
            started = true;
            // Not exported, so the receiver gets broadcasts from this app only, such as the alarm.
            context.registerReceiver(networkReceiver, new IntentFilter("com.opera.max.app.recommend"), Context.RECEIVER_NOT_EXPORTED);
            refresh();
        }
    }

    public void stop() {
        if (started) {
            started = false;
            // Undoes everything start() and refresh() set up: the connectivity listener, the
            // running fetch, the pending alarm and the receiver.
            setListening(false);
            if (fetchTask != null) {
                // A cancelled AsyncTask does not run onPostExecute, and fetchTask is cleared, so a
                // late result neither replaces the list nor schedules an alarm.
                fetchTask.cancel(true);
                fetchTask = null;
            }
            alarmManager.cancel(retryIntent);
            context.unregisterReceiver(networkReceiver);
        }
    }

    private void refresh() {
        if (started) {
            // Any pending alarm is dropped first, because the fetch outcome sets a new one.
            alarmManager.cancel(retryIntent);
            if (connectivityMonitor.isConnected()) {
                setListening(false);
                // At most one fetch runs at a time; a refresh during a fetch only cancels the
                // alarm.
                if (fetchTask == null) {
                    fetchTask = new RecommendFetchTask();
                    fetchTask.execute(new Void[0]);
                }
            } else {
                setListening(true);
            }
        }
    }

    /**
     * Runs on the main thread from onPostExecute. The null check ties alarm scheduling to the
     * fetch in flight.
     */
    private void replaceApps(List<RecommendedApp> newApps) {
        apps.clear();
        apps.addAll(newApps);
        if (fetchTask != null) {
            // refresh again in a day
            scheduleAlarm(86400000L);
            fetchTask = null;
        }
    }

    private void scheduleRetry() {
        if (fetchTask != null) {
            // retry in 15 minutes
            scheduleAlarm(900000L);
            fetchTask = null;
        }
    }

    private void scheduleAlarm(long timeout) {
        alarmManager.cancel(retryIntent);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so delivery may be late
        // while it sleeps.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                (SystemClock.elapsedRealtime() + timeout), retryIntent);
    }

    /**
     * The flag keeps add and remove paired, so repeated calls register the listener at most once.
     */
    private void setListening(boolean active) {
        if (active && !listening) {
            listening = true;
            connectivityMonitor.addListener(mConnectivityListener);
        } else if (!active && listening) {
            listening = false;
            connectivityMonitor.removeListener(mConnectivityListener);
        }
    }

    private final class RecommendFetchTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread by parseApps and handed to replaceApps in onPostExecute.
         */
        private final List<RecommendedApp> results = new ArrayList<>();

        @Override
        protected Boolean doInBackground(Void... args) {
            return fetchRecommendations(args);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            deliverResult(result);
        }

        /**
         * Builds {"installed_apps": [...]} from the package names returned by getApps(1).
         */
        private String buildInstalledAppsJson() throws JSONException {
            JSONArray installedApps = new JSONArray();
            for (ApplicationManager.AppInfo app : ApplicationManager.getInstance(context).getApps(1)) {
                installedApps.put(app.getPackageName());
            }

            JSONObject jobj = new JSONObject();
            jobj.put("installed_apps", installedApps);
            return jobj.toString();
        }

        /**
         * Any exception from network I/O, JSON building or a bad entry is logged and returns
         * false, which leads to a retry.
         */
        protected Boolean fetchRecommendations(Void... args) {
            try {
                ApiClient.HttpRequest request = ApiClient.createRequest("/app_recommend");
                OutputStreamWriter out = new OutputStreamWriter(request.openOutputStream(ApiClient.HttpMethod.POST));
                out.write(buildInstalledAppsJson());
                // The request body is written and the writer closed before getResponse reads the
                // reply.
                IoUtils.closeQuietly(out);

                parseApps(request.getResponse());
            } catch (Exception e) {
                Logger.error("RecommendedAppsManager", e);
                return false;
            }

            return true;
        }

        /**
         * Status and content type are checked first, then the whole body is read into a string.
         * One invalid entry throws and aborts the array, and the fetch returns false, so the
         * partial results are never delivered.
         */
        private void parseApps(ApiClient.ServerResponse response) throws IOException {
            response.checkStatus();
            response.checkContentType(new String[] {
                    "application/json"
            });

            JsonReader reader = new JsonReader(new StringReader(IoUtils.readString(response)));
            try {
                reader.beginArray();
                while (reader.hasNext()) {
                    results.add(new RecommendedApp(reader));
                }
                reader.endArray();
            } finally {
                IoUtils.closeQuietly(reader);
            }
        }

        /**
         * true replaces the list with this task's results; false keeps the old list and schedules
         * a retry.
         */
        protected void deliverResult(Boolean result) {
            if (result) {
                replaceApps(results);
            } else {
                scheduleRetry();
            }
        }
    }
}
