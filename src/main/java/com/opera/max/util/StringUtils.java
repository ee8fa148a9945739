package com.opera.max.util;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.Pair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * String and number formatting helpers shared by the screens, cards and stores.
 */
public class StringUtils {

    /** Null-safe equality; two nulls are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return areEqual(a, b);
    }

    public static boolean equalsSafe(Object a, Object b) {
        return areEqual(a, b);
    }

    /** Compares the characters, so a String equals a Spanned holding the same text. */
    public static boolean contentEquals(CharSequence a, CharSequence b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(CharSequence s) {
        return isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static String emptyToNull(String s) {
        return isEmpty(s) ? null : s;
    }

    public static String nullIfEmpty(String s) {
        return emptyToNull(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String emptyIfNull(String s) {
        return nullToEmpty(s);
    }

    /** A stored hash as the server sends it: trimmed and lower case, null when empty. */
    public static String normalize(String s) {
        return isBlank(s) ? null : s.trim().toLowerCase(java.util.Locale.US);
    }

    /** Exact match, or a prefix match when the pattern ends with '*'. */
    public static boolean matches(String name, String pattern) {
        if (name == null || pattern == null) {
            return false;
        }
        if (pattern.endsWith("*")) {
            return name.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return name.equals(pattern);
    }

    /** Splits at each delimiter; empty tokens are kept only when keepEmpty is set. */
    public static List<String> split(String s, char delimiter, boolean keepEmpty) {
        List<String> result = new ArrayList<>();
        if (s == null) {
            return result;
        }
        int start = 0;
        while (true) {
            int end = s.indexOf(delimiter, start);
            String token = end < 0 ? s.substring(start) : s.substring(start, end);
            if (keepEmpty || !token.isEmpty()) {
                result.add(token);
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
        }
        return result;
    }

    /** In the current locale's digits and grouping. */
    public static String formatNumber(long value) {
        return NumberFormat.getIntegerInstance().format(value);
    }

    /** A whole percentage, e.g. 42 gives "42%" in the current locale. */
    public static String formatPercent(int percent) {
        return NumberFormat.getPercentInstance().format(percent / 100.0);
    }

    public static String formatPercentage(double percent) {
        return formatPercent((int) Math.round(percent));
    }

    /**
     * A size as a (number, unit) pair, the unit taken from the larger of the two values; the
     * precision is that of DataUsageUtils.formatSizeMaxPrecision.
     */
    public static Pair<String, String> formatValuePair(long value, long valueForPrecision, int precision) {
        String text = DataUsageUtils.formatSizeMaxPrecision(value, valueForPrecision, precision);
        int space = text.lastIndexOf(' ');
        if (space < 0) {
            return new Pair<>(text, "");
        }
        return new Pair<>(text.substring(0, space), text.substring(space + 1));
    }

    /** Puts the text in place of the first placeholder and gives it the span (if any). */
    public static boolean replaceSpan(SpannableStringBuilder builder, String placeholder, CharSequence text, Object span) {
        int index = builder.toString().indexOf(placeholder);
        if (index < 0) {
            return false;
        }
        builder.replace(index, index + placeholder.length(), text);
        if (span != null) {
            builder.setSpan(span, index, index + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return true;
    }

    public static boolean replaceWithSpan(SpannableStringBuilder builder, String placeholder, CharSequence text, Object span) {
        return replaceSpan(builder, placeholder, text, span);
    }

    /** Like replaceSpan, with every given span (none: null) over the replaced text. */
    public static boolean replacePlaceholder(SpannableStringBuilder builder, String placeholder, CharSequence text, Object... spans) {
        int index = builder.toString().indexOf(placeholder);
        if (!replaceSpan(builder, placeholder, text, null)) {
            return false;
        }
        if (spans != null) {
            for (Object span : spans) {
                if (span != null) {
                    builder.setSpan(span, index, index + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return true;
    }

    /** Puts the drawable (with its bounds set by the caller) at the front of the text. */
    public static void insertDrawable(SpannableStringBuilder builder, Drawable drawable) {
        builder.insert(0, "  ");
        builder.setSpan(new DrawableSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** An image span showing a given drawable, drawn at the bounds the caller set on it. */
    public static class DrawableSpan extends DynamicDrawableSpan {
        private final Drawable drawable;

        public DrawableSpan(Drawable drawable, int verticalAlignment) {
            super(verticalAlignment);
            this.drawable = drawable;
        }

        @Override
        public Drawable getDrawable() {
            return drawable;
        }
    }
}
