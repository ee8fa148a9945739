/*
 * Holds the colors and stamp bitmaps that timeline views draw for each DataState, loaded once into
 * a process-wide instance. It also turns ByteCounts into display strings. colorFor and stampFor
 * map a state to its cached value and fall back to the segment grey color and the light-gray stamp
 * for states without their own entry. formatUsage fills primary and secondary string builders
 * through DataUsageUtils, and formatPrimary and formatSecondary wrap it for a single string.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import com.opera.max.R;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.web.WebUsageMonitors.ByteCounts;

public class TimelineResources {

    public enum Period {
        DAILY,
        MONTHLY;

        public boolean isDaily() {
            return this == DAILY;
        }

        public boolean isMonthly() {
            return this == MONTHLY;
        }
    }

    /**
     * Which timeline shows the items: the mixed daily one or one app's own.
     */
    public enum TimelineMode {
        MIXED,
        APP_SPECIFIC;

        // The mixed timeline may show its first ad after a single gap.
        public boolean allowsEarlyAd() {
            return this == MIXED;
        }

        // An app's own timeline gets at most two ads per group.
        public boolean limitsAds() {
            return this == APP_SPECIFIC;
        }
    }

    public enum DataState {
        COMPRESSED,
        UNCOMPRESSED,
        SAVINGS_OFF_MOBILE,
        SAVINGS_OFF_WIFI,
        INACTIVE,
        ROAMING,
        WARNING,
        SUMMARY_MOBILE,
        SUMMARY_WIFI,
        ENABLED_SAVINGS,
        DISABLED_SAVINGS
    }

    private final int greenColor;
    private final int grayColor;
    private final int blueColor;
    private final int tealColor;
    private final int segmentGreyColor;

    private final Bitmap greenStamp;
    private final Bitmap grayStamp;
    private final Bitmap blueStamp;
    private final Bitmap turquoiseStamp;
    private final Bitmap lightGrayStamp;
    private final Bitmap mobileSummaryStamp;
    private final Bitmap wifiSummaryStamp;
    private final Bitmap savingsStamp;
    private final Bitmap savingsOffStamp;

    private static TimelineResources instance;

    /**
     * Built on the first call from that context's resources; later calls return the same colors
     * and bitmaps whatever context they pass.
     */
    public static TimelineResources getInstance(Context context) {
        if (instance == null) {
            instance = new TimelineResources(context);
        }
        return instance;
    }

    /**
     * All nine bitmaps are decoded eagerly and kept for the life of the instance.
     */
    private TimelineResources(Context context) {
        Resources res = context.getResources();

        greenColor = res.getColor(R.color.v2_material_green_primary);
        grayColor = res.getColor(R.color.v2_grey);
        blueColor = res.getColor(R.color.v2_material_blue_primary);
        tealColor = res.getColor(R.color.v2_material_teal_primary);
        segmentGreyColor = res.getColor(R.color.v2_segment_grey);

        greenStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_green);
        grayStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_gray);
        blueStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_blue);
        turquoiseStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_turquoise);
        lightGrayStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_stamp_light_gray);
        mobileSummaryStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_summarycard_stamp_mobile);
        wifiSummaryStamp = BitmapFactory.decodeResource(res, R.drawable.v2_timeline_summarycard_stamp_wifi);
        savingsStamp = BitmapFactory.decodeResource(res, R.drawable.timeline_stamp_savings_24);
        savingsOffStamp = BitmapFactory.decodeResource(res, R.drawable.timeline_stamp_savings_off_24);
    }

    /**
     * WARNING, both SUMMARY states and both savings states have no color of their own and get the
     * segment grey along with INACTIVE.
     */
    public int colorFor(TimelineResources.DataState dataState) {
        switch (dataState) {

            case COMPRESSED:
                return greenColor;

            case UNCOMPRESSED:
                return grayColor;

            case SAVINGS_OFF_MOBILE:
            case ROAMING:
                return blueColor;

            case SAVINGS_OFF_WIFI:
                return tealColor;

            case INACTIVE:
            default:
                return segmentGreyColor;
        }
    }

    /**
     * Every state except WARNING has its own case; WARNING reaches the default branch, fails the
     * assert when assertions are on, and otherwise gets the light-gray stamp.
     */
    public Bitmap stampFor(TimelineResources.DataState dataState) {
        switch (dataState) {
            case COMPRESSED:
                return greenStamp;

            case UNCOMPRESSED:
                return grayStamp;

            case SAVINGS_OFF_MOBILE:
            case ROAMING:
                return blueStamp;

            case SAVINGS_OFF_WIFI:
                return turquoiseStamp;

            case SUMMARY_MOBILE:
                return mobileSummaryStamp;

            case SUMMARY_WIFI:
                return wifiSummaryStamp;

            case ENABLED_SAVINGS:
                return savingsStamp;

            case DISABLED_SAVINGS:
                return savingsOffStamp;

            case INACTIVE:
            default:
                assert (dataState == TimelineResources.DataState.INACTIVE);
                return lightGrayStamp;
        }
    }

    /**
     * Both ends are truncated down to the minute only for spans longer than one minute. Example:
     * 30000 to 150000 ms becomes 0 to 120000, giving 120000; a span of exactly 60000 ms or less is
     * returned unchanged.
     */
    public static long minuteAlignedDuration(long timeStart, long timeEnd) {
        // Spans longer than a minute are aligned to whole minutes on both ends
        if (timeEnd - timeStart > DateUtils.MINUTE_IN_MILLIS) {
            timeStart -= timeStart % DateUtils.MINUTE_IN_MILLIS;
            timeEnd -= timeEnd % DateUtils.MINUTE_IN_MILLIS;
        }
        return timeEnd - timeStart;
    }

    /**
     * Either builder may be null, but not both; each non-null builder is cleared before it is
     * written. bytes must be non-null. Primary shows rx plus other, limited by duration. Secondary
     * shows the clamped billable size.
     */
    public void formatUsage(ByteCounts bytes, StringBuilder sbPrimary, StringBuilder sbSecondary, long duration) {
        if (sbPrimary == null && sbSecondary == null) {
            assert false;
            return;
        }

        if (sbPrimary != null) {
            sbPrimary.setLength(0);
        }
        if (sbSecondary != null) {
            sbSecondary.setLength(0);
        }

        String primary = DataUsageUtils.formatSizeMax(bytes.getRxPlusOther(), duration);
        String secondary = null;
        long billableSize = DataUsageUtils.clampBillableSize(bytes);
        // When isUnknownSize reports the primary as unknown, primary is redone with a unit, and
        // secondary is formatted against the rx-plus-other total instead of the duration.
        if (DataUsageUtils.isUnknownSize(bytes.getRxPlusOther(), primary)) {
            if (sbPrimary != null) {
                primary = DataUsageUtils.formatSizeWithUnit(bytes.getRxPlusOther());
            }
            if (sbSecondary != null) {
                secondary = DataUsageUtils.formatSize(billableSize, bytes.getRxPlusOther());
            }
        } else {
            if (sbSecondary != null) {
                secondary = DataUsageUtils.formatSizeMax(billableSize, duration);
                // The billable text falls back to the total-relative form in the same way when the
                // duration-based form is reported as unknown.
                if (DataUsageUtils.isUnknownSize(billableSize, secondary)) {
                    secondary = DataUsageUtils.formatSize(billableSize, bytes.getRxPlusOther());
                }
            }
        }

        if (sbPrimary != null) {
            sbPrimary.append(primary);
        }
        // secondary is non-null here, because it is set on every path where sbSecondary is
        // non-null.
        if (sbSecondary != null) {
            sbSecondary.append(secondary);
        }
    }

    public String formatPrimary(ByteCounts bytes, long duration) {
        StringBuilder sb = new StringBuilder();
        formatUsage(bytes, sb, null, duration);
        return sb.toString();
    }

    public String formatSecondary(ByteCounts bytes, long duration) {
        StringBuilder sb = new StringBuilder();
        formatUsage(bytes, null, sb, duration);
        return sb.toString();
    }
}
