package com.opera.max.pass;

import android.os.Looper;
import android.text.format.DateUtils;

import com.opera.max.util.Callback;
import com.opera.max.util.ConsumerCallback;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;
import com.opera.max.web.ServerTimeManager;

/**
 * Ticks while passes with a duration run: once a minute, and at the moment the next pass changes
 * state (expiring soon, expired). Each tick moves the passes to their current state, then tells
 * the listeners, which refresh their countdowns.
 */
public class PassTimer {
    private static final long TICK = DateUtils.MINUTE_IN_MILLIS;

    public interface PassTimerListener {
        void onTimerTick();
    }

    private static class TickTask extends TargetedTask {
        TickTask(PassTimerListener listener) {
            super(listener, Looper.getMainLooper());
        }

        @Override
        protected void execute() {
            ((PassTimerListener) getTarget()).onTimerTick();
        }
    }

    private final PassManager manager;
    private final TaskRegistry listeners = new TaskRegistry();
    private final HandlerTask tick = new HandlerTask(Looper.getMainLooper()) {
        @Override
        protected void execute() {
            manager.checkStates();
            listeners.postAll();
            update();
        }
    };

    PassTimer(PassManager manager) {
        this.manager = manager;
    }

    /** Plans the next tick, or none while no pass with a duration runs. */
    void update() {
        long next = 0;
        long now = ServerTimeManager.getInstance().getServerTime();
        for (Pass pass : manager.getPassStore().getAllPasses()) {
            if (pass.getState().isActive() && pass.hasDuration()) {
                // getActiveTimeLeft is when the current state ends: "expiring soon" starts, or the pass ends.
                long delay = Math.max(1, Math.min(TICK, pass.getActiveTimeLeft() - now));
                next = next == 0 ? delay : Math.min(next, delay);
            }
        }
        if (next > 0) {
            tick.postDelayed(next);
        } else {
            tick.cancel2();
        }
    }

    public Callback addListener(PassTimerListener listener) {
        listeners.add(new TickTask(listener));
        return new ConsumerCallback(listeners, listener);
    }

    public void removeListener(PassTimerListener listener) {
        listeners.remove(listener);
    }
}
