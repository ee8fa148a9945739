/*
 * A MessageHandler tied to a fixed target object, which MessageRegistry matches by identity.
 */
package com.opera.max.util;

public abstract class TargetedMessage extends MessageHandler {

	private final Object target;

	public TargetedMessage(Object target) {
		this.target = target;
	}

	public Object getTarget() {
		return target;
	}

}
