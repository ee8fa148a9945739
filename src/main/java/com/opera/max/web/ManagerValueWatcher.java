/*
 * Passes on only changes whose getStateKey differs from the last key seen; the key is first read
 * at construction, so a notification that leaves it unchanged never reaches onValueChanged.
 */
package com.opera.max.web;

import android.content.Context;

import com.opera.max.util.StringUtils;

public abstract class ManagerValueWatcher extends ManagerObserver {

	private String lastValue;
	
	public ManagerValueWatcher(Context context) {
		super(context);
		lastValue = ApplicationManager.getInstance(context).getStateKey();
	}
	
	@Override
	public void onManagerChanged(ApplicationManager manager) {
		String currentValue = manager.getStateKey();
		if (!StringUtils.equal(lastValue, currentValue)) {
			lastValue = currentValue;
			onValueChanged(manager);
		}
	}
	
	public abstract void onValueChanged(ApplicationManager manager);

}
