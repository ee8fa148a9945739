/*
 * Parses numbers with a fallback value and computes a scaled ratio.
 */
package com.meldabex.adv.util;

public class NumberUtils {
    public static int parseInt(String source, int defaultValue) {
        try {
            // Null or malformed input throws, which leaves defaultValue unchanged as the result.
            defaultValue = Integer.valueOf(source);
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    public static float parseFloat(String source, float defaultValue) {
        try {
            defaultValue = Float.valueOf(source);
        } catch (Exception ignore) {
        }
        return defaultValue;
    }

    public static float proportion(float numerator, float denominator,
                                   float multiplier) {
        // For example, proportion(3, 4, 100) gives 75. proportion(5, 4, 100) gives 0 because the
        // numerator exceeds the denominator, and a zero denominator also gives 0.
        return (denominator == 0 || denominator < numerator) ? 0 : multiplier
                * numerator / denominator;
    }
}
