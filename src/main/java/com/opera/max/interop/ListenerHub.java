/*
 * Binds each registered listener to a HandlerTask on a chosen Looper, whose execute calls onEvent.
 * register posts the new task at once, and startAll posts every registered task again. unregister
 * cancels and drops the first handler whose listener is the same object, so a listener registered
 * twice keeps one handler.
 */
package com.opera.max.interop;

import android.os.Looper;

import com.opera.max.util.HandlerTask;

import java.util.ArrayList;
import java.util.List;

public class ListenerHub {
    public interface Listener {
        void onEvent();
    }

    private static class LooperHandler extends HandlerTask {
        private final Listener listener;

        public LooperHandler(Listener listener, Looper looper) {
            super(looper);
            this.listener = listener;
        }

        @Override
        protected void execute() {
            listener.onEvent();
        }
    }

    public static class HandlerRegistry {
        private final List<LooperHandler> handlers;

        public HandlerRegistry() {
            handlers = new ArrayList<LooperHandler>();
        }

        public synchronized void register(Listener listener, Looper looper) {
            LooperHandler handler = new LooperHandler(listener, looper);
            handlers.add(handler);
            // The immediate post gives each new listener an initial event without waiting for
            // startAll.
            handler.post2();
        }

        public synchronized boolean unregister(Listener listener) {
            for (int i = 0; i < handlers.size(); i++) {
                LooperHandler handler = handlers.get(i);
                if (handler.listener == listener) {
                    handler.cancel2();
                    handlers.remove(i);
                    return true;
                }
            }
            return false;
        }

        public synchronized void startAll() {
            for (LooperHandler handler : handlers) {
                handler.post2();
            }
        }
    }
}
