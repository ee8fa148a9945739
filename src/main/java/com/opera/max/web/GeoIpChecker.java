/*
 * Runs a main-looper timer that, every thirty minutes while running, stops itself if the
 * first-connection step is done and otherwise retries that step. check starts the timer once, and
 * stop cancels it and turns off the periodic check setting.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.opera.max.ui.v2.BoostSettings;

/**
 * While the server refuses the device's region, retries the first-connection step now and then;
 * the step's success stops the checks again.
 */
public class GeoIpChecker {
    private static final long CHECK_INTERVAL = 30 * DateUtils.MINUTE_IN_MILLIS;

    private static GeoIpChecker instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            runCheck();
        }
    };

    public static synchronized GeoIpChecker getInstance() {
        if (instance == null)
            instance = new GeoIpChecker();
        return instance;
    }

    private GeoIpChecker() {
    }

    public synchronized void check() {
        if (!running) {
            running = true;
            // The first retry waits a full interval; calling check again while running does
            // nothing.
            handler.postDelayed(checkRunnable, CHECK_INTERVAL);
        }
    }

    /**
     * The region is accepted again: stops the checks and clears the setting.
     */
    public void stop() {
        synchronized (this) {
            running = false;
            handler.removeCallbacks(checkRunnable);
        }
        // The setting is cleared only when the settings object already exists; none is created
        // here.
        BoostSettings settings = BoostSettings.getExistingInstance();
        if (settings != null)
            settings.setBooleanSetting(BoostSettings.BooleanSetting.PERIODIC_GEOIP_CHECK_ENABLED, false);
    }

    private void runCheck() {
        synchronized (this) {
            // A run that was already queued when stop was called ends here.
            if (!running)
                return;
        }
        FirstConnectionManager manager = FirstConnectionManager.getInstance();
        if (manager.isDone()) {
            stop();
            return;
        }
        manager.retry();
        // Checked again after the retry, so a stop that happens during the retry prevents
        // rescheduling.
        synchronized (this) {
            if (running)
                handler.postDelayed(checkRunnable, CHECK_INTERVAL);
        }
    }
}
