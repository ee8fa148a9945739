/*
 * Keeps today's used bytes on mobile and on Wi-Fi in two fields, fed by two total monitors from
 * the usage store whose updates arrive on the main looper through one handler. start builds the
 * monitors for the current day, reads their totals and activates them. When the day's time
 * listener fires, start runs again and listeners hear about both networks. getInstance builds a
 * new tracker when the usage store instance changes.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.Looper;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TotalMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Wasted data: today's bytes used without savings, on mobile and on Wi-Fi, read from the usage
 * store and followed as records come in.
 */
public class DataUsageTracker {
    public interface UsageListener {
        /** mobile tells which network's usage changed. */
        void onUsageChanged(boolean mobile);
    }

    private static DataUsageTracker instance;

    private final StatsManager stats = StatsManager.getInstance(BoostApplication.getAppContext());
    private final List<UsageListener> listeners = new ArrayList<UsageListener>();
    private TotalMonitor mobile;
    private TotalMonitor wifi;
    private long mobileBytes;
    private long wifiBytes;

    private final MonitorHandler handler = new MonitorHandler(new Handler(Looper.getMainLooper())) {
        @Override
        public void onUpdate(Monitor monitor) {
            // Decided before the lock so the notification after it names the right network; an
            // update from a monitor that is neither the current mobile one nor the current Wi-Fi
            // one returns inside the lock without notifying.
            boolean isMobile = monitor == mobile;
            synchronized (DataUsageTracker.this) {
                if (monitor == mobile)
                    mobileBytes = mobile.takeTotals().getUsedBytes();
                else if (monitor == wifi)
                    wifiBytes = wifi.takeTotals().getUsedBytes();
                else
                    return;
            }
            notifyListeners(isMobile);
        }
    };

    private final TimeManager.TimeManagerListener dayListener = new TimeManager.TimeManagerListener() {
        @Override
        public void onTimeChanged() {
            // Recreating the monitors moves both totals to the new day, and then both networks are
            // reported, mobile first.
            start();
            notifyListeners(true);
            notifyListeners(false);
        }
    };

    public static synchronized DataUsageTracker getInstance() {
        // Follows the usage store's instance (one per running application).
        if (instance == null || instance.stats != StatsManager.getInstance(BoostApplication.getAppContext())) {
            instance = new DataUsageTracker();
            instance.start();
        }
        return instance;
    }

    /** (Re)creates the monitors for today. */
    private synchronized void start() {
        // Closes the previous monitors before replacing them; on the first call both are null and
        // nothing is closed.
        if (mobile != null)
            mobile.close();
        if (wifi != null)
            wifi.close();
        TimeSpan today = TimeSpan.today();
        mobile = stats.createTotalMonitor(today, TrafficFilter.ofConnectionTypesAndUsage(
                new CarrierType[] {CarrierType.CARRIER_CELLULAR}, CarrierTypes.ScreenState.OFF), handler);
        wifi = stats.createTotalMonitor(today, TrafficFilter.ofConnectionTypesAndUsage(
                new CarrierType[] {CarrierType.CARRIER_WIFI}, CarrierTypes.ScreenState.OFF), handler);
        // Totals are read once here, before activation, so the getters hold today's values right
        // away instead of waiting for an update.
        mobileBytes = mobile.takeTotals().getUsedBytes();
        wifiBytes = wifi.takeTotals().getUsedBytes();
        // Only the mobile monitor carries the time listener, so one time change restarts both
        // monitors once rather than twice.
        mobile.schedule(dayListener);
        mobile.setActive(true);
        wifi.setActive(true);
    }

    public synchronized long getMobileUsage() {
        return mobileBytes;
    }

    public synchronized long getWifiUsage() {
        return wifiBytes;
    }

    public synchronized void addListener(UsageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(UsageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Iterates over a copy made under the lock, so a listener can add or remove listeners during
     * its callback and the callbacks run without the lock held.
     */
    private void notifyListeners(boolean isMobile) {
        List<UsageListener> copy;
        synchronized (this) {
            copy = new ArrayList<UsageListener>(listeners);
        }
        for (UsageListener listener : copy)
            listener.onUsageChanged(isMobile);
    }
}
