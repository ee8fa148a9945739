/*
 * Keeps one shared instance that shows a view as a toast and schedules its removal on the main
 * thread. show records the toast per view and posts a delayed hide tagged with that view, and hide
 * both drops that pending task and cancels the toast, so show and hide must be called with the
 * same view object.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows custom toast views for a given time in milliseconds and lets a caller take one down early.
 * One toast per view; showing a view again replaces its earlier toast.
 */
public class ToastManager {
    private static ToastManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<View, Toast> shown = new HashMap<>();

    /**
     * Stores the application context, so the shared instance does not hold on to the caller's
     * activity.
     */
    public static synchronized ToastManager getInstance(Context context) {
        if (instance == null) {
            instance = new ToastManager(context.getApplicationContext());
        }
        return instance;
    }

    private ToastManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public void show(final View view, long durationMs) {
        // Clears any earlier toast and pending hide for this view, so its timer restarts from now.
        hide(view);
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        shown.put(view, toast);
        toast.show();
        // The view is the token that hide removes tasks by; e.g. durationMs 2000 hides the toast
        // two seconds of uptime after show.
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                hide(view);
            }
        }, view, SystemClock.uptimeMillis() + durationMs);
    }

    public void hide(View view) {
        // Dropping the scheduled task first keeps it from firing after a manual hide; a view that
        // was never shown finds no toast and nothing happens.
        handler.removeCallbacksAndMessages(view);
        Toast toast = shown.remove(view);
        if (toast != null) {
            toast.cancel();
        }
    }
}
