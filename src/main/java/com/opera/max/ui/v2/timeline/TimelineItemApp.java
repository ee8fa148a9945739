/*
 * Renders one per-app row of the data-usage timeline. The row has a connector segment with time
 * stamps, the app's icon and name, an optional duration, a strip chart, and left and right value
 * texts. Views are found once in onFinishInflate, and initDataMode must run before update, because
 * update needs dataMode and the strip color arrays that initDataMode builds. On each bind, update
 * first chooses the segment shape from the neighbouring items, which also decides which stamps
 * show, and then fills the chart and texts through one of three strip routines picked by the
 * display variant.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppBoxManager;
import com.opera.max.ui.v2.NoSavingsInfoHelper;
import com.opera.max.ui.v2.StripChart;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.WebUsageMonitors;

public class TimelineItemApp extends LinearLayout {

    private TextView stampTimeTop;
    private TextView stampTimeCenter;
    private TextView stampTimeBottom;
    private TextView durationView;
    private TimelineSegment segment;
    private ImageView appIcon;
    private TextView appName;
    private StripChart stripChart;
    private TextView leftText;
    private TextView rightText;
    private TextView infoIcon;
    private ProgressBar pendingProgress;
    private FeatureHintLayout featureHintLayout;

    private String othersLabel;
    private String backgroundLabel;
    private String zeroValueText;
    private int usageStripColors[];
    private int foregroundStripColors[];
    private int wastedStripColors[];
    /**
     * Drawable last put in the end slot of infoIcon, compared with each request so the icon and
     * its clickability change only when the drawable differs; a first request for the info
     * drawable itself changes nothing.
     */
    private int infoIconRes = R.drawable.v2_icon_info;
    /**
     * Variant of the previous bind; update compares it with the new variant to decide whether to
     * reapply icons and reinitialize the strips, and initDataMode uses it to pick the icon set.
     */
    private DataUsageUtils.DisplayVariant displayMode = DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS;
    private int suffixTextSize;

    // if mobile then blue colors else teal colors
    private int primaryColor;
    private int secondaryColor;
    /**
     * Used as the second foreground strip color and as the right text color in the
     * foreground/background variant.
     */
    private int darkColor;

    /**
     * Shared TimelineResources instance that maps data states to colors and formats byte counts
     * for the texts.
     */
    private TimelineResources colorResolver;

    /**
     * Last strings written to leftText and rightText, shared by all three strip routines so
     * setText is skipped when the text is unchanged.
     */
    private String lastLeftText;
    private String lastRightText;

    /**
     * Created on the first bind with showFeatures true and kept across binds; null means the hint
     * layout has no feature set.
     */
    private AppBoxManager.AppBoxBinding featureSet;
    private TimelineDataMode dataMode;

    public TimelineItemApp(Context context) {
        super(context);
        loadResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadResources(context);
    }

    public TimelineItemApp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadResources(context);
    }

    /**
     * Called from every constructor, before inflation; zeroValueText is the localized zero that
     * updateWastedStrips compares with percent texts to hide zero values.
     */
    private void loadResources(Context context) {
        Resources res = context.getResources();
        othersLabel = res.getString(R.string.v2_timeline_others);
        backgroundLabel = res.getString(R.string.v2_label_background_data);
        zeroValueText = StringUtils.formatNumber(0);
        suffixTextSize = res.getDimensionPixelSize(R.dimen.v2_size_timeline_item_app_bytes_suffix);
        colorResolver = TimelineResources.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These fields stay null until inflation finishes, so initDataMode and update must only be
        // called after this method.
        stampTimeTop = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_top);
        stampTimeCenter = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_center);
        stampTimeBottom = (TextView)findViewById(R.id.v2_timeline_item_stamp_time_bottom);
        durationView = (TextView)findViewById(R.id.v2_timeline_item_app_duration);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        appIcon = (ImageView)findViewById(R.id.v2_timeline_item_app_icon);
        appName = (TextView)findViewById(R.id.v2_timeline_item_app_name);
        stripChart = (StripChart) findViewById(R.id.v2_timeline_item_app_strips);
        leftText = (TextView) findViewById(R.id.v2_timeline_item_app_left_text);
        rightText = (TextView) findViewById(R.id.v2_timeline_item_app_right_text);
        infoIcon = (TextView) findViewById(R.id.v2_timeline_item_app_info_icon);
        pendingProgress = (ProgressBar) findViewById(R.id.v2_timeline_item_app_pending_progress);
        featureHintLayout = (FeatureHintLayout)findViewById(
                    R.id.v2_timeline_item_app_details_feature_hint_layout);

        // The info icon gets the click handler from NoSavingsInfoHelper once here; later code only
        // swaps its drawable and clickability.
        NoSavingsInfoHelper.attachShowOnClick(infoIcon);

        UiUtils.TextGravity.setGravityByDirection(stampTimeTop);
        UiUtils.TextGravity.setGravityByDirection(stampTimeCenter);
        UiUtils.TextGravity.setGravityByDirection(stampTimeBottom);
    }

    /**
     * Must run after inflation and before the first update. It stores the data mode, applies the
     * icon set for the current displayMode, and builds one color array per variant, with indexes
     * that match the strip indexes the routines set: usage has four strips (foreground use,
     * background use, savings, padding), while foreground and wasted have three each.
     */
    public void initDataMode(TimelineDataMode dataMode) {
        this.dataMode = dataMode;

        boolean isMobile = (dataMode == TimelineDataMode.Mobile);
        Resources resources = getResources();

        this.primaryColor = resources.getColor(isMobile ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary);
        this.secondaryColor = resources.getColor(isMobile ? R.color.v2_material_blue_primary : R.color.v2_material_teal_primary);
        this.darkColor = resources.getColor(isMobile ? R.color.v2_material_blue_primary_extra_dark : R.color.v2_material_teal_primary_extra_dark);

        leftText.setTextColor(primaryColor);

        // On the first call displayMode still holds its initial value, so the usage-and-savings
        // icons are applied.
        if (this.displayMode.isFgAndBg()) {
            setFgBgStateIconsAndColors(dataMode);
        } else if (this.displayMode.isUsageAndSavings()) {
            setUsageAndSavingsIconsAndColors(dataMode);
        } else {
            setWastedDataIconsAndColors(dataMode);
        }

        // Index 0 is the mode color for foreground apps, index 1 is blue for background apps,
        // index 2 is green for savings, and index 3 is the padding that fills the rest of the row.
        usageStripColors = new int[] {
                primaryColor,
                resources.getColor(R.color.v2_material_blue_primary),
                resources.getColor(R.color.v2_material_green_primary),
                resources.getColor(R.color.v2_timeline_item_app_strips_padding),
        };
        foregroundStripColors = new int[] {
                secondaryColor,
                darkColor,
                resources.getColor(R.color.v2_timeline_item_app_strips_padding),
        };
        wastedStripColors = new int[] {
                primaryColor,
                resources.getColor(R.color.v2_boost_red),
                resources.getColor(R.color.v2_timeline_item_app_strips_padding),
        };
        // The gap between strips uses the padding color at index 3, so the gaps blend with the
        // padding strip.
        stripChart.setGapColor(usageStripColors[3]);
        stripChart.setGapWidth(resources.getDimensionPixelSize(R.dimen.v2_width_timeline_item_app_strips_gap));
    }

    /**
     * Binds one item. The segment is built first because its type decides which time stamps show,
     * then the name and icon are set, and then the chart and texts are filled for the display
     * variant. totalRx and wastedRx are the totals that the strips are scaled against.
     */
    public void update(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat,
                       TimelineItems.AppIdTimelineItem item,
                       long totalRx, long wastedRx,
                       TimelineItems.TimelineItem prev, TimelineItems.TimelineItem next,
                       AppIconCache iconCache, boolean showFeatures) {

        TimelineSegment.SegmentProps segmentProps = buildSegmentProps(item, prev, next);
        segment.setProps(segmentProps);

        updateStamps(segmentProps.getType(), item.getRangeStart(), item.getRangeEnd());

        // Background rows never show a duration, and rows spanning a day or more show dates in
        // their stamps instead; for example, a 90 minute range shows the minute-aligned span
        // between its start and end times.
        if (!TimelineItems.AppFilter.isBackgroundUid(item.getAppId())) {
            if (isAtLeastOneDay(item.getRangeDuration())) {
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setVisibility(View.VISIBLE);
                setDuration(TimelineResources.minuteAlignedDuration(item.getStartTime(), item.getEndTime()));
            }
        } else {
            durationView.setVisibility(View.GONE);
        }

        updateApp(item.getAppId(), iconCache);

        // Computed for every variant but used only by the usage-and-savings branch; null there
        // means there is no value for the right text.
        String stripTextValue = formatStripValue(displayFormat, item.getUsage(), totalRx);

        // When the variant changes, the icons are reapplied and the strips reinitialized with the
        // new color array; an empty chart is also initialized, which covers the first bind.
        boolean modeChanged = this.displayMode != displayVariant;
        if (displayVariant.isFgAndBg()) {
            assert (this.dataMode != null);
            if (modeChanged) {
                setFgBgStateIconsAndColors(this.dataMode);
            }

            if (stripChart.isEmpty() || modeChanged) {
                stripChart.initStrips(foregroundStripColors);
            }
            // The foreground/background variant draws foreground and background usage against
            // wastedRx as the total.
            updateWastedStrips(item.getAppId(), item.getForegroundUsage(), item.getBackgroundUsage(), wastedRx, displayFormat);
        } else if (displayVariant.isUsageAndSavings()) {
            assert (this.dataMode != null);

            if (modeChanged) {
                setUsageAndSavingsIconsAndColors(this.dataMode);
            }

            if (stripChart.isEmpty() || modeChanged) {
                stripChart.initStrips(usageStripColors);
            }
            updateUsageStrips(displayFormat, item.getAppId(), item.getUsage(), totalRx,
                    item.isBackgroundApp(), !item.isSavingsEnabled(), item.isPending(), stripTextValue);
        } else {
            if (modeChanged) {
                setWastedDataIconsAndColors(this.dataMode);
            }

            if (stripChart.isEmpty() || modeChanged) {
                stripChart.initStrips(wastedStripColors);
            }
            updateSavedStrips(displayFormat, item.getUsage(), item.getWasteableBytes(), item.getWastedRatio(), totalRx);
        }

        // Stored only after the branch has run, so the next bind compares against the variant that
        // is now drawn.
        this.displayMode = displayVariant;

        // The binding is created once and kept while showFeatures stays true; it is cleared from
        // the hint layout only when it exists and features are turned off.
        if (showFeatures) {
            if (featureSet == null) {
                featureSet = AppBoxManager.AppBoxSlot.AppDetails.createBinding(0);
                featureHintLayout.setFeatureSet(featureSet);
            }
        } else {
            if (featureSet != null) {
                featureSet = null;
                featureHintLayout.setFeatureSet(null);
            }
        }
    }

    /**
     * Inclusive, so a range of exactly 86,400,000 ms counts as a full day.
     */
    private static boolean isAtLeastOneDay(long duration) {
        return duration >= DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Chooses the connector shape and its colors. A stacked item starts its stack with a top dot
     * when there is no stackable item before it, ends the stack with a bottom dot when the next
     * item is missing or of a kind listed below, and otherwise draws a solid line in its own state
     * color. A missing neighbour on the previous side takes the inactive color.
     */
    private TimelineSegment.SegmentProps buildSegmentProps(TimelineItems.AppIdTimelineItem item,
                                                           TimelineItems.TimelineItem prev, TimelineItems.TimelineItem next) {
        boolean prevBoundary = (prev == null);
        boolean nextBoundary = (next == null);

        TimelineSegment.SegmentProps segmentProps;
        switch (item.getType()) {
            case APP_STACKED:
                if (prevBoundary || !prev.isStackable()) {
                    segmentProps = TimelineSegment.SegmentProps.ofDotTop(getContext(), item.getDataState(),
                            prevBoundary ? colorResolver.colorFor(TimelineResources.DataState.INACTIVE) : colorFor(prev));
                } else {
                    if (nextBoundary || next.isStateChange()
                            || next.isCoBranding() || next.isAvgSavings()
                            || next.isGap() || next.isMaxInstalled()
                            || next.isTopState() || next.isSavingsMilestone()) {
                        segmentProps = TimelineSegment.SegmentProps.ofDotBottom(getContext(), item.getDataState(), colorFor(next));
                    } else {
                        segmentProps = TimelineSegment.SegmentProps.ofLine(TimelineSegment.LineStyle.SOLID, colorResolver.colorFor(item.getDataState()));
                    }
                }
                break;
            default:
                // Every type other than APP_STACKED is expected to be a single app-id item.
                assert (item.isAppId());

                // A centered dot has no outline color (0) when it is the last item, and otherwise
                // uses the inactive color.
                if (isInactive(item)) {
                    // An inactive item is not joined with any other item.
                    segmentProps = TimelineSegment.SegmentProps.ofDotCenter(getContext(), item.getDataState(),
                            colorResolver.colorFor(TimelineResources.DataState.INACTIVE),
                            nextBoundary ? 0 : colorResolver.colorFor(TimelineResources.DataState.INACTIVE));
                } else {
                    // An active item closes its range with a bottom dot when the next item cannot
                    // join it or is inactive; when it can, only a top dot is drawn, so the
                    // connector continues into the next row.
                    if (nextBoundary || !next.isJoinable() || isInactive(next)) {
                        segmentProps = TimelineSegment.SegmentProps.ofDotsTopBottom(getContext(), item.getDataState(),
                                prevBoundary ? colorResolver.colorFor(TimelineResources.DataState.INACTIVE) : colorFor(prev),
                                colorFor(next));
                    } else {
                        segmentProps = TimelineSegment.SegmentProps.ofDotTop(getContext(), item.getDataState(),
                                prevBoundary ? colorResolver.colorFor(TimelineResources.DataState.INACTIVE) : colorFor(prev));
                    }
                }
                break;
        }
        return segmentProps;
    }

    /**
     * Only app-id items can be inactive: either idle, or spanning a day or more. Items of any
     * other type never count as inactive.
     */
    private static boolean isInactive(TimelineItems.TimelineItem item) {
        return item.isAppId() && (item.isIdle()
                || isAtLeastOneDay(item.getRangeDuration()));
    }

    /**
     * A null item gives 0. An inactive neighbour maps to the INACTIVE color, so the connector
     * toward it looks inactive whatever its own data state is.
     */
    private int colorFor(TimelineItems.TimelineItem item) {
        if (item == null) {
            return 0;
        }

        TimelineResources.DataState dataState = isInactive(item) ?
                TimelineResources.DataState.INACTIVE : item.getDataState();

        return colorResolver.colorFor(dataState);
    }

    /**
     * The top stamp shows the range end and the bottom stamp shows the range start. DOT_CENTER
     * sets the unused stamps to GONE so they take no space, while the other cases keep hidden
     * stamps INVISIBLE so the layout height stays the same. The duration decides between date and
     * time text.
     */
    private void updateStamps(TimelineSegment.SegmentType type, long start, long end) {
        long duration = end - start;
        switch (type) {
            case LINE:
                stampTimeTop.setVisibility(View.INVISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.INVISIBLE);
                break;
            case DOT_TOP:
                stampTimeTop.setVisibility(View.VISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.INVISIBLE);
                setStampText(stampTimeTop, end, duration);
                break;
            case DOT_BOTTOM:
                stampTimeTop.setVisibility(View.INVISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.VISIBLE);
                setStampText(stampTimeBottom, start, duration);
                break;
            case DOT_CENTER:
                stampTimeTop.setVisibility(View.GONE);
                stampTimeCenter.setVisibility(View.VISIBLE);
                stampTimeBottom.setVisibility(View.GONE);
                // Shows the midpoint of the range, so 10:00 to 10:40 is stamped 10:20.
                setStampText(stampTimeCenter, (start + end) / 2, duration);
                break;
            default:
                assert(type == TimelineSegment.SegmentType.DOTS_TOP_BOTTOM);
                stampTimeTop.setVisibility(View.VISIBLE);
                stampTimeCenter.setVisibility(View.INVISIBLE);
                stampTimeBottom.setVisibility(View.VISIBLE);
                setStampText(stampTimeTop, end, duration);
                setStampText(stampTimeBottom, start, duration);
                break;
        }
    }

    /**
     * A range of a day or more shows an abbreviated month and day without the year; shorter ranges
     * show the locale time with a styled designator span. The plain text is compared first so
     * setText runs only when the text changes.
     */
    private void setStampText(TextView textView, long timeStamp, long duration) {
        if (isAtLeastOneDay(duration)) {
            String formatted = DateUtils.formatDateTime(getContext(), timeStamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
            if (!StringUtils.isEqual(formatted, textView.getText().toString())) {
                textView.setText(formatted);
            }
        } else {
            SpannableString formatted = LocaleUtils.formatTime(getContext(), timeStamp,
                    R.style.v2_text_appearance_timeline_stamp_time_designator);
            if (!StringUtils.isEqual(formatted.toString(), textView.getText().toString())) {
                textView.setText(formatted, TextView.BufferType.SPANNABLE);
            }
        }
    }

    /**
     * Writes the formatted text only when it differs from what the view already shows.
     */
    private void setDuration(long duration) {
        String formatted = DurationFormatter.format(getContext(), duration, true);
        if (!StringUtils.isEqual(formatted, durationView.getText().toString())) {
            durationView.setText(formatted);
        }
    }

    /**
     * Special uids skip the app lookup. With no AppInfo, a background uid gets the background
     * label and any other uid gets the others label, both with the default icon.
     */
    private void updateApp(int uid, AppIconCache iconCache) {
        ApplicationManager.AppInfo appInfo =
                ApplicationManager.isSpecialUid(uid) ? null :
                        ApplicationManager.getInstance(getContext()).getAppInfo(uid);

        if (appInfo == null) {
            setName(TimelineItems.AppFilter.isBackgroundUid(uid) ? backgroundLabel : othersLabel);
            setIcon(iconCache.getDefaultAppIcon());
        } else {
            setName(appInfo.getName());
            setIcon(iconCache.getIcon(uid));
        }
    }

    /**
     * Compares by identity, so setImageDrawable runs only for a different Drawable instance.
     */
    private void setIcon(Drawable icon) {
        if (appIcon.getDrawable() != icon) {
            appIcon.setImageDrawable(icon);
        }
    }

    private void setName(String name) {
        appName.setText(name);
    }

    /**
     * Puts the mobile or wifi icon at the start of the left text and a green leaf at the start of
     * the right text, and colors the right text green.
     */
    private void setUsageAndSavingsIconsAndColors(TimelineDataMode dataMode) {
        boolean isMobile = (dataMode == TimelineDataMode.Mobile);
        int iconRes = isMobile ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(leftText, iconRes, 0, 0, 0);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rightText, R.drawable.ic_leaf_green_16x16, 0, 0, 0);
        rightText.setTextColor(getResources().getColor(R.color.v2_material_green_primary));
    }

    /**
     * Same left icon as usage-and-savings, but the waste icon goes at the end of the right text
     * and the right text is red.
     */
    private void setWastedDataIconsAndColors(TimelineDataMode dataMode) {
        boolean isMobile = (dataMode == TimelineDataMode.Mobile);
        int iconRes = isMobile ? R.drawable.v2_mobile_data_small : R.drawable.v2_wifi_data_small;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(leftText, iconRes, 0, 0, 0);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rightText, 0, 0, R.drawable.ic_waste_16x16, 0);
        rightText.setTextColor(getResources().getColor(R.color.v2_boost_red));
    }

    /**
     * Puts foreground and background usage icons for the current network on the left and right
     * texts; the right text takes darkColor to match the second strip.
     */
    private void setFgBgStateIconsAndColors(TimelineDataMode dataMode) {
        boolean isMobile = (dataMode == TimelineDataMode.Mobile);
        int fgDrawableRes = isMobile ? R.drawable.v2_foreground_usage_mobile_16 : R.drawable.v2_foreground_usage_wifi_16;
        int bgDrawableRes = isMobile ? R.drawable.v2_background_usage_mobile_16 : R.drawable.v2_background_usage_wifi_16;
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(leftText, fgDrawableRes, 0, 0, 0);
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(rightText, bgDrawableRes, 0, 0, 0);
        rightText.setTextColor(darkColor);
    }

    /**
     * Sets four strips in the order of usageStripColors. A background app puts its used bytes in
     * strip 1 and a foreground app in strip 0, so one of the two is always zero. Padding is total
     * minus the item's total bytes; for example, a total of 1000 and 400 counted bytes leaves 600
     * of padding.
     */
    private void updateUsageStrips(DataUsageUtils.DisplayFormat displayFormat, int uid,
                                   WebUsageMonitors.ByteCounts byteCounts, long total, boolean isBackgroundApp,
                                   boolean optedOut, boolean isPending, String stripTextValue) {
        stripChart.setStripValue(0, isBackgroundApp ? 0 : byteCounts.getUsedBytes());
        stripChart.setStripValue(1, isBackgroundApp ? byteCounts.getUsedBytes() : 0);
        stripChart.setStripValue(2, byteCounts.getSavedBytes());
        stripChart.setStripValue(3, total - byteCounts.getTotalBytes());

        // Without strip text, the savings strip is zeroed so no saved share is drawn.
        if (stripTextValue == null) {
            stripChart.setStripValue(2, 0);
        }

        leftText.setVisibility(View.VISIBLE);
        // formatAbsoluteSize may return null, and then the plain string is used.
        String formatted = colorResolver.formatPrimary(byteCounts, total);
        if (!StringUtils.isEqual(lastLeftText, formatted)) {
            CharSequence spannable =
                    DataUsageUtils.formatAbsoluteSize(true, formatted, suffixTextSize);

            if (spannable != null) {
                leftText.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                leftText.setText(formatted);
            }
            lastLeftText = formatted;
        }

        // Three outcomes follow: with no value and a pending item, only the progress bar shows;
        // with no value and no pending item, the info icon shows; otherwise the right text shows.
        String prefixed = UiUtils.prefixApproximate(uid, stripTextValue);
        pendingProgress.setVisibility(isPending ? View.VISIBLE : View.GONE);

        if (prefixed == null && isPending) {
            rightText.setVisibility(View.GONE);
            infoIcon.setVisibility(View.GONE);
        } else if (prefixed == null) {
            rightText.setVisibility(View.GONE);
            infoIcon.setVisibility(View.VISIBLE);

            int iconRes;
            ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance(getContext()).getAppInfo(uid);
            // The gray leaf-off icon marks an item that has opted out or an app with savings
            // disabled; any other case gets the info icon.
            if (optedOut || (appInfo != null && appInfo.isSavingsDisabled())) {
                iconRes = R.drawable.ic_leaf_gray_off_16x16;
            } else {
                iconRes = R.drawable.v2_icon_info;
            }

            if (iconRes != infoIconRes) {
                // Made clickable here because updateWastedStrips turns clickability off when it
                // shows its own icon.
                infoIcon.setClickable(true);
                TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, 0, 0, iconRes, 0);
                infoIconRes = iconRes;
            }
        } else {
            infoIcon.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);
            if (!StringUtils.isEqual(lastRightText, prefixed)) {
                CharSequence spannable =
                        DataUsageUtils.formatAbsoluteSize(
                                displayFormat.isBytes(), prefixed, suffixTextSize);

                if (spannable != null) {
                    rightText.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    rightText.setText(prefixed);
                }
                lastRightText = prefixed;
            }
        }
    }

    /**
     * Splits the item's usage into a wasted part and the rest. For example, wifiSavedBytes 2000
     * with ratio 0.25 gives 500 wasted bytes (truncated toward zero), and used bytes 1200 then
     * draw 700 plus 500.
     */
    private void updateSavedStrips(DataUsageUtils.DisplayFormat displayFormat,
                                   WebUsageMonitors.ByteCounts byteCounts,
                                   long wifiSavedBytes, float ratio, long total) {
        long wastedBytes = (long)(wifiSavedBytes * ratio);
        stripChart.setStripValue(0, byteCounts.getUsedBytes() - wastedBytes);
        stripChart.setStripValue(1, wastedBytes);
        // The third strip fills the rest of the row and adds the saved bytes back to it.
        stripChart.setStripValue(2, total - byteCounts.getTotalBytes() + byteCounts.getSavedBytes());

        leftText.setVisibility(View.VISIBLE);
        String formatted = colorResolver.formatPrimary(byteCounts, total);
        if (!StringUtils.isEqual(lastLeftText, formatted)) {
            CharSequence spannable =
                    DataUsageUtils.formatAbsoluteSize(true, formatted, suffixTextSize);
            if (spannable != null) {
                leftText.setText(spannable, TextView.BufferType.SPANNABLE);
            } else {
                leftText.setText(formatted);
            }
            lastLeftText = formatted;
        }

        // With nothing wasted, both the right text and the info icon are hidden; with some waste,
        // the info icon is still hidden.
        if (wastedBytes == 0) {
            infoIcon.setVisibility(View.GONE);
            rightText.setVisibility(View.GONE);
        } else {
            infoIcon.setVisibility(View.GONE);
            rightText.setVisibility(View.VISIBLE);
            if (displayFormat.isBytes()) {
                // Formats the wasted size using the used bytes as the second argument to
                // formatSizeMax.
                formatted = DataUsageUtils.formatSizeMax(wastedBytes, byteCounts.getUsedBytes());

                if (!StringUtils.isEqual(lastRightText, formatted)) {
                    CharSequence spannable =
                            DataUsageUtils.formatAbsoluteSize(true, formatted, suffixTextSize);
                    rightText.setText(spannable, TextView.BufferType.SPANNABLE);
                }
                lastRightText = formatted;
            } else {
                // Capped at 99: 500 wasted of 1000 used gives 50, and 1000 of 1000 gives 100,
                // which is shown as 99.
                int percents = wastedBytes > 0 ?
                        Math.min(99, (int)(wastedBytes * 100 / byteCounts.getUsedBytes())) : 0;
                formatted = StringUtils.formatNumber(percents);
                if (!StringUtils.isEqual(lastRightText, formatted)) {
                    rightText.setText(formatted);
                }
                lastRightText = formatted;
            }
        }
    }

    /**
     * Returns the text for the right side, or null when there is nothing to show. In BYTES mode
     * this is the secondary format, and only when the clamped billable size is positive; otherwise
     * it is the surplus percent, and only when that is positive.
     */
    private String formatStripValue(DataUsageUtils.DisplayFormat displayFormat,
                                    WebUsageMonitors.ByteCounts byteCounts, long total) {
        String formatted = null;
        switch (displayFormat) {
            case BYTES:
                long byteSize = DataUsageUtils.clampBillableSize(byteCounts);
                if (byteSize > 0) {
                    formatted = colorResolver.formatSecondary(byteCounts, total);
                }
                break;
            default:
                assert (displayFormat == DataUsageUtils.DisplayFormat.PERCENTS);
                int percent = byteCounts.getSurplusPercent();
                formatted = percent > 0 ? StringUtils.formatNumber(percent) : null;
                break;
        }

        return formatted;
    }

    /**
     * Draws the first and second counts' used bytes with the remainder after them; for example, a
     * total of 1000 with 300 and 200 leaves 500. In percent mode both texts come from one
     * formatPair call.
     */
    private void updateWastedStrips(int uid, WebUsageMonitors.ByteCounts wastedCurrent,
                                    WebUsageMonitors.ByteCounts wastedRollover, long total,
                                    DataUsageUtils.DisplayFormat displayFormat) {
        stripChart.setStripValue(0, wastedCurrent.getUsedBytes());
        stripChart.setStripValue(1, wastedRollover.getUsedBytes());
        stripChart.setStripValue(2, total - wastedRollover.getUsedBytes() - wastedCurrent.getUsedBytes());

        Pair<String, String> formattedPair = null;
        if (displayFormat.isPercents()) {
            formattedPair = DataUsageUtils.formatPair(wastedCurrent, wastedRollover);
        }

        // A side is hidden when its bytes are zero or, in percent mode, when its text equals the
        // localized zero, such as a tiny share that formats to 0.
        if (wastedCurrent.getUsedBytes() > 0 && (formattedPair == null
                || !StringUtils.isEqual(zeroValueText, formattedPair.first))) {
            leftText.setVisibility(View.VISIBLE);
            String formatted = displayFormat.isPercents() ?
                    formattedPair.first : colorResolver.formatPrimary(wastedCurrent, total);

            if (!StringUtils.isEqual(lastLeftText, formatted)) {
                CharSequence spannable =
                        DataUsageUtils.formatAbsoluteSize(displayFormat.isBytes(), formatted, suffixTextSize);
                if (spannable != null) {
                    leftText.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    leftText.setText(formatted);
                }
                lastLeftText = formatted;
            }
        } else {
            // The left text uses INVISIBLE and keeps its space, while the right text below uses
            // GONE.
            leftText.setVisibility(View.INVISIBLE);
        }

        if (wastedRollover.getUsedBytes() > 0 && (formattedPair == null
                || !StringUtils.isEqual(zeroValueText, formattedPair.second))) {
            rightText.setVisibility(View.VISIBLE);
            infoIcon.setVisibility(View.GONE);
            String formatted = displayFormat.isPercents() ?
                    formattedPair.second : colorResolver.formatPrimary(wastedRollover, total);

            if (!StringUtils.isEqual(lastRightText, formatted)) {
                CharSequence spannable =
                        DataUsageUtils.formatAbsoluteSize(displayFormat.isBytes(), formatted, suffixTextSize);
                if (spannable != null) {
                    rightText.setText(spannable, TextView.BufferType.SPANNABLE);
                } else {
                    rightText.setText(formatted);
                }
                lastRightText = formatted;
            }
        } else {
            // When the right value is hidden, a non-clickable background-off icon shows if the
            // app's background data is blocked on the current network; otherwise the icon is
            // hidden.
            rightText.setVisibility(View.GONE);
            boolean isMobile = (dataMode == TimelineDataMode.Mobile);
            ApplicationManager.AppInfo appInfo = ApplicationManager.getInstance(getContext()).getAppInfo(uid);
            if (appInfo != null && appInfo.isBackgroundBlocked(isMobile)) {
                infoIcon.setVisibility(View.VISIBLE);
                if (R.drawable.v2_background_off_16 != infoIconRes) {
                    infoIcon.setClickable(false);
                    TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(infoIcon, 0, 0, R.drawable.v2_background_off_16, 0);
                    infoIconRes = R.drawable.v2_background_off_16;
                }
            } else {
                infoIcon.setVisibility(View.GONE);
            }
        }

        // This variant never shows pending progress.
        pendingProgress.setVisibility(View.GONE);
    }

}
