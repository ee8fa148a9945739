package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.util.Callback;
import com.opera.max.util.TimeSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * The Max server's clock, as an offset from the device clock learned from the server's
 * answers (setServerTime), so pass times given by the server can be compared with now.
 */
public class ServerTimeManager {
    public interface ServerTimeListener {
        void onServerTimeChanged();
    }

    private static ServerTimeManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ServerTimeListener> listeners = new ArrayList<ServerTimeListener>();
    private long offset;

    public static synchronized ServerTimeManager getInstance() {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != BoostApplication.getAppContext())
            instance = new ServerTimeManager(BoostApplication.getAppContext());
        return instance;
    }

    private ServerTimeManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("com.opera.max.server_time", Context.MODE_PRIVATE);
        offset = prefs.getLong("offset", 0);
    }

    /** Now on the server's clock. */
    public synchronized long getServerTime() {
        return TimeSpan.now() + offset;
    }

    public synchronized long toLocalTime(long serverTime) {
        return serverTime - offset;
    }

    public synchronized long toServerTime(long localTime) {
        return localTime + offset;
    }

    /** Called with the server's time of an answer just received; listeners hear of a change. */
    public void setServerTime(long serverNow) {
        synchronized (this) {
            long newOffset = serverNow - TimeSpan.now();
            if (newOffset == offset)
                return;
            offset = newOffset;
            prefs.edit().putLong("offset", offset).apply();
        }
        final List<ServerTimeListener> copy;
        synchronized (this) {
            copy = new ArrayList<ServerTimeListener>(listeners);
        }
        for (final ServerTimeListener listener : copy) {
            handler.postAtTime(new Notification(listener), listener, SystemClock.uptimeMillis());
        }
    }

    private class Notification implements Runnable {
        final ServerTimeListener listener;

        Notification(ServerTimeListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            synchronized (ServerTimeManager.this) {
                if (!listeners.contains(listener))
                    return;
            }
            listener.onServerTimeChanged();
        }
    }

    /**
     * The returned callback's onComplete drops a notification of this listener still queued.
     */
    public synchronized Callback addListener(final ServerTimeListener listener) {
        listeners.add(listener);
        return new Callback() {
            @Override
            public void onComplete() {
                handler.removeCallbacksAndMessages(listener);
            }
        };
    }

    public synchronized void removeListener(ServerTimeListener listener) {
        listeners.remove(listener);
    }
}
