package com.opera.max.web;

/**
 * Events of ApplicationManager: the set of apps or their blocking and savings flags changed.
 */
public class ApplicationEvents {
    /** Registered with ApplicationManager.addListener; called on the main thread. */
    public interface ApplicationsListener {
        void onApplicationsChanged();
    }
}
