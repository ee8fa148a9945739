/*
 * Builds the localized messages shown on the boost screen. Each builder returns null when the size
 * or count is below its minimum, so callers must handle null. Data sizes get a unit, are wrapped
 * in a span and go into the "%1$s" placeholder of a resource string. App counts go through plural
 * resources.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.text.SpannableStringBuilder;

import com.opera.max.R;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;

public class BoostMessages {
    public static CharSequence getOptimalMessage(Context c) {
        return c.getString(R.string.v2_all_apps_optimal);
    }

    public static CharSequence getBoostAppsMessage(Context c) {
        return c.getString(R.string.v2_press_to_boost_apps);
    }

    /**
     * Returns null below 1 MiB (1024 * 1024 = 1,048,576 bytes). For example, 500,000 bytes gives
     * null and 2,000,000 bytes gives the formatted saved-data message.
     */
    public static CharSequence getDataSavedText(Context context, long bytes) {
        SpannableStringBuilder ssb = null;

        if (bytes >= 1024 * 1024) {
            ssb = new SpannableStringBuilder(context.getString(R.string.v2_data_saved));
            StringUtils.replacePlaceholder(ssb, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(bytes)),
                    null);
        }

        return ssb;
    }

    /**
     * Needs both at least 1 KiB and at least one app. The byte count only gates the message; it is
     * not shown in the text.
     */
    public static CharSequence getBoostedAppsText(Context context, long bytes, int count) {
        CharSequence text = null;

        if (bytes >= 1024 && count >= 1) {
            text = context.getResources().getQuantityString(
                    R.plurals.v2_boosted_apps, count, count);
        }

        return text;
    }

    /**
     * The threshold here is 1 KiB, lower than the 1 MiB used for saved data. So 10,000 bytes
     * yields a used-data message but no saved-data one.
     */
    public static CharSequence getDataUsedText(Context context, long bytes) {
        SpannableStringBuilder ssb = null;

        if (bytes >= 1024) {
            ssb = new SpannableStringBuilder(context.getString(R.string.v2_data_used));
            StringUtils.replacePlaceholder(ssb, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(bytes)),
                    null);
        }

        return ssb;
    }

    /**
     * A count of zero or less returns null. Otherwise it picks the boosted or boostable plural,
     * passing count both as the quantity and as the format argument.
     */
    public static CharSequence getAppsCountText(Context context, int count, boolean isBoosted) {
        CharSequence text = null;

        if (count >= 1) {
            text = isBoosted ? context.getResources().getQuantityString(
                    R.plurals.v2_boosted_apps, count, count) : context.getResources().getQuantityString(
                    R.plurals.v2_boostable_apps, count, count);
        }

        return text;
    }
}
