/*
 * Base for non-UI ad components whose messages are delivered on the main thread to the abstract
 * onMessage, through a handler that holds the component only weakly. Queued messages are cleared
 * in onDestroy and again at finalization.
 */
package com.meldabex.adv.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.meldabex.adv.help.init.MagicSdk;

import java.lang.ref.WeakReference;

public abstract class BaseAdvComponent {
	/**
	 * Both static fields are read once, when this class first loads, so they keep whatever
	 * MagicSdk returned at that moment.
	 */
	protected static final MagicSdk sdk = MagicSdk.getInstance();
	protected static final Context appContext = MagicSdk.getInstance().getContext();
	protected OwnerHandler handler;

	public BaseAdvComponent() {
		// Bound to the main looper, so onMessage runs on the main thread whichever thread
		// constructs the component.
		handler = new OwnerHandler(this, Looper.getMainLooper());
	}

	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}

	protected abstract void onMessage(Message message);

	@Override
	protected void finalize() throws Throwable {
		handler.removeCallbacksAndMessages(null);
		super.finalize();
	}

	public static final class OwnerHandler extends Handler {
		private final WeakReference owner;

		public OwnerHandler(BaseAdvComponent component, Looper looper) {
			super(looper);
			owner = new WeakReference(component);
		}

		@Override
		public void handleMessage(Message message) {
			if (owner != null && owner.get() != null && message != null) {
				((BaseAdvComponent) owner.get()).onMessage(message);
			}
		}
	}
}
