/*
 * Keeps a process-wide set of integer app ids and tells registered listeners whenever the set is
 * replaced. The set is guarded by its own monitor, and the listener list by the ListenerList
 * instance. setAppIds swaps the contents under one lock and notifies only after releasing it. Each
 * listener is wrapped in its own HandlerTask, so onChanged is run through post2 rather than called
 * directly inside setAppIds.
 */
package com.opera.max.web;

import com.opera.max.util.HandlerTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppIdTracker {
    private static AppIdTracker instance;
    private final Set appIds = new HashSet();

    private final ListenerList listeners = new ListenerList();

    private class ListenerNotifier extends HandlerTask {
        private final Listener listener;

        public ListenerNotifier(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute() {
            this.listener.onChanged();
        }
    }

    private class ListenerList {
        private final List<ListenerNotifier> listeners = new ArrayList<ListenerNotifier>();

        ListenerList() {
        }

        public synchronized void add(Listener listener) {
            this.listeners.add(new ListenerNotifier(listener));
        }

        /**
         * Matches by reference and removes only the first wrapper found, so a listener added twice
         * needs two removals. cancel2 is called on the wrapper before it is dropped from the list.
         */
        public synchronized boolean remove(Listener listener) {
            for (int i = 0; i < this.listeners.size(); i++) {
                ListenerNotifier notifier = (ListenerNotifier) this.listeners.get(i);
                if (notifier.listener == listener) {
                    notifier.cancel2();
                    this.listeners.remove(i);
                    return true;
                }
            }
            return false;
        }

        public synchronized void notifyListeners() {
            for (ListenerNotifier notifier : this.listeners) {
                notifier.post2();
            }
        }
    }

    public interface Listener {
        void onChanged();
    }

    public static synchronized AppIdTracker getInstance() {
        if (instance == null) {
            instance = new AppIdTracker();
        }

        return instance;
    }

    public boolean contains(int appId) {
        synchronized (appIds) {
            return appIds.contains(Integer.valueOf(appId));
        }
    }

    /**
     * Replaces rather than merges. A null array leaves the set empty, duplicate ids collapse, and
     * listeners are notified even when the new contents equal the old.
     */
    public void setAppIds(int[] newIds) {
        synchronized (appIds) {
            appIds.clear();
            if (newIds != null) {
                for (int appId : newIds) {
                    appIds.add(Integer.valueOf(appId));
                }
            }
        }

        listeners.notifyListeners();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);

    }
}
