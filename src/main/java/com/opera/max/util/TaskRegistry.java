/*
 * Keeps a synchronized list of TargetedTasks and posts each of them at once. It finds a task by
 * target identity (==) to cancel it, and either drops it or keeps it registered.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class TaskRegistry implements Consumer {

	private final List<TargetedTask> tasks = new ArrayList<TargetedTask>();

	public synchronized void add(TargetedTask task) {
		tasks.add(task);
	}

	/**
	 * Only the first task with that target is cancelled and removed. Returns false when nothing
	 * matched.
	 */
	public synchronized boolean remove(Object target) {
		for (int i=0; i < tasks.size(); i++) {
			TargetedTask task = tasks.get(i);
			if (task.getTarget() == target) {
				task.cancel2();
				tasks.remove(i);
				return true;
			}
		}
		return false;
	}

	public synchronized void postAll() {
		for (TargetedTask task : tasks)
			task.post2();
	}

	/**
	 * Cancels the first matching task but keeps it registered, so a later postAll posts it again.
	 */
	@Override
	public synchronized void accept(Object target) {
		for (TargetedTask task : tasks) {
			if (task.getTarget() == target) {
				task.cancel2();
				break;
			}
		}
	}

}
