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
}
