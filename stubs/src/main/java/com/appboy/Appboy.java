/*
 * Stand-in for the Appboy SDK's Appboy entry point: a plain stand-in that loads nothing from a
 * network. It tracks which activity has a session open, counts in-app message refreshes and keeps
 * the custom events and the current user's attributes it is given.
 */
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Appboy {
    private static Appboy instance;
    private Activity sessionActivity;
    private int inAppMessageRefreshes;
    private final List<String> customEvents = new ArrayList<>();
    private final AppboyUser currentUser = new AppboyUser();

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) {
            instance = new Appboy();
        }
        return instance;
    }

    public boolean openSession(Activity activity) {
        boolean newSession = sessionActivity == null;
        sessionActivity = activity;
        return newSession;
    }

    public boolean closeSession(Activity activity) {
        if (sessionActivity == activity) {
            sessionActivity = null;
            return true;
        }
        return false;
    }

    public void requestInAppMessageRefresh() {
        inAppMessageRefreshes++;
    }

    public int getInAppMessageRefreshes() {
        return inAppMessageRefreshes;
    }

    public boolean logCustomEvent(String eventName) {
        customEvents.add(eventName);
        return true;
    }

    public List<String> getCustomEvents() {
        return new ArrayList<>(customEvents);
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }
}
