/*
 * Runs the subclass's execute on a Handler's thread, keeping at most one run pending: each post
 * first removes the previous one. The no-argument constructor binds to the calling thread's
 * Looper.
 */
package com.opera.max.util;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerTask {

    private final Handler handler;
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HandlerTask.this.execute();
        }
    };

    protected abstract void execute();

    public HandlerTask() {
        handler = new Handler();
    }

    public HandlerTask(Looper looper) {
        handler = new Handler(looper);
    }

    public void post2() {
        // Removing the pending run first makes repeated calls merge into a single execute.
        cancel2();
        handler.post(runnable);
    }

    public void postDelayed(long delayMillis) {
        // Restarts the delay. Example: calls at 0 ms and 300 ms with a delay of 500 give one
        // execute at about 800 ms.
        cancel2();
        handler.postDelayed(runnable, delayMillis);
    }

    public void cancel2() {
        handler.removeCallbacks(runnable);
    }

}
