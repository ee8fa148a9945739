/*
 * Keeps a synchronized list of TargetedMessage handlers and sends one message to each of them. It
 * finds an entry by target identity (==), either to clear its pending messages or to drop it.
 */
package com.opera.max.util;

import java.util.ArrayList;
import java.util.List;

public class MessageRegistry implements Consumer {

	private final List<TargetedMessage> messages = new ArrayList<TargetedMessage>();

	public synchronized void add(TargetedMessage task) {
		messages.add(task);
	}

	/**
	 * Only the first entry with that target is affected: removeMessages(0) is called on it and it
	 * is removed. Returns false when nothing matched.
	 */
	public synchronized boolean remove(Object target) {
		for (int i=0; i < messages.size(); i++) {
			TargetedMessage task = messages.get(i);
			if (task.getTarget() == target) {
				task.removeMessages(0);
				messages.remove(i);
				return true;
			}
		}
		return false;
	}

	public synchronized void dispatch(Object from, int what) {
		for (TargetedMessage message : messages)
			message.sendMessageNow(0, what, 0, from);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	/**
	 * Like remove, but the entry stays registered and still receives later dispatches.
	 */
	@Override
	public synchronized void accept(Object target) {
		for (TargetedMessage task : messages) {
			if (task.getTarget() == target) {
				task.removeMessages(0);
				break;
			}
		}
	}

}
