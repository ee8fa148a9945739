/*
 * Maps an integer level to a packed ARGB color, so callers can look up a color for a level.
 */
package com.opera.max.util;

public interface ColorMapper {
	public int map(int level);
}
