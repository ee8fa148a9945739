/*
 * Adapts a Consumer into a Callback by binding a value up front and passing it to accept when
 * onComplete runs.
 */
package com.opera.max.util;

public class ConsumerCallback implements Callback {

	private final Consumer consumer;
	private final Object value;

	public ConsumerCallback(Consumer consumer, Object value) {
		this.consumer = consumer;
		this.value = value;
	}

	@Override
	public void onComplete() {
		consumer.accept(value);
	}
}
