/*
 * Keeps a reference count per class, under the instance lock.
 */
package com.meldabex.adv.help.init;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the SDK's own activities and services that are alive, by class.
 */
public class AdvProvider {
    private final Map<Class, Integer> online = new HashMap<>();

    public synchronized void registerOnline(Class cls) {
        Integer count = online.get(cls);
        online.put(cls, count == null ? 1 : count + 1);
    }

    public synchronized void unRegisterOnline(Class cls) {
        Integer count = online.get(cls);
        // Removing the class at a count of one or below keeps only positive counts, and an unknown
        // class is ignored. For example, two registers followed by two unregisters remove the
        // class.
        if (count == null || count <= 1) {
            online.remove(cls);
        } else {
            online.put(cls, count - 1);
        }
    }
}
