/*
 * Base for activities that register their concrete class with the SDK provider when created and
 * unregister it when destroyed, and that receive Handler messages through the abstract onMessage.
 * The handler holds the activity only weakly, and onDestroy clears its queue, so queued messages
 * neither keep a finished activity alive nor reach it afterward.
 */
package com.meldabex.adv.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.meldabex.adv.help.init.AdvProvider;
import com.meldabex.adv.help.init.MagicSdk;

import java.lang.ref.WeakReference;

public abstract class BaseActivity extends FragmentActivity {
	/**
	 * Static, so one flag is shared by every subclass.
	 */
	protected static boolean initialized = false;
	protected Context context;
	protected ActivityHandler handler;
	private AdvProvider provider;

	public BaseActivity() {
		provider = MagicSdk.getInstance().getProvider();
	}

	protected abstract void onMessage(Message message);

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		context = getApplicationContext();
		// Built with no Looper argument, so it posts to the thread that runs onCreate.
		handler = new ActivityHandler(this);
		provider.registerOnline(getClass());
	}

	@Override
	protected void onDestroy() {
		provider.unRegisterOnline(getClass());
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public static final class ActivityHandler extends Handler {

		private final WeakReference activityRef;

		public ActivityHandler(BaseActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message message) {
			if (activityRef != null && activityRef.get() != null && message != null) {
				BaseActivity activity = (BaseActivity) activityRef.get();
				activity.onMessage(message);
			}
		}
	}
}
