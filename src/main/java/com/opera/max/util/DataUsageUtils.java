/*
 * Formats byte counts into localized size strings and builds spanned text in which the part after
 * the last space gets its own size or color. formatSize and formatSizeWithPrecision first scale by
 * the larger of two values. They fall back to the value's own scale when that result is empty or
 * reads as zero, and both paths end in formatSizeInternal, which picks a divider and asks
 * unitLabel for the unit string. The span helpers all pass through appendSpanAtLastSpace. Two
 * enums carry display choices between screens as serializable Bundle and Intent extras.
 */
package com.opera.max.util;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Pair;

import com.opera.max.BoostApplication;
import com.opera.max.R;
import com.opera.max.web.WebUsageMonitors;
import com.opera.max.web.ForegroundAppMonitor;
import com.opera.max.web.LocaleUtils;

import java.util.regex.Pattern;

public class DataUsageUtils {
    /**
     * Compiled once when the class loads, and left null if compiling throws, because
     * compileSizePattern swallows the error.
     */
    private static Pattern sizePattern = compileSizePattern();

    /**
     * Bytes-or-percent choice that toggle flips. Both write methods use the same extra key, so an
     * Intent's extras bundle can be handed to readFromBundle.
     */
    public static enum DisplayFormat {
        BYTES,
        PERCENTS;

        public boolean isBytes() {
            return this == BYTES;
        }

        public boolean isPercents() {
            return this == PERCENTS;
        }

        public DisplayFormat toggle() {
            return isBytes() ? PERCENTS : BYTES;
        }

        public void writeToBundle(Bundle bundle) {
            bundle.putSerializable("EXTRA_DISPLAY_FORMAT", this);
        }

        public void writeToIntent(Intent intent) {
            intent.putExtra("EXTRA_DISPLAY_FORMAT", this);
        }

        /**
         * Returns defaultFormat when the bundle is null or holds nothing under the key.
         */
        public static DisplayFormat readFromBundle(Bundle bundle, DisplayFormat defaultFormat) {
            if (bundle != null) {
                DisplayFormat result = (DisplayFormat) bundle.getSerializable("EXTRA_DISPLAY_FORMAT");
                if (result != null)
                    return result;
            }
            return defaultFormat;
        }
    }

    public static enum DisplayVariant {
        USAGE_AND_SAVINGS,
        WASTED_DATA,
        FG_AND_BG;

        public boolean isUsageAndSavings() {
            return this == USAGE_AND_SAVINGS;
        }

        public boolean isFgAndBg() {
            return this == FG_AND_BG;
        }

        public boolean isWastedData() {
            return this == WASTED_DATA;
        }

        /**
         * True only while FG_AND_BG is selected and the foreground app monitor is enabled; the
         * variant alone is not enough.
         */
        public boolean isFgAndBgActive() {
            return isFgAndBg() && ForegroundAppMonitor.getInstance().isEnabled();
        }

        public static DisplayVariant defaultVariant() {
            return USAGE_AND_SAVINGS;
        }

        public boolean isDefault() {
            return this == defaultVariant();
        }

        /**
         * The cycle order depends on the foreground monitor. With it enabled the cycle is
         * USAGE_AND_SAVINGS, WASTED_DATA, USAGE_AND_SAVINGS, and with it disabled FG_AND_BG
         * follows WASTED_DATA. FG_AND_BG always returns to USAGE_AND_SAVINGS.
         */
        public DisplayVariant next() {
            if (isUsageAndSavings())
                return WASTED_DATA;
            else if (isWastedData() && !ForegroundAppMonitor.getInstance().isEnabled())
                return FG_AND_BG;
            else
                return USAGE_AND_SAVINGS;
        }

        public void writeToBundle(Bundle bundle) {
            bundle.putSerializable("EXTRA_DISPLAY_VARIANT", this);
        }

        public void writeToIntent(Intent intent) {
            intent.putExtra("EXTRA_DISPLAY_VARIANT", this);
        }

        /**
         * Uses the same null and missing-key fallback as DisplayFormat.readFromBundle.
         */
        public static DisplayVariant readFromBundle(Bundle bundle, DisplayVariant defaultVariant) {
            if (bundle != null) {
                DisplayVariant result = (DisplayVariant) bundle.getSerializable("EXTRA_DISPLAY_VARIANT");
                if (result != null)
                    return result;
            }
            return defaultVariant;
        }
    }

