/*
 * Receives one object; the registries here implement it to act on an entry found by its target.
 */
package com.opera.max.util;

public interface Consumer {
	void accept(Object from);
}
