package com.opera.max.interop;

/**
 * Changes of the set of installed applications (an app added or removed), as ApplicationManager
 * reports them to its app-set listeners.
 */
public class ApplicationSetEvents {
    public interface Listener {
        void onChanged();
    }
}
