/*
 * A single-method hook that runs once some work finishes.
 */
package com.opera.max.util;

public interface Callback {
    void onComplete();
}
