/*
 * Singleton holding idle listeners and a TaskRegistry of callbacks. The callbacks are posted
 * through postAll whenever a removal leaves the idle-listener list empty. fireIdle calls every
 * idle listener directly while holding the registry lock.
 */
package com.opera.max.web;

import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry {
    private static ListenerRegistry instance;
    private final List<IdleListener> listeners = new ArrayList<IdleListener>();
    private final TaskRegistry idleChecker = new TaskRegistry();

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }

        return instance;
    }

    public interface Callback {
        void onCallback();
    }

    /**
     * Wraps a Callback as the target of a TargetedTask so the registry can run it; execute casts
     * the target back to Callback.
     */
    private static class CallbackNotifier extends TargetedTask {
        public CallbackNotifier(Callback callback) {
            super(callback);
        }

        @Override
        protected void execute() {
            ((Callback) getTarget()).onCallback();
        }
    }

    public void addCallback(Callback idleCallback) {
        idleChecker.add(new CallbackNotifier(idleCallback));
    }

    public void removeCallback(Callback idleCallback) {
        idleChecker.remove(idleCallback);
    }

    public interface IdleListener {
        void onIdle();
    }

    public synchronized void addIdleListener(IdleListener listener) {
        listeners.add(listener);
    }

    /**
     * The emptiness check follows every removal, so removing an unknown listener from an already
     * empty list also posts the callbacks.
     */
    public synchronized void removeIdleListener(IdleListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            idleChecker.postAll();
        }
    }

    /**
     * Returns true only if at least one listener was present and called.
     */
    public synchronized boolean fireIdle() {
        for (IdleListener listener : listeners) {
            listener.onIdle();
        }
        return !listeners.isEmpty();
    }
}
