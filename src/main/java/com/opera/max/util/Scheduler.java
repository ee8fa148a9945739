/*
 * Timers that call a TimeoutListener once a delay, measured on the elapsed-realtime clock, has
 * passed. ScreenTimer posts a handler tick and also wakes the tick whenever the screen turns on.
 * AlarmTimer adds an AlarmManager wakeup alarm, delivered through a per-instance broadcast, for
 * the two WAKEUP types. Every timer registers receivers in its constructor and needs stop to
 * unregister them; TimerHolder wraps this create, schedule and stop lifecycle. The pending tick
 * and deadline are shared by the scheduling calls, the receivers and the tick itself.
 */
package com.opera.max.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.BoostSettings;

import java.util.concurrent.atomic.AtomicLong;

public class Scheduler {

	/**
	 * UPTIME gets a ScreenTimer; both wakeup types get an AlarmTimer, and only WAKEUP_FROM_IDLE
	 * sets wakeFromIdle.
	 */
	public static ScheduledTimer createTimer(TimerType type) {
		if (type == TimerType.WAKEUP || type == TimerType.WAKEUP_FROM_IDLE)
			return new AlarmTimer(type == TimerType.WAKEUP_FROM_IDLE);
		return new ScreenTimer();
	}

	public enum TimerType {UPTIME, WAKEUP, WAKEUP_FROM_IDLE};

	public interface TimeoutListener {
		void onTimeout();
	}

	public static interface ScheduledTimer {
		public void stop();
		public void start(long milliseconds, TimeoutListener listener);
		public void cancel();
	}

	private static class AlarmTimer extends ScreenTimer {
		private final AlarmManager alarmManager;
		private final PendingIntent pendingIntent;
		private final boolean wakeFromIdle;

		public AlarmTimer(boolean wakeFromIdle) {
			this.wakeFromIdle = wakeFromIdle;

			Context context = BoostApplication.getAppContext();
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// The counter suffix gives each instance its own action. Without it, PendingIntents
			// from separate instances sharing request code 0 would match as the same one.
			String alarmName = context.getPackageName() + ".util.alarm." + counter.getAndIncrement();
			Intent alarmIntent = new Intent(alarmName);
			pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_IMMUTABLE);

			// Cancel any currently scheduled alarm
			alarmManager.cancel(pendingIntent);

			// Registered as not exported, so only broadcasts sent from within this app reach the
			// receiver.
			context.registerReceiver(receiver2, new IntentFilter(alarmName), Context.RECEIVER_NOT_EXPORTED);
		}

		@Override
		public void stop() {
			// super.stop runs the overridden cancel, which removes the alarm. It also unregisters
			// the screen receiver before the alarm receiver is unregistered here.
			super.stop();
			BoostApplication.getAppContext().unregisterReceiver(receiver2);
		}

		@Override
		public void cancel() {
			// The alarm is cancelled only while a task is pending, and before super.cancel clears
			// task.
			if (task != null)
				alarmManager.cancel(pendingIntent);
			super.cancel();
		}

		@Override
		protected void scheduleAfter(long milliseconds) {
			// super sets the deadline and posts the handler tick first, so the alarm uses the same
			// deadline. Whichever fires first runs the tick, and the tick re-checks the deadline.
			super.scheduleAfter(milliseconds);
			// Use the appropriate method to schedule alarm
			if (wakeFromIdle && BoostSettings.isApi23) {
				// Only with wakeFromIdle on API 23 or later may the alarm fire while the device is
				// idle. Otherwise API 19 and later use setExact, because plain set may be
				// delivered late there.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pendingIntent);
			} else if (BoostSettings.isApi19) {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pendingIntent);
			} else {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, deadline, pendingIntent);
			}
		}

		private final BroadcastReceiver receiver2 = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the volatile task once, so a concurrent cancel cannot null it between the
				// check and the call.
				TimerTick current = task;
				if (current != null)
					current.post2();
			}
		};

		/**
		 * Static, so the suffix sequence is shared by all AlarmTimer instances in the process.
		 */
		private static final AtomicLong counter = new AtomicLong(0);
	}

	private static class ScreenTimer implements ScheduledTimer {
		/**
		 * Volatile because the receivers and the tick read it; null means nothing is scheduled.
		 */
		protected volatile TimerTick task;
		protected long deadline;

		public ScreenTimer() {
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			// A screen-on broadcast posts the tick at once. execute then fires if the deadline has
			// passed, or reschedules for the remaining time.
			BoostApplication.getAppContext().registerReceiver(receiver, filter);
		}

		@Override
		public void stop() {
			cancel();
			BoostApplication.getAppContext().unregisterReceiver(receiver);
		}

		@Override
		public void start(long milliseconds, TimeoutListener listener) {
			// Any earlier timeout is cancelled first, so a timer holds at most one pending
			// listener.
			cancel();
			task = new TimerTick(listener);
			scheduleAfter(milliseconds);
		}

		@Override
		public void cancel() {
			if (task != null) {
				task.cancel2();
				task = null;
				deadline = 0;
			}
		}

		/**
		 * Negative delays count as zero and post the tick at once. Example: at elapsed time 1000
		 * ms, scheduleAfter(500) sets the deadline to 1500 and posts the tick after 500 ms.
		 */
		protected void scheduleAfter(long milliseconds) {
			if (milliseconds < 0)
				milliseconds = 0;
			deadline = SystemClock.elapsedRealtime() + milliseconds;
			if (milliseconds > 0)
				task.postDelayed(milliseconds);
			else
				task.post2();
		}

		protected class TimerTick extends TargetedTask {

			public TimerTick(TimeoutListener listener) {
				super(listener);
			}

			@Override
			protected void execute() {
				// A null task means the timer was cancelled after this tick was posted. An early
				// run, such as a screen-on at 1200 with a deadline of 1500, reschedules for the
				// remaining 300 ms.
				if (task != null) {
					long now = SystemClock.elapsedRealtime();
					if (now < deadline) {
						scheduleAfter(deadline - now);
					} else {
						// The deadline has been reached, so the listener given to the constructor
						// is called.
						cancel2();
						((TimeoutListener)getTarget()).onTimeout();
					}
				}
			}
		}

		private final BroadcastReceiver receiver  = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				TimerTick current = task;
				if (current != null)
					current.post2();
			}
		};
	}

	/**
	 * Creates the timer lazily in start and releases it in stop. schedule and cancel do nothing
	 * until start has been called.
	 */
	public static class TimerHolder {

		private final TimerType wakeType;
		private ScheduledTimer timer;

		public TimerHolder(TimerType wakeType) {
			this.wakeType = wakeType;
		}

		public void start() {
			// A repeated start keeps the existing timer, so its receivers are registered only
			// once.
			if (timer == null)
				timer = createTimer(wakeType);
		}

		public void stop() {
			if (timer != null) {
				timer.stop();
				timer = null;
			}
		}

		public void schedule(long delay, TimeoutListener listener) {
			if (timer != null)
				timer.start(delay, listener);
		}

		public void cancel() {
			if (timer != null)
				timer.cancel();
		}
	}
}
