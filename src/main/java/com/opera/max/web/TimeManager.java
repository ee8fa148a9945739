package com.opera.max.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.opera.max.BoostApplication;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the clock: a tick at each minute, a change of time, date or time zone, and a change of
 * the 24-hour setting. Listeners get the kind of change; span subscriptions fire when their span
 * ends or the clock is changed under them.
 */
public class TimeManager {
    public static final int TYPE_TICK = 0;
    public static final int TYPE_TIME_SET = 1;
    public static final int TYPE_TIME_FORMAT = 2;

    /** Global clock listener; type is one of the TYPE_ constants. */
    public interface Listener {
        void onTimeChanged(int type);
    }

    /** Callback of a span subscription. */
    public interface TimeManagerListener {
        void onTimeChanged();
    }

    /**
     * Calls the listener once the span's end is reached, or when the clock is set. Runs only
     * between start() and stop().
     */
    public static class Subscription implements Listener {
        private final TimeSpan span;
        private final TimeManagerListener listener;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean started;
        private final Runnable endTask = new Runnable() {
            @Override
            public void run() {
                fire();
            }
        };

        public Subscription(TimeSpan span, TimeManagerListener listener) {
            this.span = span;
            this.listener = listener;
        }

        public synchronized void start() {
            if (started)
                return;
            started = true;
            getInstance().addListener(this);
            scheduleEnd();
        }

        public synchronized void stop() {
            if (!started)
                return;
            started = false;
            getInstance().removeListener(this);
            handler.removeCallbacks(endTask);
        }

        private void scheduleEnd() {
            handler.removeCallbacks(endTask);
            long end = span.getEnd();
            if (end != Long.MAX_VALUE) {
                long delay = end - TimeSpan.now();
                if (delay >= 0)
                    handler.postDelayed(endTask, delay + 1);
            }
        }

        private void fire() {
            synchronized (this) {
                if (!started)
                    return;
            }
            listener.onTimeChanged();
        }

        @Override
        public void onTimeChanged(int type) {
            if (type == TYPE_TIME_SET) {
                scheduleEnd();
                fire();
            }
        }
    }

    private static TimeManager instance;

    private final Context context;
    private final long createdAt = SystemClock.elapsedRealtime();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            notifyListeners(Intent.ACTION_TIME_TICK.equals(action) ? TYPE_TICK : TYPE_TIME_SET);
        }
    };

    private final ContentObserver formatObserver = new ContentObserver(handler) {
        @Override
        public void onChange(boolean selfChange) {
            notifyListeners(TYPE_TIME_FORMAT);
        }
    };

    public static synchronized TimeManager getInstance() {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != BoostApplication.getAppContext())
            instance = new TimeManager(BoostApplication.getAppContext());
        return instance;
    }

    private TimeManager(Context context) {
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_DATE_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        this.context.registerReceiver(receiver, filter);
        this.context.getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.TIME_12_24), false, formatObserver);
    }

    /** Milliseconds since the time manager (started with the application) came up. */
    public long getUpTime() {
        return SystemClock.elapsedRealtime() - createdAt;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners(final int type) {
        List<Listener> copy;
        synchronized (this) {
            copy = new ArrayList<Listener>(listeners);
        }
        for (Listener listener : copy)
            listener.onTimeChanged(type);
    }
}
