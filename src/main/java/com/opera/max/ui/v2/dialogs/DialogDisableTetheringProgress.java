/*
 * Shows a progress dialog while tethering is turned off and closes it once tethering reports
 * disabled, but never sooner than three seconds after creation. onCreate records the start time
 * and registers a tethering listener. Both the initial check and each change event go through
 * finishAfterMinimumDelay, which either finishes at once or posts a delayed finish. onDestroy
 * cancels any pending task and unregisters the listener.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.TetheringManager;

public class DialogDisableTetheringProgress extends BoostBaseActivity {

	/**
	 * Minimum time on screen in milliseconds, measured from onCreate.
	 */
	private static final int EXPIRE_TIMEOUT_MS = 3000;

	public static void startIfActive(Context context) {
		if (TetheringManager.getInstance(context).isTetheringEnabled())
			start(context);
	}

	public static void start(Context context) {
		Intent intent = new Intent(context, DialogDisableTetheringProgress.class);
		context.startActivity(intent);
	}

	/**
	 * Keeps the delayed finish from being posted more than once when several change events arrive.
	 */
	private boolean timerScheduled;
	private long startTime;
	private TetheringManager tetheringManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tetheringManager = TetheringManager.getInstance(this);

		// elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the delay.
		startTime = SystemClock.elapsedRealtime();

		setContentView(R.layout.v2_dialog_modal_in_progress);
		DialogViews.setMessageRes(this, R.string.v2_disabling_tethering);

		tetheringManager.addListener(tetheringListener);

		// Tethering may already be off before the listener was added, in which case no change
		// event would ever arrive.
		if (!tetheringManager.isTetheringEnabled())
			finishAfterMinimumDelay();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		timeoutTimer.cancel2();
		tetheringManager.removeListener(tetheringListener);
	}

	private final TetheringManager.TetheringListener tetheringListener = new TetheringManager.TetheringListener() {
		@Override
		public void onTetheringChanged() {
			if (!tetheringManager.isTetheringEnabled())
				finishAfterMinimumDelay();
		}
	};

	private final HandlerTask timeoutTimer = new HandlerTask() {
		@Override
		protected void execute() {
			finish();
		}
	};

	// Keeps the progress dialog visible for at least EXPIRE_TIMEOUT_MS before finishing.
	private final void finishAfterMinimumDelay() {
		if (!timerScheduled) {
			// Example: tethering goes off 1200 ms after start, leaving 3000 - 1200 = 1800 ms, so
			// the finish is posted 1800 ms later. At or past 3000 ms it finishes at once.
			long remainingTime = startTime + EXPIRE_TIMEOUT_MS - SystemClock.elapsedRealtime();
			if (remainingTime > 0) {
				timeoutTimer.postDelayed(remainingTime);
				timerScheduled = true;
			} else {
				finish();
			}
		}
	}
}
