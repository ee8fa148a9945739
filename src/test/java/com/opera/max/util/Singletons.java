package com.opera.max.util;

import java.lang.reflect.Field;

/** Robolectric gives each test a new Application: singletons made for an earlier test must go. */
public final class Singletons {
    private Singletons() {
    }

    public static void reset(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A forced update lasts for the process (ForceUpdateManager, VpnSettings); the next test starts without it. */
    public static void clearForcedUpdate() throws Exception {
        Field field = com.opera.max.web.ForceUpdateManager.class.getDeclaredField("forceUpdateRequired");
        field.setAccessible(true);
        field.set(null, false);
        com.opera.max.ui.v2.VpnSettings.setBoostEnabled(true);
    }
}
