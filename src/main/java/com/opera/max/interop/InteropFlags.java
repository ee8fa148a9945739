/*
 * Reports interop as switched off: isEnabled always returns false.
 */
package com.opera.max.interop;

public class InteropFlags {
    public static boolean isEnabled() {
        return false;
    }
}
