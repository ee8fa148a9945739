/*
 * Tracks which app uid is in the foreground by asking ForegroundAppMonitor every two seconds, but
 * only while at least one listener is registered. The first addListener starts the poll loop on
 * the main looper. pollTask reschedules itself after each poll while registrations remain, and
 * removing the last listener cancels it. A new uid is stored in activeUid under the instance lock.
 * It is then delivered to each listener through a Handler on the looper that listener gave.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the uid of the app in the foreground (ForegroundAppMonitor), polling while someone
 * listens, and tells the listeners on their loopers when it changes.
 */
public class ActiveUidWatcher {
    private static final long POLL_MS = 2000;
    /**
     * The window, in seconds, passed to getForegroundUid on each poll.
     */
    private static final int LOOKBACK_SECONDS = 3;

    public interface Listener {
        void onActiveUidChanged(int oldUid, int newUid);
    }

    private static class Registration {
        final Listener listener;
        final Handler handler;

        Registration(Listener listener, Looper looper) {
            this.listener = listener;
            // Each registration owns its own Handler, so removeListener can clear exactly this
            // listener's pending callbacks without touching others on the same looper.
            this.handler = new Handler(looper);
        }
    }

    private static ActiveUidWatcher instance;

    private final List<Registration> registrations = new ArrayList<Registration>();
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    private int activeUid = ApplicationManager.UID_NONE;
    private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            poll();
            // The check runs after poll() and under the lock. If the last listener was removed
            // while this poll ran, the loop stops here instead of being posted again.
            synchronized (ActiveUidWatcher.this) {
                if (!registrations.isEmpty())
                    pollHandler.postDelayed(this, POLL_MS);
            }
        }
    };

    public static synchronized ActiveUidWatcher getInstance(Context context) {
        if (instance == null)
            instance = new ActiveUidWatcher();
        return instance;
    }

    /**
     * notifyCurrent also tells the new listener the uid active now (from UID_NONE).
     */
    public synchronized void addListener(final Listener listener, Looper looper, boolean notifyCurrent) {
        final Registration registration = new Registration(listener, looper);
        registrations.add(registration);
        // Only the first listener starts polling; later ones join the loop already running.
        if (registrations.size() == 1)
            pollHandler.post(pollTask);
        // UID_NONE means nothing has been seen yet, so a new listener gets no initial call and
        // waits for the first change that poll finds.
        if (notifyCurrent && activeUid != ApplicationManager.UID_NONE) {
            final int uid = activeUid;
            registration.handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onActiveUidChanged(ApplicationManager.UID_NONE, uid);
                }
            });
        }
    }

    public synchronized void removeListener(Listener listener) {
        for (int i = 0; i < registrations.size(); i++) {
            if (registrations.get(i).listener == listener) {
                // Drops callbacks already posted for this listener, so it gets no call after
                // removal. If the same listener was added twice, only its first registration is
                // removed.
                registrations.get(i).handler.removeCallbacksAndMessages(null);
                registrations.remove(i);
                break;
            }
        }
        if (registrations.isEmpty())
            pollHandler.removeCallbacks(pollTask);
    }

    /**
     * The uid in the foreground within the last seconds; refresh asks the usage stats now rather
     * than giving the last polled value.
     */
    public int getActiveUid(int seconds, boolean refresh) {
        if (refresh)
            return ForegroundAppMonitor.getInstance().getForegroundUid(seconds);
        synchronized (this) {
            return activeUid;
        }
    }

    private void poll() {
        int uid = ForegroundAppMonitor.getInstance().getForegroundUid(LOOKBACK_SECONDS);
        // A poll that finds no foreground app keeps the last known uid rather than reporting
        // UID_NONE.
        if (uid == ApplicationManager.UID_NONE)
            return;
        final int oldUid;
        List<Registration> copy;
        synchronized (this) {
            if (uid == activeUid)
                return;
            oldUid = activeUid;
            activeUid = uid;
            // The list is copied under the lock and the posts are made outside it, so listeners
            // added or removed meanwhile do not disturb the loop.
            copy = new ArrayList<Registration>(registrations);
        }
        final int newUid = uid;
        for (final Registration registration : copy) {
            registration.handler.post(new Runnable() {
                @Override
                public void run() {
                    registration.listener.onActiveUidChanged(oldUid, newUid);
                }
            });
        }
    }
}
