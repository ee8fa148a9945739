/*
 * A HandlerTask carrying a fixed target object. TaskRegistry matches tasks by this target, and
 * Scheduler's tick keeps its TimeoutListener there.
 */
package com.opera.max.util;

import android.os.Looper;

public abstract class TargetedTask extends HandlerTask {

	private final Object target;

	public TargetedTask(Object target) {
		this.target = target;
	}

	public TargetedTask(Object target, Looper looper) {
		super(looper);
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}

}
