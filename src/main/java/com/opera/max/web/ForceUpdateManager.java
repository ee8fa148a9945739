/*
 * Asks the server whether the installed app version must be updated; if so, it disables VPN and
 * boost and stops checking. The constructor reads the version name and, unless it is "0.1.0",
 * subscribes to VPN state, settings and connectivity changes. Each such change while connected
 * schedules a check shortly after. Only one background request runs at a time, and its status code
 * decides what comes next: a daily recheck on 200, a forced update on 299 and a ten-minute retry
 * otherwise. The required flag is static, so callers read it without an instance.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.ApiClient;
import com.opera.max.util.Logger;

import java.net.HttpURLConnection;

public class ForceUpdateManager implements BoostSettings.SettingsListener, ConnectivityMonitor.ConnectivityListener, VpnStateManager.StateListener {

    /**
     * Static and never reset here, so once set it holds for the rest of the process.
     */
    private static boolean forceUpdateRequired = false;
    private VpnStateManager vpnStateManager;
    private ConnectivityMonitor connectivityMonitor;
    private BoostSettings settings;
    /**
     * elapsedRealtime of the last 200 response; 0 means no check has succeeded yet.
     */
    private long lastCheckTime = 0;
    private final String currentVersion;
    private Handler handler = new Handler();
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            startUpdateCheck();
        }
    };
    private UpdateCheckTask updateTask = null;

    public ForceUpdateManager(Context context) {
        String version;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.wtf("MAX-ForceUpdateManager", e);
            // Also used when the package lookup fails, so the check below then skips all listener
            // registration.
            version = "0.1.0";
        }
        currentVersion = version;

        // Returning here leaves the three sources null, so release skips them.
        if (currentVersion.equals("0.1.0")) {
            // No update checks for version "0.1.0"
            return;
        }

        vpnStateManager = VpnStateManager.getInstance(context);
        settings = BoostSettings.getInstance(context);
        connectivityMonitor = ConnectivityMonitor.getInstance(context);

        vpnStateManager.addListener(this);
        settings.addListener(this);
        connectivityMonitor.addListener(this);
    }

    /**
     * Each source field is set to null after its listener is removed, so a repeated call skips
     * them.
     */
    public void release() {
        handler.removeCallbacks(checkRunnable);

        if (updateTask != null) {
            updateTask.cancel(true);
            updateTask = null;
        }

        if (connectivityMonitor != null) {
            connectivityMonitor.removeListener(this);
            connectivityMonitor = null;
        }

        if (settings != null) {
            settings.removeListener(this);
            settings = null;
        }

        if (vpnStateManager != null) {
            vpnStateManager.removeListener(this);
            vpnStateManager = null;
        }
    }

    public static boolean isForceUpdateRequired() {
        return forceUpdateRequired;
    }

    private void startUpdateCheck() {
        // Does nothing while a request is in flight or offline, and schedules no retry in that
        // case; the next event has to trigger the check.
        if (updateTask == null && isConnected()) {
            updateTask = new UpdateCheckTask();
            updateTask.execute();
        }
    }

    /**
     * Calling release here stops all further scheduled checks and event callbacks.
     */
    private void forceUpdate() {
        forceUpdateRequired = true;
        VpnSettings.setVpnEnabled(false);
        VpnSettings.setBoostEnabled(false);

        release();
    }

    private void scheduleCheck(long delay) {
        // Non default delays can be used only at start (last check was 1 day ago or more)
        if (lastCheckTime <= 0 ||
                delay == DateUtils.DAY_IN_MILLIS ||
                SystemClock.elapsedRealtime() - lastCheckTime >= DateUtils.DAY_IN_MILLIS) {
            // Replaces any pending check. Example: within a day of a 200 response, a 100 ms event
            // request or a ten-minute retry is dropped, while the daily reschedule always goes
            // through.
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, delay);
        }
    }

    private boolean isConnected() {
        NetworkInfo ni = connectivityMonitor.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    /*
        VpnStateManager.StateListener
     */
    @Override
    public void onVpnStateChanged() {
        // All three callbacks schedule a check 100 ms later when connected. A burst of events
        // leaves only one pending check, since scheduleCheck removes the previous one.
        if (isConnected())
            scheduleCheck(100);
    }

    /*
        ConnectivityMonitor.ConnectivityListener
     */
    @Override
    public void onConnectivityChanged(NetworkInfo networkInfo) {
        if (isConnected())
            scheduleCheck(100);
    }

    /*
        BoostSettings.SettingsListener
     */
    @Override
    public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean enabled) {
        if (isConnected())
            scheduleCheck(100);
    }

    @Override
    public void onIntChanged(BoostSettings.IntSetting setting, int value) {
        // no-op
    }

    @Override
    public void onStringChanged(String name) {
        // no-op
    }

    private class UpdateCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            // Stays 1 if the request throws, which falls to the default case and retries in ten
            // minutes.
            int code = 1;
            try {
                code = ApiClient.newRequest("/clientupdate/" + currentVersion)
                        .execute().getResponse().getStatusCode();
            } catch (Exception e) {
                // Ignore
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer code) {
            handleUpdateCode(code);
        }

        protected void handleUpdateCode(Integer code) {
            // Cleared first so a later startUpdateCheck can launch a new task.
            updateTask = null;
            switch (code) {
                case HttpURLConnection.HTTP_OK:
                    lastCheckTime = SystemClock.elapsedRealtime();
                    scheduleCheck(DateUtils.DAY_IN_MILLIS);
                    break;
                case 299:
                    // Update required
                    forceUpdate();
                    break;
                default:
                    scheduleCheck(10 * DateUtils.MINUTE_IN_MILLIS);
                    break;
            }
        }

    }
}
