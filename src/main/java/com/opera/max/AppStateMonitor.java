package com.opera.max;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own state as bit flags, followed from the lifecycle of its activities:
 * STATE_FOREGROUND (1) while one of its activities is started. Listeners hear about each change,
 * before and after it is applied.
 */
public class AppStateMonitor implements Application.ActivityLifecycleCallbacks {
    public interface AppStateListener {
        void onBeforeStateChange();

        void onStateChanged();
    }

    public static final int STATE_FOREGROUND = 1;

    private static AppStateMonitor instance;

    private final List<AppStateListener> listeners = new ArrayList<AppStateListener>();
    private int startedActivities;
    private int state;

    public static synchronized AppStateMonitor getInstance() {
        if (instance == null)
            instance = new AppStateMonitor();
        return instance;
    }

    private AppStateMonitor() {
    }

    /**
     * Created by the application at its start; follows the application's activities from then.
     */
    static synchronized void init(Application application) {
        instance = new AppStateMonitor();
        application.registerActivityLifecycleCallbacks(instance);
    }

    public synchronized boolean hasState(int flags) {
        return (state & flags) == flags;
    }

    public synchronized void addListener(AppStateListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(AppStateListener listener) {
        listeners.remove(listener);
    }

    private void setState(int newState) {
        List<AppStateListener> copy;
        synchronized (this) {
            if (newState == state)
                return;
            copy = new ArrayList<AppStateListener>(listeners);
        }
        for (AppStateListener listener : copy)
            listener.onBeforeStateChange();
        synchronized (this) {
            state = newState;
        }
        for (AppStateListener listener : copy)
            listener.onStateChanged();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++startedActivities == 1)
            setState(state | STATE_FOREGROUND);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities > 0 && --startedActivities == 0)
            setState(state & ~STATE_FOREGROUND);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
