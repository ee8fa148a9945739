/*
 * Chooses colors for a value from 0 to 100 by the RefillTimer level it falls into. getScheme
 * returns one of two shared fixed mappers, which give a low, medium or high color per level.
 * getSchemeForLevel instead builds a new ValueCurve on each call, and its start and end colors and
 * intermediate stops depend on the level of the given value. The alternate flag picks a second
 * palette in both paths.
 */
package com.opera.max.util;

import android.util.Pair;

import com.opera.max.boost.RefillTimer;

public class ColorSchemes {
	/**
	 * Immutable and shared, so one instance serves all callers; the colors are given in low,
	 * medium, high order.
	 */
	private final static ColorMapper defaultScheme = new FixedColorScheme(0xFFC62828, 0xFFEF6C00, 0xFF7CB342);
	
	private final static ColorMapper alternateScheme = new FixedColorScheme(0xFFB22424, 0xFFD76100, 0xFF6FA13B);
	
	private static class FixedColorScheme implements ColorMapper {
		private final int lowColor;
		private final int mediumColor;
		private final int highColor;

		public FixedColorScheme(int lowColor, int mediumColor, int highColor) {
			this.lowColor = lowColor;
			this.mediumColor = mediumColor;
			this.highColor = highColor;
		}

		@Override
		public int map(int value) {
			int color;
			// The value is placed within the range 0 to 100. OFF and LOW both get the low color,
			// and any level other than OFF, LOW or MEDIUM falls to the high color.
			switch (RefillTimer.TimerLevel.fromFraction(value, 0, 100)) {
			case OFF:
			case LOW:
				color = lowColor;
				break;
			case MEDIUM:
				color = mediumColor;
				break;
			default:
				color = highColor;
				break;
			}

			return color;
		}
	}
	
	public static ColorMapper getScheme(boolean alternate) {
		return alternate ? alternateScheme : defaultScheme;
	}

	public static ColorMapper getSchemeForLevel(int value, boolean alternate) {
		ColorMapper colorMapper;

		// The level of value picks the curve: OFF or LOW gets three stops, MEDIUM gets one stop at
		// 0.6, and any other level gets equal start and end colors with no stops.
		RefillTimer.TimerLevel timerLevel = RefillTimer.TimerLevel.fromFraction(value, 0, 100);

		if (timerLevel == RefillTimer.TimerLevel.OFF || timerLevel == RefillTimer.TimerLevel.LOW) {
			if (alternate) {
				// ValueCurve receives the value and 100, then the start and end colors, then
				// optional (fraction, color) stops.
				colorMapper =  new ValueCurve(
						value, 100,
						0xFFB22424,
						0xFF6FA13B,
						Pair.create(0.3f, 0xFFCF4216),
						Pair.create(0.5f, 0xFFD76100),
						Pair.create(0.8f, 0xFF8E8D20));
			} else {
				colorMapper =  new ValueCurve(
						value, 100,
						0xFFC62828,
						0xFF7CB342,
						Pair.create(0.3f, 0xFFE64A19),
						Pair.create(0.5f, 0xFFEF6C00),
						Pair.create(0.8f, 0xFF9E9D24));
			}
		} else if (timerLevel == RefillTimer.TimerLevel.MEDIUM) {
			if (alternate) {
				colorMapper =  new ValueCurve(
						value, 100,
						0xFFD76100,
						0xFF6FA13B,
						Pair.create(0.6f, 0xFF8E8D20));
			} else {
				colorMapper =  new ValueCurve(
						value, 100,
						0xFFEF6C00,
						0xFF7CB342,
						Pair.create(0.6f, 0xFF9E9D24));
			}
		} else {
			if (alternate) {
				colorMapper =  new ValueCurve(
						value, 100,
						0xFF6FA13B,
						0xFF6FA13B);
			} else {
				colorMapper =  new ValueCurve(
						value, 100,
						0xFF7CB342,
						0xFF7CB342);
			}
		}

		return colorMapper;
	}
}
