/*
 * Stand-in for the Appboy SDK's AppboyUser: a plain stand-in that loads nothing from a network;
 * it keeps the custom attributes it is given.
 */
package com.appboy;

import java.util.HashMap;
import java.util.Map;

public class AppboyUser {
    private final Map<String, Object> customAttributes = new HashMap<>();

    public boolean setCustomUserAttribute(String key, boolean value) {
        customAttributes.put(key, value);
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }

    public Object getCustomUserAttribute(String key) {
        return customAttributes.get(key);
    }
}
