/*
 * Base for services that register their concrete class with the SDK provider in onCreate, then
 * unregister it and drop queued messages in onDestroy. Handler messages reach the abstract
 * onMessage through a weak reference, so a pending message does not keep a destroyed service
 * alive.
 */
package com.meldabex.adv.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.meldabex.adv.help.init.AdvProvider;
import com.meldabex.adv.help.init.MagicSdk;

import java.lang.ref.WeakReference;

public abstract class BaseService extends Service {
	protected static boolean initialized = false;
	protected Context context;
	protected ServiceHandler handler;
	private AdvProvider provider;

	public BaseService() {
		provider = MagicSdk.getInstance().getProvider();
	}

	protected abstract void onMessage(Message message);

	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind to these services.
		return null;
	}

	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// Built with no Looper argument, so it posts to the thread that calls onCreate.
		handler = new ServiceHandler(this);
		provider.registerOnline(getClass());
	}

	public void onDestroy() {
		provider.unRegisterOnline(getClass());
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public static final class ServiceHandler extends Handler {

		private final WeakReference serviceRef;

		public ServiceHandler(BaseService service) {
			serviceRef = new WeakReference(service);
		}

		@Override
		public void handleMessage(Message message) {
			if (serviceRef != null && serviceRef.get() != null && message != null) {
				BaseService service = (BaseService) serviceRef.get();
				service.onMessage(message);
			}
		}
	}
}
