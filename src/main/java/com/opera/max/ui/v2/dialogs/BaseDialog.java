/*
 * Base for the app's dialog fragments. It reports each dialog to ScreenTracker on create and
 * destroy, and to AnalyticsTracker on every start, keyed by getScreenName. Subclasses add
 * analytics dimensions by filling the fresh maps the params methods return.
 */
package com.opera.max.ui.v2.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.opera.max.ScreenTracker;
import com.opera.max.util.AnalyticsTracker;

import java.util.HashMap;
import java.util.Map;

public class BaseDialog extends DialogFragment {
	/**
	 * With now true, the dialog is added with state loss allowed, so it can still be shown after
	 * the host has saved its state, where show's plain commit would throw.
	 */
	public void showFragment(FragmentManager fm, String tag, boolean now) {
		if (!now) {
			show(fm, tag);
		} else {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(this, tag);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenTracker.onScreenCreated(getScreenName());
	}

	@Override
	public void onStart() {
		super.onStart();

		AnalyticsTracker.trackScreen(getActivity(), getScreenName(), getAnalyticsParams(), getExtraParams());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ScreenTracker.onScreenDestroyed(getScreenName());
	}

	protected String getScreenName() {
		return getClass().getSimpleName();
	}

	protected Map getAnalyticsParams() {
		return new HashMap();
	}

	protected Map getExtraParams() {
		return new HashMap();
	}
}
