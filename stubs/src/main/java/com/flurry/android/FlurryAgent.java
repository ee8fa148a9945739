/*
 * Stand-in for the Flurry SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private static boolean sessionActive;
    private static boolean logEnabled;
    private static String apiKey;

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void onStartSession(Context context) {
        sessionActive = apiKey != null;
    }
}
