/*
 * Each notification from the ApplicationManager observable is reposted as a Runnable, so
 * onManagerChanged runs later, once per notification, between startListening and stopListening.
 */
package com.opera.max.web;

import android.content.Context;
import android.os.Handler;

import java.util.Observable;
import java.util.Observer;

// Forwards ApplicationManager changes to onManagerChanged on the handler's thread
public abstract class ManagerObserver extends ApplicationManager.ChangeObserver {

	/**
	 * Binds to the looper of the constructing thread, so instances must be created on a thread
	 * that has one.
	 */
	private final Handler handler = new Handler();

	public ManagerObserver(Context context) {
		super(context);
	}

	private final Observer observer = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					onManagerChanged(manager);
				}
			});
		}

	};

	public void startListening() {
		addObserver(observer);
	}
	
	public void stopListening() {
		removeObserver(observer);
	}

	public abstract void onManagerChanged(ApplicationManager manager);
}