    /**
     * Used only in Arabic locales, through createAbsoluteSizeSpan.
     */
    private static class ArabicAbsoluteSizeSpan extends AbsoluteSizeSpan {
        public ArabicAbsoluteSizeSpan(int size) {
            super(size);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The shift is computed before super changes the text size, so descent() reflects the
            // paint's previous size, not the span's.
            adjustBaseline(ds);
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            adjustBaseline(ds);
            super.updateDrawState(ds);
        }
    }

    private static class ArabicRelativeSizeSpan extends RelativeSizeSpan {
        public ArabicRelativeSizeSpan(float proportion) {
            super(proportion);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // As in the absolute variant, descent() is read before the proportion is applied, so
            // the shift follows the unscaled size.
            adjustBaseline(ds);
            super.updateDrawState(ds);
        }

        @Override
        public void updateMeasureState(TextPaint ds) {
            adjustBaseline(ds);
            super.updateMeasureState(ds);
        }
    }

    // Shifts the baseline by 55% of the font descent.
    private static void adjustBaseline(TextPaint ds) {
        // The amount is subtracted from any existing baselineShift, so it stacks with other
        // baseline spans on the same paint. With a descent of 10 px, the shift drops by 5.5.
        ds.baselineShift -= ds.descent() * 0.55f;
    }

    /**
     * Returning CharacterStyle lets callers take the locale-appropriate subclass without knowing
     * which one it is.
     */
    public static CharacterStyle createAbsoluteSizeSpan(int size) {
        if (LocaleUtils.isArabicLocale()) {
            // Arabic locale uses a span with an adjusted baseline.
            return new ArabicAbsoluteSizeSpan(size);
        }

        return new AbsoluteSizeSpan(size);
    }

    public static CharacterStyle createRelativeSizeSpan() {
        if (LocaleUtils.isArabicLocale()) {
            // Arabic locale uses a smaller proportion and an adjusted baseline.
            return new ArabicRelativeSizeSpan(0.6f);
        }

        // Outside Arabic locales, the spanned part is drawn at 70% of the surrounding text size.
        return new RelativeSizeSpan(0.7f);
    }

    /**
     * Values under 1 KB become 0: 1023 becomes 0 and 1024 stays 1024. Negative values also fall
     * below the threshold and become 0.
     */
    public static final long clampBelowKilobyte(long size) {
        if (size < 1024)
            return 0;
        return size;
    }

    public static final long clampBillableSize(WebUsageMonitors.ByteCounts counts) {
        // Only the transmitted surplus counts here, and amounts under 1 KB are dropped.
        return clampBelowKilobyte(counts.getTxSurplus());
    }

    public static CharSequence formatAbsoluteSize(boolean split, String text, int size) {
        // Returns null when split is false, unlike formatColored, which then still returns the
        // plain text.
        return split ? appendSpanAtLastSpace(null, text, false, createAbsoluteSizeSpan(size)) : null;
    }

    public static CharSequence formatWithSpan(boolean split, String text) {
        return formatRelativeSize(split, text, false);
    }

    public static CharSequence formatRelativeSize(boolean split, String text, boolean appendNewLine) {
        // Returns null when text is null or split is false. appendNewLine moves the part after the
        // last space onto its own line.
        return text != null && split ?
                appendSpanAtLastSpace(null, text, appendNewLine, createRelativeSizeSpan())
                : null;
    }

