/*
 * Holds a lazily created, process-wide Handler bound to the main looper, so code on any thread can
 * post work to the UI thread.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

public class MainHandler {

    public static synchronized MainHandler getInstance() {
        if (instance == null) {
            instance = new MainHandler();
        }
        return instance;
    }

    private final Handler handler;
    private static MainHandler instance;

    public MainHandler() {
        // Binds to the main looper explicitly, so the Handler works even when the instance is
        // built on a background thread.
        handler = new Handler(Looper.getMainLooper());
    }

    public Handler getHandler() {
        return handler;
    }

}
