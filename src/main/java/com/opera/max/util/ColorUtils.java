/*
 * Color arithmetic on packed ARGB ints: per-channel linear blending, scaling of an existing alpha,
 * and a gradient builder. The builder collects (offset, color) stops in two parallel lists and
 * hands those same lists to an interpolator. The interpolator checks the lists once when it is
 * built. On each lookup it finds the segment holding the value and blends that segment's two end
 * colors.
 */
package com.opera.max.util;

import android.graphics.Color;

import java.util.ArrayList;

public class ColorUtils {

	// blends two colors A and B according to alpha:
	// result = (1 - alpha) * A + alpha * B
	public static int blend(float alpha, int color1, int color2) {
		return Color.argb(
				interpolate(alpha, Color.alpha(color1), Color.alpha(color2)),
				interpolate(alpha, Color.red(color1), Color.red(color2)),
				interpolate(alpha, Color.green(color1), Color.green(color2)),
				interpolate(alpha, Color.blue(color1), Color.blue(color2)));
	}

	/**
	 * The cast truncates toward zero, so blend(0.5f, 0, 255) gives 127 for each channel. An alpha
	 * outside 0 to 1 extrapolates past the endpoints.
	 */
	public static int interpolate(float alpha, int low, int high) {
		return (int)(low + (high - low) * alpha);
	}

	/**
	 * Multiplies the color's existing alpha by the clamped factor instead of replacing it: an
	 * alpha of 128 with a factor of 0.5 gives 64. The RGB bits are left unchanged.
	 */
	public static int withAlpha(int color, float alpha) {
		if (alpha < 0.0f)
			alpha = 0.0f;
		else if (alpha > 1.0f)
			alpha = 1.0f;
		int a = Color.alpha(color);
		a = Math.round(a * alpha);
		return (a & 255) << 24 | (color & 0x00FFFFFF);
	}

	public static interface ColorInterpolator {
		int colorAt(float value);
	}

	public static class GradientBuilder {

		public GradientBuilder addStop(float offset, int color) {
			stops.add(Float.valueOf(offset));
			colors.add(Integer.valueOf(color));
			return this;
		}

		public ColorInterpolator build() {
			return new GradientInterpolator(stops, colors);
		}

		/**
		 * These are parallel lists, so entry i of stops pairs with entry i of colors.
		 */
		final ArrayList stops = new ArrayList();
		final ArrayList colors = new ArrayList();
	}

	private static class GradientInterpolator implements ColorInterpolator {
		@Override
		public int colorAt(float value) {
			// Walks the segments from the first one, and rescales the value into the 0 to 1 range
			// of the first segment whose right offset is not below it. Example with stops 0, 0.5
			// and 1: a value of 0.75 passes 0.5, becomes (0.75-0.5)/0.5 = 0.5, and blends colors 1
			// and 2 equally.
			int index = 1;
			float left = 0.0f;
			for (; index < stops.size(); ++index) {
				float right = ((Float)stops.get(index)).floatValue();
				if (value <= right) {
					value = (value - left) / (right - left);
					break;
				}
				left = right;
			}

			return android.support.v4.graphics.ColorUtils.blendARGB(((Integer)colors.get(index - 1)).intValue(), ((Integer)colors.get(index)).intValue(), value);
		}

		private GradientInterpolator(ArrayList stops, ArrayList colors) {
			// Requires at least two stops, a first offset of exactly 0, a last offset of exactly
			// 1, and one color per stop; otherwise it throws IllegalArgumentException.
			if (stops.size() < 2 || ((Float)stops.get(0)).floatValue() != 0.0f
					|| ((Float)stops.get(stops.size() - 1)).floatValue() != 1.0f
					|| stops.size() != colors.size())
				throw new IllegalArgumentException();
			this.stops = stops;
			this.colors = colors;
		}

		private final ArrayList stops;
		private final ArrayList colors;
	}
}