    public static CharSequence formatColored(boolean split, String text, int color) {
        // When split is set, the part after the last space is also shrunk by the relative size
        // span before coloring.
        SpannableStringBuilder result = split ?
                appendSpanAtLastSpace(null, text, false, createRelativeSizeSpan())
                : new SpannableStringBuilder(text);

        // The color span covers the whole result, including the shrunken tail.
        result.setSpan(new ForegroundColorSpan(color), 0, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    /**
     * Appends text to an existing builder. The span covers only what follows the last space inside
     * text, never the earlier builder content.
     */
    public static void appendSpan(SpannableStringBuilder builder, String text, Object span) {
        appendSpanAtLastSpace(builder, text, false, span);
    }

    /**
     * Positions are offset by the builder's prior length, so the space index found in text maps
     * into result. For example, a builder holding "Total: " (7 chars) plus "12 MB" puts the space
     * at 9. In a non-Arabic locale that space is deleted, giving "Total: 12MB" with the span on 9
     * to 11, which is "MB". Text without a space is appended unchanged, and no span is set.
     */
    private static SpannableStringBuilder appendSpanAtLastSpace(SpannableStringBuilder result, String text, boolean insertNewLine, Object span) {
        int pos = 0;

        if (result == null) {
            result = new SpannableStringBuilder(text);
        } else {
            pos = result.length();
            result.append(text);
        }

        int spaceCharPos = text.lastIndexOf(' ');
        if (spaceCharPos != -1) {
            pos += spaceCharPos;

            // A replacement keeps one character in place, so pos steps past it and the span starts
            // after the newline or right-to-left mark. A deletion leaves pos already on the first
            // character after the removed space.
            if (insertNewLine) {
                result.replace(pos, pos + 1, "\n");
                pos += 1;
            } else if (LocaleUtils.isArabicLocale()) {
                result.replace(pos, pos + 1, "\u200F"); // right-to-left mark
                pos += 1;
            } else
                result.delete(pos, pos + 1);
            if (span != null) {
                result.setSpan(span, pos, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return result;
    }

    /**
     * Any Throwable from compiling is printed and swallowed, leaving the result null.
     */
    private static Pattern compileSizePattern() {
        Pattern result = null;
        try {
            result = Pattern.compile(".*\\d+ (B|KB|MB|GB).*");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A result counts as unknown when it is empty, or when a positive value was rounded to a
     * string starting with "0 ", which means the chosen scale was too coarse for it.
     */
    public static boolean isUnknownSize(long value, String formattedText) {
        return StringUtils.isEmpty(formattedText) || (value > 0 && formattedText.startsWith("0 "));
    }

    public static String formatSize(long value, long valueForPrecision) {
        return formatSizeWithPrecision(value, valueForPrecision, -1);
    }


    /**
     * For example, 300 bytes against a valueForPrecision of 5 MB is scaled by MB and rounds to a
     * zero count. It is then redone on its own scale, where 300 is below 512 and stays in plain
     * bytes.
     */
    public static String formatSizeWithPrecision(long value, long valueForPrecision, int precision) {
        String result = formatSizeMaxPrecision(value, valueForPrecision, precision);
        if (isUnknownSize(value, result)) {
            result = formatSizeWithUnitPrecision(value, precision);
        }
        return result;
    }

    public static String formatSizeWithUnit(long value) {
        return formatSizeInternal(value, value, true, -1);
    }

    public static String formatSizeWithUnitPrecision(long value, int precision) {
        return formatSizeInternal(value, value, true, precision);
    }

    public static String formatSizeMax(long value, long valueForPrecision) {
        // Scales by whichever of the two values is larger, so a small value shares the unit of a
        // larger companion figure.
        return formatSizeInternal(value, valueForPrecision > value ? valueForPrecision : value, true, -1);
    }

    public static String formatSizeMaxPrecision(long value, long valueForPrecision, int precision) {
        return formatSizeInternal(value, valueForPrecision > value ? valueForPrecision : value, true, precision);
    }

    /**
     * Divides by the unit chosen from valueForPrecision, then either rounds to a whole number or
     * appends up to |precision| decimal digits. Negative precision shows the fraction only when it
     * is nonzero. Positive precision keeps zero digits but gives up one digit at 10 units or more.
     * Values of 100 units or more never get a fraction.
     */
    static String formatSizeInternal(long value, long valueForPrecision, boolean showUnit, int precision) {
        String result;
        // Negative counts render as "?" with no unit appended.
        if (value < 0) {
            result = "?";
        } else {
            // A precision of zero is treated like -1, which gives one optional decimal digit.
            if (precision == 0) {
                precision = -1;
            }
            // The 1 GB and 1 MB thresholds pick their own units, but anything from 512 bytes up is
            // shown in KB, so 600 bytes rounds up to 1 KB. Below 512, the value stays in bytes.
            long divider = valueForPrecision >= 1024 * 1024 * 1024 ? 1024 * 1024 * 1024 :
                    (valueForPrecision >= 1024 * 1024 ? 1024 * 1024 :
                            (valueForPrecision >= 512 ? 1024 : 1));
            long remainder = value / divider;
            long divider_mod = value - remainder * divider;
            // Bytes and kilobytes round half up to a whole number, unless a positive precision was
            // requested for a value under 100 units.
            if ((divider == 1024 || divider == 1) && (precision < 0 || remainder >= 100)) {
                remainder += 2 * divider_mod < divider ? 0 : 1;
                result = StringUtils.formatNumber(remainder);
            } else {
                // The fraction digits are the remainder scaled by 10^|precision| and rounded. For
                // 1.5 MB with precision -1, that is round(524288 * 10 / 1048576) = 5, giving "1",
                // the separator, then "5".
                double multiplier = Math.pow(10, Math.abs(precision));
                long divider_mod_approx = Math.round(divider_mod * multiplier / divider);
                // Rounding can reach the full multiplier. For example, 1.96 MB gives 10 tenths,
                // which carries into the whole part as 2 with a fraction of 0.
                remainder = (long)(remainder + divider_mod_approx / multiplier);
                divider_mod = (long)(divider_mod_approx % multiplier);

                if (remainder >= 100) {
                    result = StringUtils.formatNumber(remainder);
                } else {
                    if (precision > 0) {
                        // At 10 units or more, one decimal digit is dropped. With precision 2,
                        // 12.34 keeps round(34 / 10) = 3 and becomes 12.3.
                        if (remainder >= 10) {
                            --precision;
                            divider_mod = Math.round(divider_mod / 10D);
                        }

                        // Precision 1 at 10 units or more reaches zero here, so the value shows as
                        // a whole number.
                        if (precision == 0) {
                            result = StringUtils.formatNumber(remainder);
                        } else {
                            // The %0Nd pattern pads with leading zeros, so 1.05 keeps its zero
                            // instead of reading as 1.5.
                            String divider_mod_string = String.format(
                                    "%0" + Math.abs(precision) + "d",
                                    divider_mod);

                            result = StringUtils.formatNumber(remainder)
                                    + LocaleUtils.getDecimalSeparator() + divider_mod_string;
                        }
                    } else {
                        // Negative precision drops a zero fraction, so 2.0 MB prints as "2".
                        if (divider_mod > 0) {
                            String divider_mod_string = String.format(
                                    "%0" + Math.abs(precision) + "d",
                                    divider_mod);

                            result = StringUtils.formatNumber(remainder)
                                    + LocaleUtils.getDecimalSeparator() + divider_mod_string;
                        } else {
                            result = StringUtils.formatNumber(remainder);
                        }
                    }
                }
            }

            if (showUnit) {
                // The unit comes from the same divider used for scaling, so the number and the
                // label always agree.
                result += " " + unitLabel(divider);
            }
        }

        return result;
    }

    /**
     * Maps a divider to its localized unit string; any divider below 1024 gets the bytes label.
     */
    public static String unitLabel(long divider) {
        Resources res = BoostApplication.getAppContext().getResources();

        return divider >= 1024 * 1024 * 1024 ? res.getString(R.string.v2_unit_gigabytes) :
                divider >= 1024 * 1024 ? res.getString(R.string.v2_unit_megabytes) :
                        divider >= 1024 ? res.getString(R.string.v2_unit_kilobytes) :
                                res.getString(R.string.v2_unit_bytes);
    }

    /**
     * Compares with equals and treats two nulls as a match. An empty array yields false, and a
     * null array throws.
     */
    public static boolean containsObject(Object[] items, Object lookingFor) {
        boolean contains = false;
        for (Object item : items) {
            if ((item != null && item.equals(lookingFor))
                    || (item == null && lookingFor == null)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Formats the received-plus-other surplus of both counts as a pair, passing the same third
     * argument that formatLongPair uses.
     */
    public static Pair formatPair(WebUsageMonitors.ByteCounts surplus, WebUsageMonitors.ByteCounts lastValidSurplus) {
        return StringUtils.formatValuePair(surplus.getRxPlusOther(), lastValidSurplus.getRxPlusOther(), 1);
    }

    public static Pair formatLongPair(long value, long valueForPrecision) {
        return StringUtils.formatValuePair(value, valueForPrecision, 1);
    }

    public static String formatValue(WebUsageMonitors.ByteCounts counts) {
        return StringUtils.formatNumber(counts.getSurplusPercent());
    }
}
