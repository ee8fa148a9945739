/*
 * Tracks per-app session start times and keeps a single expiry message (what 0, app id in arg1) on
 * the given Looper for the session due first. Starting, stopping or expiring a session recomputes
 * which app owns that message. When the map empties, the manager stops listening to
 * ActiveUidWatcher, and the next first session starts listening again. Active-uid changes are
 * forwarded to the listener's onSessionUpdate.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.util.Logger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Manages a timeout for each active app session.
 */
public class SessionManager implements ActiveUidWatcher.Listener {
    /**
     * 15 minutes; a session ends this long after its last (re)start.
     */
    private static final long SESSION_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(15);

    private static final int APPID_UNDEFINED = -3;

    /**
     * Interface for clients of the SessionManager to be notified about
     * session updates.
     */
    public interface SessionListener {
        void onSessionUpdate(int appId, int updateCount);

        /**
         * Called when the session expired (i.e. it was not restarted
         * within 15 minutes)
         */
        void onSessionEnded(int appId);
    }

    private final Context context;
    private final Looper looper;
    private final Handler handler;
    private final SessionListener listener;

    /**
     * Map appId -> time the session was last (re)started.
     */
    private final SparseArray<Long> sessionStarts = new SparseArray<Long>();
    /**
     * Meaningful only while an expiry message is queued; getCurrentAppId hides it otherwise.
     */
    private int currentAppId;

    private boolean expiryScheduled = false;

    public SessionManager(Context ctx, SessionListener listener, Looper looper) {
        this.context = ctx;
        this.looper = looper;
        this.listener = listener;
        this.handler = new Handler(looper, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                assert msg.what == 0;
                boolean handled;
                if (msg.what == 0) {
                    onSessionExpired(msg.arg1);
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }

    /**
     * Starts or restarts the session of the given app.
     */
    public void onSessionStarted(int appId) {
        startSession(appId);
    }

    /**
     * With no expiry queued, this app gets the full timeout and the watcher listener is
     * registered. If the restarted app owns the queued expiry, the schedule is recomputed from all
     * start times. Restarting any other app only updates its time, which is read when its turn
     * comes.
     */
    public synchronized void startSession(int appId) {
        Logger.info(TAG, "(Re)start session " + appId);
        sessionStarts.put(appId, SystemClock.uptimeMillis());

        if (!hasPendingExpiry()) {
            scheduleExpiry(appId, SESSION_TIMEOUT_MS);
            registerCallback(appId);
        } else if (appId == getCurrentAppId()) {
            scheduleNextExpiry();
        }
    }

    public synchronized void stopSession(int appId) {
        if (sessionStarts.get(appId) != null) {
            Logger.info(TAG, "Stop session " + appId);
            sessionStarts.delete(appId);
            if (getCurrentAppId() == appId) {
                scheduleNextExpiry();
            }
        }
    }

    /**
     * Returns the set of appIds of the apps with ongoing sessions,
     * or null if there are none.
     * @return appIds
     */
    public synchronized Set<Integer> getActiveAppIds() {
        Set<Integer> result = null;
        if (sessionStarts.size() != 0) {
            result = new HashSet<Integer>();
            for (int i = 0; i < sessionStarts.size(); ++i) {
                result.add(sessionStarts.keyAt(i));
            }
        }
        return result;
    }

    private int getCurrentAppId() {
        // Returns APPID_UNDEFINED when no expiry is queued, including while the expiry message
        // itself is being handled, since it has already left the queue.
        return hasPendingExpiry() ? currentAppId : APPID_UNDEFINED;
    }

    private void scheduleExpiry(int appId, long timeout) {
        this.currentAppId = appId;
        cancelExpiry();
        handler.sendMessageDelayed(handler.obtainMessage(0, appId, 0), timeout);
    }

    private void cancelExpiry() {
        handler.removeMessages(0);
    }

    private boolean hasPendingExpiry() {
        return handler.hasMessages(0);
    }

    /**
     * Picks the smallest start time and waits the rest of its timeout, clamped at zero. Example: a
     * session started at uptime 100000 and checked at 400000 has run 300000 ms, so the delay is
     * 900000 - 300000 = 600000 ms.
     */
    private void scheduleNextExpiry() {
        cancelExpiry();
        // Find the earliest expiry.
        long earliest = Long.MAX_VALUE;
        int nextAppId = APPID_UNDEFINED;
        for (int i = 0; i < sessionStarts.size(); ++i) {
            long start = sessionStarts.valueAt(i);
            if (nextAppId == APPID_UNDEFINED
                    || start < earliest) {
                earliest = start;
                nextAppId = sessionStarts.keyAt(i);
            }
        }
        if (nextAppId != APPID_UNDEFINED) {
            long delayMs = SESSION_TIMEOUT_MS - (SystemClock.uptimeMillis() - earliest);
            if (delayMs < 0) {
                delayMs = 0;
            }
            scheduleExpiry(nextAppId, delayMs);
        } else { // No sessions left.
            unregisterCallback();
        }
    }

    /**
     * Unless a new expiry was queued after this message was dequeued, the current id is undefined
     * here, so a session still in the map is removed and reported ended. An app that was already
     * stopped produces no callback. The next expiry is scheduled in both cases.
     */
    private synchronized void onSessionExpired(int appId) {
        Logger.info(TAG, "Session for appId=" + appId + " has expired");
        if (sessionStarts.get(appId) != null) {
            // Check if it's non active, i.e. the current
            // session has not been reset in the mean time.
            if (getCurrentAppId() != appId) {
                sessionStarts.delete(appId);
                listener.onSessionEnded(appId);
            }
        }
        scheduleNextExpiry();
    }

    /**
     * expiryScheduled keeps the listener from being added twice and is cleared by
     * unregisterCallback once no sessions remain.
     */
    private void registerCallback(int appId) {
        Logger.info(TAG, "First sessions started, appId=" + appId);
        ActiveUidWatcher periodicTasks = ActiveUidWatcher.getInstance(context);
        assert !this.expiryScheduled;
        if (!this.expiryScheduled) {
            periodicTasks.addListener(this, looper, false);
            this.expiryScheduled = true;
        }
    }

    private void unregisterCallback() {
        Logger.info(TAG, "No more sessions");
        ActiveUidWatcher periodicTasks = ActiveUidWatcher.getInstance(context);
        assert this.expiryScheduled;
        if (this.expiryScheduled) {
            periodicTasks.removeListener(this);
            this.expiryScheduled = false;
        }
    }

    @Override
    public synchronized void onActiveUidChanged(int oldUid, int newUid) {
        listener.onSessionUpdate(oldUid, newUid);
    }

    private static final String TAG = "SessionManager";
}
