/*
 * Posts a notification while the savings timer sits at OFF: once to say savings are off, then each
 * time mobile data usage passes a new threshold. Every trigger funnels into update(), which acts
 * only while the screen is on and unlocked. Those triggers are a savings timer change, a settled
 * usage update, a screen-on or user-present broadcast, and the busy-device retry. The singleton
 * keeps notified and thresholdIndex between calls and clears them whenever the timer leaves OFF.
 * Nothing is observed until register() runs, and unregister() detaches what it added.
 */
package com.opera.max.boost;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import com.opera.max.BoostApplication;
import com.opera.max.DeviceStateMonitor;
import com.opera.max.R;
import com.opera.max.ui.v2.LegacyHooks;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.StringUtils;
import com.opera.max.web.DataUsageTracker;
import com.opera.max.web.LaunchIntents;

public class DataWastedNotifier {
	/**
	 * Both notifications share this id, so a newer one replaces the older and cancelNotification
	 * removes whichever is showing.
	 */
	private static final int NOTIFICATION_ID = 21;

	/**
	 * Mobile usage thresholds in bytes (5, 25 and 100 MiB) apply while LegacyHooks.flagTwo is off.
	 * When it is on, savingsThresholds (250 KiB, 1 MiB and 3 MiB) replace them.
	 */
	private static final long[] dataThresholds = {
			5 * 1024 * 1024L,
			25 * 1024 * 1024L,
			100 * 1024 * 1024L
	};

	private static final long[] savingsThresholds = {
			250 * 1024L,
			1024 * 1024L,
			3 * 1024 * 1024L
	};

	private final PowerManager powerManager;
	private final KeyguardManager keyguardManager;
	/**
	 * Whether the savings-off notice has been dealt with since the timer last entered OFF.
	 */
	private boolean notified;
	/**
	 * Index of the next threshold to test; the array length means none remain.
	 */
	private int thresholdIndex;
	private boolean registered;

	private static DataWastedNotifier instance;

	private final RefillTimer.RefillTimerListener timerListener = new RefillTimer.RefillTimerListener() {
		@Override
		public void onTimerChanged(RefillTimer timer) {
			update();
		}
	};

	private final DataUsageTracker.UsageListener dataListener = new DataUsageTracker.UsageListener() {
		@Override
		public void onUsageChanged(boolean settled) {
			if (settled) {
				update();
			}
		}
	};

