package com.opera.max;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the app's open screens (dialogs) by name. An open screen means the user is looking at the
 * app, which DeviceStateMonitor reports as active.
 */
public class ScreenTracker {
    private static final Map<String, Integer> openScreens = new HashMap<String, Integer>();

    public static synchronized void onScreenCreated(String name) {
        Integer count = openScreens.get(name);
        openScreens.put(name, count == null ? 1 : count + 1);
    }

    public static synchronized void onScreenDestroyed(String name) {
        Integer count = openScreens.get(name);
        if (count == null)
            return;
        if (count > 1)
            openScreens.put(name, count - 1);
        else
            openScreens.remove(name);
    }

    static synchronized boolean hasOpenScreens() {
        return !openScreens.isEmpty();
    }
}
