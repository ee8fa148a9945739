package com.opera.max.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.format.DateUtils;

import com.opera.max.BoostApplication;

/**
 * Fetches something from a server at most once a refresh period. The time of the last good fetch
 * is kept in preferences under the fetcher's name; a failed fetch is retried after a delay that
 * doubles with each failure, from one minute up to the refresh period.
 */
public abstract class ScheduledFetcher {
    private static final long REFRESH_PERIOD = DateUtils.DAY_IN_MILLIS;
    private static final long FIRST_RETRY_DELAY = DateUtils.MINUTE_IN_MILLIS;

    private final String name;
    private final SharedPreferences prefs;
    private boolean fetching;
    private long retryDelay = FIRST_RETRY_DELAY;

    private final HandlerTask timer = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            requestUpdate();
        }
    };

    protected ScheduledFetcher(String name) {
        this.name = name;
        prefs = BoostApplication.getAppContext().getSharedPreferences("scheduled_fetcher", Context.MODE_PRIVATE);
    }

    protected abstract void startFetch();

    protected abstract void cancelFetch();

    /** Starts a fetch when the last good one is older than the refresh period (or none was made). */
    public void requestUpdate() {
        if (fetching) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = prefs.getLong(name, 0);
        if (last <= 0 || last > now || now - last >= REFRESH_PERIOD) {
            fetching = true;
            timer.cancel2();
            startFetch();
        } else {
            timer.postDelayed(last + REFRESH_PERIOD - now);
        }
    }

    /** Forgets the last good fetch, so the next requestUpdate fetches. */
    public void invalidate() {
        prefs.edit().remove(name).apply();
    }

    protected void onFetchResult(Exception error) {
        fetching = false;
        if (error != null) {
            Logger.error(name, "Fetch failed: ", error.toString());
            timer.postDelayed(retryDelay);
            retryDelay = Math.min(retryDelay * 2, REFRESH_PERIOD);
        }
    }

    /** Records a good fetch (after its result is stored) and plans the next one a period later. */
    protected void onFetchSucceeded() {
        prefs.edit().putLong(name, System.currentTimeMillis()).apply();
        retryDelay = FIRST_RETRY_DELAY;
        timer.postDelayed(REFRESH_PERIOD);
    }
}
