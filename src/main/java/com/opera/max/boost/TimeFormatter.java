/*
 * Builds spannable duration texts from string resources holding a %d placeholder, upper-casing the
 * label text and shrinking it with a relative-size span. getTimeLeft also returns how long until
 * the displayed text next changes, so callers can time their refresh.
 */
package com.opera.max.boost;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.opera.max.BoostApplication;
import com.opera.max.R;
import com.opera.max.util.DataUsageUtils;

public class TimeFormatter {
	public static class FormattedTime {
		public final CharSequence text;
		public final long delay;

		public FormattedTime(CharSequence text, long delay) {
			this.text = text;
			this.delay = delay;
		}
	}

	/**
	 * The unit is seconds up to one minute, then minutes unless useSeconds is set. The delay runs
	 * to the next whole unit, counting down, or counting up while refilling. For 125,400 ms
	 * without seconds, it is 5,400 ms, or 54,600 ms when refilling.
	 */
	public static FormattedTime getTimeLeft(long millis, boolean useSeconds, boolean refilling) {
		long delay = 0;
		if (millis <= 0) {
			return null;
		} else {
			long unit = 1L * 1000;
			CharSequence text = formatDuration(millis, useSeconds);
			if (millis > 60 * 1000) {
				unit *= 60;
				if (useSeconds) {
					unit /= 60;
				}
			}
			delay = millis % unit;
			if (refilling) {
				delay = unit - delay;
			}
			if (delay == 0) {
				delay = unit;
			}
			return new FormattedTime(text, delay);
		}
	}

	public static CharSequence formatDuration(long millis, boolean useSeconds) {
		if (millis < 0) {
			millis = 0;
		}
		CharSequence text;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		Resources res = BoostApplication.getAppContext().getResources();
		// From one minute on, hours appear only when non-zero and the parts after them are
		// zero-padded; for example, 3,725,000 ms with seconds gives 1, 02 and 05. Below a minute,
		// only whole seconds are shown.
		if (millis >= 60 * 1000) {
			int hours = (int)(millis / (1000 * 60 * 60));
			int minutes = (int)(millis % (1000 * 60 * 60) / (1000 * 60));
			int seconds = (int)(millis % (1000 * 60) / 1000);
			if (hours > 0) {
				appendFormatted(sb, res.getString(R.string.v2_hours_short), hours, false);
				sb.append(" ");
				appendFormatted(sb, res.getString(R.string.v2_minutes_short), minutes, true);
				if (useSeconds) {
					sb.append(" ");
					appendFormatted(sb, res.getString(R.string.v2_seconds_short), seconds, true);
				}
			} else {
				appendFormatted(sb, res.getString(R.string.v2_minutes_short), minutes, false);
				if (useSeconds) {
					sb.append(" ");
					appendFormatted(sb, res.getString(R.string.v2_seconds_short), seconds, true);
				}
			}
		} else {
			int seconds = (int)(millis / 1000);
			appendFormatted(sb, res.getString(R.string.v2_seconds_short), seconds, false);
		}
		text = sb;
		return text;
	}

	public static CharSequence formatTime(long millis) {
		if (millis < 0) {
			millis = 0;
		}
		CharSequence text;
		SpannableStringBuilder sb = new SpannableStringBuilder();
		Resources res = BoostApplication.getAppContext().getResources();
		int hours = (int)(millis / (1000 * 60 * 60));
		int minutes = (int)(millis % (1000 * 60 * 60) / (1000 * 60));
		int seconds = (int)(millis % (1000 * 60) / 1000);
		// Hours show only when non-zero, minutes when non-zero or after hours, and seconds always.
		// Each part after the first is zero-padded, so 3,600,000 ms gives 1, 00 and 00.
		if (hours > 0 || sb.length() > 0) {
			appendFormatted(sb, res.getString(R.string.v2_hours_short), hours, sb.length() > 0);
			sb.append(" ");
		}
		if (minutes > 0 || sb.length() > 0) {
			appendFormatted(sb, res.getString(R.string.v2_minutes_short), minutes, sb.length() > 0);
			sb.append(" ");
		}
		appendFormatted(sb, res.getString(R.string.v2_seconds_short), seconds, sb.length() > 0);
		text = sb;
		return text;
	}

	private static void appendFormatted(SpannableStringBuilder sb, String format, int value,
			boolean padding) {
		// Splits the format at the first %d: the text before and after it is upper-cased and
		// spanned, and the number goes between, padded to two digits when asked. With no %d, only
		// the number is appended.
		int index = format.indexOf("%d");
		if (index > 0) {
			sb.append(format.substring(0, index).toUpperCase());
			sb.setSpan(DataUsageUtils.createRelativeSizeSpan(), sb.length() - index, sb.length(),
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		sb.append(String.format(padding ? "%02d" : "%d", value));

		if (index != -1) {
			int index2 = index + "%d".length();
			if (index2 < format.length()) {
				sb.append(format.substring(index2).toUpperCase());
				sb.setSpan(DataUsageUtils.createRelativeSizeSpan(), sb.length()
						- (format.length() - index2), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

}
