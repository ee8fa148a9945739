/*
 * Debounces start and stop requests through a four-state machine, so the listener hears of a
 * change only after it has held for delayMs. start and stop post or remove one shared timeout
 * runnable. A request that reverses a pending one cancels that runnable without notifying anyone.
 * When the timeout runs, it commits Starting to Started or Stopping to Stopped and calls the
 * listener.
 */
package com.opera.max.util;

import android.os.Handler;

public class DelayedToggle {
	public interface ToggleListener {
		void onStarted();
		void onStopped();
	}

	/**
	 * Created without a Looper, so it binds to the constructing thread, which must have one;
	 * timeouts run on that thread.
	 */
	private final Handler handler = new Handler();
	private enum ToggleState {Stopped, Starting, Started, Stopping};
	private final long delayMs;
	private ToggleState state = ToggleState.Stopped;
	private ToggleListener listener;

	private final Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			onTimeout();
		}
	};

	public DelayedToggle(long delayMs) {
		this.delayMs = delayMs;
	}

	public void setListener(ToggleListener listener) {
		this.listener = listener;
	}

	public synchronized void start() {
		switch (state) {
		case Starting:
		case Started:
			assert (state == ToggleState.Starting) || (state == ToggleState.Started);
			break;
		case Stopping:
			// The stop was still pending, so cancelling it returns straight to Started and
			// onStopped is never called.
			handler.removeCallbacks(timeoutTask);
			state = ToggleState.Started;
			break;
		default:	// Stopped
			// The first request arms the timer, and onStarted follows after delayMs unless stop
			// comes first.
			handler.postDelayed(timeoutTask, delayMs);
			state = ToggleState.Starting;
			break;
		}
	}

	public synchronized void stop() {
		switch (state) {
		case Started:
			handler.postDelayed(timeoutTask, delayMs);
			state = ToggleState.Stopping;
			break;
		case Stopping:
		case Stopped:
			assert (state == ToggleState.Stopping) || (state == ToggleState.Stopped);
			break;
		default:	// Starting
			// The start was still pending, so it is cancelled and onStarted never fires.
			handler.removeCallbacks(timeoutTask);
			state = ToggleState.Stopped;
			break;
		}
	}

	/**
	 * Started and Stopped have no pending timeout, so reaching either of them here is unexpected.
	 * The listener is called while this object's lock is held.
	 */
	private synchronized void onTimeout() {
		switch (state) {
		case Started:
			assert false;
			break;
		case Stopping:
			state = ToggleState.Stopped;
			if (listener != null)
				listener.onStopped();
			break;
		case Stopped:
			assert false;
			break;
		default:	// Starting
			state = ToggleState.Started;
			if (listener != null)
				listener.onStarted();
			break;
		}
	}
}