	private final HandlerTask deferredCheck = new HandlerTask() {
		@Override
		protected void execute() {
			// While the device is busy, the check reposts itself every 5 seconds instead of
			// notifying.
			if (DeviceStateMonitor.getInstance().isBusy()) {
				DataWastedNotifier.this.deferredCheck.postDelayed(5000L);
			} else {
				update();
			}
		}
	};

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			update();
		}
	};

	public static DataWastedNotifier getInstance() {
		if (instance == null) {
			instance = new DataWastedNotifier();
		}

		return instance;
	}

	private DataWastedNotifier() {
		Context context = BoostApplication.getAppContext();
		powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
	}

	public void register() {
		if (!registered) {
			registered = true;
			Context context = BoostApplication.getAppContext();

			IntentFilter screenIntentFilter = new IntentFilter();
			screenIntentFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
			context.registerReceiver(screenReceiver, screenIntentFilter);

			Meters.getInstance().getSavingsTimerMeter().addListener(timerListener);
			DataUsageTracker.getInstance().addListener(dataListener);

			update();
		}
	}

	public void unregister() {
		if (registered) {
			registered = false;
			deferredCheck.cancel2();
			DataUsageTracker.getInstance().removeListener(dataListener);
			Meters.getInstance().getSavingsTimerMeter().removeListener(timerListener);
			BoostApplication.getAppContext().unregisterReceiver(screenReceiver);
		}
	}

	/**
	 * Marks everything as already handled, so nothing more is posted until the timer leaves OFF
	 * and update() resets these fields.
	 */
	public void reset() {
		long[] savings = LegacyHooks.flagTwo ? savingsThresholds : dataThresholds;
		notified = true;
		thresholdIndex = savings.length;
	}

	private void update() {
		deferredCheck.cancel2();

		boolean savingsOff = Meters.getInstance().getSavingsTimerMeter().getLevel() == RefillTimer.TimerLevel.OFF;
		// Any level other than OFF clears the state and removes a shown notification, so the next
		// OFF period starts again from the first threshold.
		if (!savingsOff) {
			notified = false;
			thresholdIndex = 0;
			cancelNotification(BoostApplication.getAppContext());
			return;
		}

		// With the screen off or locked nothing changes; the next screen-on or user-present
		// broadcast calls back in.
		if (!isScreenOnAndUnlocked()) {
			return;
		}

		boolean deferred = DeviceStateMonitor.getInstance().isBusy();

		long wastedData = DataUsageTracker.getInstance().getMobileUsage();

		long[] thresholds = LegacyHooks.flagTwo ? savingsThresholds : dataThresholds;
		// Only one data notification is shown per pass. For example, with dataThresholds, index 0
		// and 30 MiB used, it notifies once, then the loop skips past 25 MiB and stops before 100
		// MiB with index 2.
		if (thresholdIndex < thresholds.length && wastedData >= thresholds[thresholdIndex]) {
			// A busy device defers through deferredCheck without touching the state, so the same
			// threshold is tested again on the retry.
			if (deferred) {
				deferredCheck.postDelayed(5000L);
				return;
			}

			showDataWastedNotification(wastedData);
			++thresholdIndex;

			while (thresholdIndex < thresholds.length && wastedData >= thresholds[thresholdIndex]) {
				++thresholdIndex;
			}
		}

		// The savings-off notice is considered only before any data notification in this OFF
		// period. If the device is busy, it is marked as notified without being shown, so it is
		// not retried.
		if (savingsOff && !notified && thresholdIndex == 0) {
			if (!deferred) {
				showSavingsOffNotification();
			}
			notified = true;
		}
	}

	private static void showDataWastedNotification(long wastedData) {
		Context context = BoostApplication.getAppContext();

		PendingIntent pending = LaunchIntents.createPendingIntent11(context);

		RemoteViews view = buildDataWastedView(context, wastedData);

		postNotification(context, view, pending, context.getString(R.string.v2_data_wasted));
	}

	private static void showSavingsOffNotification() {
		Context context = BoostApplication.getAppContext();

		PendingIntent pending = LaunchIntents.createPendingIntent3(context);

		RemoteViews view = buildSavingsOffView(context);

		postNotification(context, view, pending, context.getString(R.string.v2_savings_off_upper_case));
	}

	private static void cancelNotification(Context context) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(NOTIFICATION_ID);
	}

	/**
	 * Priority 1 and visibility 1 are the NotificationCompat values for high priority and public
	 * visibility. The vibration pattern waits 200 ms, then vibrates for 500 ms.
	 */
	private static void postNotification(Context context, RemoteViews view, PendingIntent pending,
										 CharSequence ticker) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.v2_sb_savings_on)
				.setContent(view)
				.setAutoCancel(true)
				.setContentIntent(pending)
				.setTicker(ticker)
				.setPriority(1)
				.setCategory("status")
				.setVisibility(1)
				.setVibrate(new long[] {200, 500});

		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(NOTIFICATION_ID, builder.build());
	}

	private static RemoteViews buildDataWastedView(Context context, long wastedData) {
		final SpannableStringBuilder dataLabel = new SpannableStringBuilder(
				context.getString(R.string.v2_wasted_data_notification_message));

		// Puts the formatted byte count in place of the %1$s placeholder in the message and
		// colours it with a fixed ARGB colour span.
		StringUtils.replaceWithSpan(dataLabel, "%1$s",
				DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(wastedData)),
				new ForegroundColorSpan(0xffc62828));

		RemoteViews view = new RemoteViews(context.getPackageName(),
				R.layout.v2_savings_off_notification2);

		view.setTextViewText(R.id.v2_notification_title,
				context.getString(R.string.v2_savings_off_upper_case));
		view.setTextViewText(R.id.v2_notification_message, dataLabel);
		return view;
	}

	private static RemoteViews buildSavingsOffView(Context context) {

		RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.v2_savings_off_notification2);

		view.setTextViewText(R.id.v2_notification_title, context.getString(R.string.v2_savings_off_upper_case));
		view.setTextViewText(
				R.id.v2_notification_message,
				context.getString(R.string.v2_savings_timer_off_notification_message));

		return view;
	}

	@SuppressWarnings("deprecation")
	private boolean isScreenOnAndUnlocked() {
		if (powerManager.isScreenOn()) {
			return isUnlocked();
		}

		return false;
	}

	@SuppressWarnings("deprecation")
	private boolean isUnlocked() {
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return false;
		}

		// Before API 16 only the restricted-input check is available, so passing it counts as
		// unlocked.
		return (Build.VERSION.SDK_INT >= 16 ? !keyguardManager.isKeyguardLocked() : true);
	}
}
