/*
 * Binds each listener to a HandlerTask built on a given Looper, whose execute calls onEvent.
 * Unlike ListenerHub's registry, register only stores the task, and nothing is posted until
 * startAll posts every registered task. All registry methods synchronize on the registry, so
 * changes to the handler list from different threads do not interleave.
 */
package com.opera.max.interop;

import android.os.Looper;

import com.opera.max.util.HandlerTask;

import java.util.ArrayList;
import java.util.List;

public class DeferredListenerHub {
    public interface DeferredListener {
        void onEvent();
    }

    private static class DeferredLooperHandler extends HandlerTask {
        private final DeferredListener listener;

        public DeferredLooperHandler(DeferredListener listener, Looper looper) {
            super(looper);
            this.listener = listener;
        }

        @Override
        protected void execute() {
            listener.onEvent();
        }
    }

    public static class DeferredHandlerRegistry {
        private final List<DeferredLooperHandler> handlers;

        public DeferredHandlerRegistry() {
            handlers = new ArrayList<DeferredLooperHandler>();
        }

        public synchronized void register(DeferredListener listener, Looper looper) {
            DeferredLooperHandler handler = new DeferredLooperHandler(listener, looper);
            handlers.add(handler);
        }

        /**
         * Matches by identity, cancels the task and removes only the first handler for that
         * listener; returns false when no handler matches.
         */
        public synchronized boolean unregister(DeferredListener listener) {
            for (int i = 0; i < handlers.size(); i++) {
                DeferredLooperHandler handler = handlers.get(i);
                if (handler.listener == listener) {
                    handler.cancel2();
                    handlers.remove(i);
                    return true;
                }
            }
            return false;
        }

        public synchronized void startAll() {
            for (DeferredLooperHandler handler : handlers) {
                handler.post2();
            }
        }
    }
}
