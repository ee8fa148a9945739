/*
 * Lets a view react when its host shows, hides or removes it.
 */
package com.opera.max.ui.v2;

public interface VisibilityAware {
    public enum VisibilityState {HIDE, SHOW, REMOVE}

    void onVisibilityEvent(VisibilityState state);
}
