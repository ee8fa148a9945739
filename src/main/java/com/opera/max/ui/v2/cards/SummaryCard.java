/*
 * A two-part usage summary card. The start half shows foreground or total traffic, and the end
 * half shows background, saved or wasted bytes, depending on the current DisplayVariant. Each half
 * shows sizes or percentages according to DisplayFormat. Callers push data through updateUsage and
 * updateTimeSpan and set the variant, format and data mode. A change sets refreshPending, and
 * applyDisplayChange then restyles the views with applyVariantStyle and redraws the texts. When a
 * listener is set, user toggles only notify it after a delay through refreshTask, and the redraw
 * waits until applyDisplayChange runs, or until updateUsage arrives while refreshPending is set.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.AppBoxManager;
import com.opera.max.ui.v2.CirclePageTabIndicator;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineResources;
import com.opera.max.ui.v2.timeline.TimelineSegment;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.DataUsageUtils.DisplayVariant;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.WebUsageMonitors.ByteCounts;

public final class SummaryCard extends FrameLayout implements View.OnClickListener {

    public interface DisplayPropsListener {
        void onDisplayPropsChanged(DisplayVariant variant, DisplayFormat format);
    }

    /**
     * Current page of the card. Its ordinal is the tab indicator position, and it selects which
     * update method refreshUsage calls.
     */
    private DisplayVariant variant = DisplayVariant.USAGE_AND_SAVINGS;

    private DisplayFormat displayFormat = DisplayFormat.BYTES;

    /**
     * Set by any variant, format or data mode change and cleared only by applyDisplayChange. While
     * it is set, updateUsage restyles the views before drawing the new numbers.
     */
    private boolean refreshPending;
    private DisplayPropsListener listener;

    /**
     * Posted with a delay by changeVariant, changeFormat and changeVariantAndFormat, but only when
     * a listener exists. It notifies the listener and does not redraw. applyDisplayChange cancels
     * it.
     */
    private final HandlerTask refreshTask = new HandlerTask() {
        @Override
        protected void execute() {
            if (listener != null)
                listener.onDisplayPropsChanged(variant, displayFormat);
        }
    };

    private TimelineDataMode dataMode;
    private CirclePageTabIndicator tabIndicator;
    private View startUsageView;
    private ImageView startIcon;
    private SummaryCardTextView startUsageText;
    private TextView startLegendText;
    private View endUsageView;
    private ImageView endIcon;
    private SummaryCardTextView endUsageText;
    private TextView endLegendText;
    private TextView dateLabel;
    private TimelineSegment timelineSegment;
    private SmartMenu smartMenu;

    private ByteCounts usage;
    private ByteCounts baseUsage;
    /**
     * -1 means no value yet. refreshUsage draws nothing while it holds -1, so passing -1 to
     * updateUsage also keeps the texts blank.
     */
    private long wastedBytes = -1;
    private boolean allTimeSpan;
    /**
     * Text last written to each half. An unchanged value skips setText and its optional scaling.
     */
    private String lastStartText;
    private String lastEndText;
    /**
     * Feature set the end view had after inflation. setFeatureHintHidden(false) restores it.
     */
    private AppBoxManager.AppBoxBinding featureSet;
    private FeatureHintLayout featureHintLayout;

    public SummaryCard(Context context) {
        super(context);
    }

    public SummaryCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public SummaryCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Clicks on the overlay view step to the next variant through onClick.
        findViewById(R.id.v2_overlay).setOnClickListener(this);

        startUsageView = findViewById(R.id.v2_card_summary_start_usage);
        startIcon = (ImageView) findViewById(R.id.v2_card_summary_start_part_icon);
        startUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_start_usage_text_view);
        startLegendText = (TextView) findViewById(R.id.v2_card_summary_start_usage_legend_text_view);

        endUsageView = findViewById(R.id.v2_card_summary_end_usage);
        endIcon = (ImageView) findViewById(R.id.v2_card_summary_end_part_icon);
        endUsageText = (SummaryCardTextView) findViewById(R.id.v2_card_summary_end_usage_text_view);
        endLegendText = (TextView) findViewById(R.id.v2_card_summary_end_usage_legend_text_view);
        dateLabel = (TextView) findViewById(R.id.v2_card_summary_date);
        timelineSegment = (TimelineSegment) findViewById(R.id.v2_card_summary_timeline_segment);

        tabIndicator = (CirclePageTabIndicator) findViewById(R.id.v2_card_summary_views_indicator);
        // One indicator dot per DisplayVariant constant.
        tabIndicator.setTabCount(DisplayVariant.values().length);
        tabIndicator.setPosition(variant.ordinal(), 0);

        // Inflated without a parent, then attached to the menu anchor view.
        smartMenu = (SmartMenu) LayoutInflater.from(getContext()).inflate(R.layout.v2_smart_menu_summary_card, null);
        smartMenu.attachToAnchorView(findViewById(R.id.v2_card_menu));
        smartMenu.setChecked(displayFormat.isBytes() ?
                R.id.v2_show_bytes : R.id.v2_show_percents, true);
        smartMenu.setItemSelectedListener(new SmartMenu.ItemSelectedListener() {
            @Override
            public void onSmartItemSelected(int selectedItemId) {
                // Flip the card to the selected format with a delay.

                if ((selectedItemId == R.id.v2_show_bytes && !displayFormat.isBytes()) ||
                        selectedItemId == R.id.v2_show_percents && !displayFormat.isPercents()) {
                    // Reached only when the chosen item differs from the current format, so
                    // reselecting the checked item does not toggle back.
                    changeFormat(250);
                }
            }

            @Override
            public void onPrepareSmartMenu() {
                // Re-syncs the check mark before the menu opens, because the format can also
                // change through setDisplayProps or changeVariantAndFormat.
                smartMenu.setChecked(displayFormat == DisplayFormat.BYTES ?
                        R.id.v2_show_bytes : R.id.v2_show_percents, true);
            }
        });

        // The end usage view in the layout must be a FeatureHintLayout, or this cast throws.
        featureHintLayout = (FeatureHintLayout) endUsageView;
        featureSet = featureHintLayout.getFeatureSet();
    }

    public void setAllTimeSpanFormat(boolean val) {
        allTimeSpan = val;
    }

    /**
     * Sets icons, legends and backgrounds for the current variant and data mode. For a data mode
     * other than Mobile or Wifi, including null before updateDataMode, some values keep whatever
     * was set before. These are the backgrounds, plus the start icon and legend outside the fg/bg
     * variant. The timeline segment then uses the Wifi state.
     */
    private void applyVariantStyle() {
        tabIndicator.setPosition(variant.ordinal(), 0);

        if (variant.isFgAndBg()) {
            startIcon.setImageResource(R.drawable.v2_foreground_usage_56);
            startLegendText.setText(R.string.v2_label_foreground_data_lower);
            endIcon.setImageResource(R.drawable.v2_background_usage_56);
            endLegendText.setText(R.string.v2_label_background_data_lower);

            if (dataMode == TimelineDataMode.Mobile) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_blue_dark);
            } else if (dataMode == TimelineDataMode.Wifi) {
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
                endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_turquoise_dark);
            }
        } else if (variant.isUsageAndSavings()) {
            endIcon.setImageResource(R.drawable.ic_leaf_white_56x56);
            endLegendText.setText(R.string.v2_savings_lower_case);
            endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_green);

            if (dataMode == TimelineDataMode.Mobile) {
                startIcon.setImageResource(R.drawable.ic_mobile_white_56);
                startLegendText.setText(R.string.v2_mobile_data_lower_case);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
            } else if (dataMode == TimelineDataMode.Wifi) {
                startIcon.setImageResource(R.drawable.ic_wireless_white_56);
                startLegendText.setText(R.string.v2_pref_wifi_data_header);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
            }
        } else {
            endIcon.setImageResource(R.drawable.ic_waste_56x56);
            endLegendText.setText(R.string.v2_wasted_data_lower_case);
            endUsageView.setBackgroundResource(R.drawable.v2_card_top_end_boost_red);

            if (dataMode == TimelineDataMode.Mobile) {
                startIcon.setImageResource(R.drawable.ic_mobile_white_56);
                startLegendText.setText(R.string.v2_mobile_data_lower_case);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_blue);
            } else if (dataMode == TimelineDataMode.Wifi) {
                startIcon.setImageResource(R.drawable.ic_wireless_white_56);
                startLegendText.setText(R.string.v2_pref_wifi_data_header);
                startUsageView.setBackgroundResource(R.drawable.v2_card_top_start_turquoise);
            }
        }

        TimelineResources.DataState dataState = dataMode == TimelineDataMode.Mobile ?
                TimelineResources.DataState.SUMMARY_MOBILE :
                TimelineResources.DataState.SUMMARY_WIFI;

        timelineSegment.setProps(TimelineSegment.SegmentProps.ofDotTop(getContext(), dataState, 0));
    }

    /**
     * Stores the latest counters. In the fg/bg variant, fgAndBg feeds the start half and bgApps
     * the end half. The other variants show their sum. With a change pending, the data is drawn
     * after the restyle. Otherwise only the texts update, without scaling.
     */
    public void updateUsage(ByteCounts fgAndBg, ByteCounts bgApps, long wastedBytes) {
        usage = fgAndBg;
        baseUsage = bgApps;
        this.wastedBytes = wastedBytes;

        if (refreshPending) {
            applyDisplayChange(false);
        } else {
            refreshUsage(false);
        }
    }

    /**
     * Consumes a pending change: it cancels any delayed listener notification, restyles, then
     * redraws. Without a pending change it does nothing.
     */
    public void applyDisplayChange(boolean scale) {
        if (refreshPending) {
            refreshPending = false;
            refreshTask.cancel2();
            applyVariantStyle();
            refreshUsage(scale);
        }
    }

    private void refreshUsage(boolean scale) {
        // Nothing is drawn until updateUsage has supplied both counters and a wasted value other
        // than -1.
        if (usage == null || baseUsage == null || wastedBytes == -1)
            return;

        if (variant.isFgAndBg()) {
            updateUsageText(scale);
        } else if (variant.isUsageAndSavings()) {
            updateSavingsText(scale);
        } else {
            updateViewWastedData(scale);
        }
    }

    /**
     * Fg/bg variant. In percent mode both strings come from one formatPair call, so fgBgPair is
     * built only then and is read only under the same isPercents test.
     */
    private void updateUsageText(boolean scale) {
        Pair<String, String> fgBgPair = null;
        if (displayFormat.isPercents()) {
            fgBgPair = DataUsageUtils.formatPair(usage, baseUsage);
        }

        // A zero counter is not passed to formatSizeWithUnit. It is shown as zero formatted with
        // max precision against a 1 MiB (1048576 byte) reference.
        String text = displayFormat.isPercents() ?
                fgBgPair.first :
                usage.getRxPlusOther() > 0 ?
                        DataUsageUtils.formatSizeWithUnit(usage.getRxPlusOther()) :
                        DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 1);

        if (!StringUtils.areEqual(lastStartText, text)) {
            // formatWithSpan may return null. In that case the plain string is set with the normal
            // buffer type.
            CharSequence spannable = DataUsageUtils.formatWithSpan(displayFormat.isBytes(), text);
            if (spannable != null) {
                startUsageText.setText(spannable, TextView.BufferType.SPANNABLE, scale);
            } else {
                startUsageText.setText(text, TextView.BufferType.NORMAL, scale);
            }
            lastStartText = text;
        }

        text = displayFormat.isPercents() ?
                fgBgPair.second :
                baseUsage.getRxPlusOther() > 0 ?
                        DataUsageUtils.formatSizeWithUnit(baseUsage.getRxPlusOther()) :
                        DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 1);

        if (!StringUtils.areEqual(lastEndText, text)) {
            CharSequence spannable = DataUsageUtils.formatWithSpan(displayFormat.isBytes(), text);
            if (spannable != null)
                endUsageText.setText(spannable, TextView.BufferType.SPANNABLE, scale);
            else
                endUsageText.setText(text, TextView.BufferType.NORMAL, scale);
            lastEndText = text;
        }
    }

    /**
     * Usage-and-savings variant. It sums usage and baseUsage through copyOf and addFrom, shows the
     * total in the start half and the clamped billable saving in the end half.
     */
    private void updateSavingsText(boolean scale) {
        ByteCounts all = ByteCounts.copyOf(usage);
        all.addFrom(baseUsage);

        long total = all.getRxPlusOther();

        setStartUsage(scale, total);

        long savedBytes = DataUsageUtils.clampBillableSize(all);
        long savedBytesClamped;
        String text;
        if (displayFormat.isPercents()) {
            text = DataUsageUtils.formatValue(all);
        } else if (savedBytes > 0) {
            // The reference size passed to formatSize is at least the saved bytes and at least
            // min(total, 1 MiB). For example, total 500000 with saved 20000 gives max(500000,
            // 20000) = 500000. Total 5000000 with saved 3000000 gives max(1048576, 3000000) =
            // 3000000.
            savedBytesClamped = Math.max(Math.min(total, 1048576L), savedBytes);
            text = DataUsageUtils.formatSize(savedBytes, savedBytesClamped);
        } else if (total > 0) {
            savedBytesClamped = Math.min(total, 1048576L);
            text = DataUsageUtils.formatSizeMaxPrecision(0, savedBytesClamped, 1);
        } else {
            // No traffic at all: zero against a 1 MiB reference, matching the start half's zero
            // case.
            text = DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 1);
        }

        if (!StringUtils.areEqual(lastEndText, text)) {
            CharSequence spannable = DataUsageUtils.formatWithSpan(displayFormat.isBytes(), text);
            if (spannable != null) {
                endUsageText.setText(spannable, TextView.BufferType.SPANNABLE, scale);
            } else {
                endUsageText.setText(text, TextView.BufferType.NORMAL, scale);
            }
            lastEndText = text;
        }
    }

    /**
     * Start half for the savings and wasted variants. It always shows bytes, whatever
     * displayFormat is, which is why formatWithSpan gets true.
     */
    private void setStartUsage(boolean scale, long total) {
        String startText = total > 0 ? DataUsageUtils.formatSizeWithUnit(total) : DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 1);
        if (!StringUtils.areEqual(lastStartText, startText)) {
            CharSequence spannable = DataUsageUtils.formatWithSpan(true, startText);
            if (spannable != null)
                startUsageText.setText(spannable, TextView.BufferType.SPANNABLE, scale);
            else
                startUsageText.setText(startText, TextView.BufferType.NORMAL, scale);
            lastStartText = startText;
        }
    }

    /**
     * Wasted-data variant. It follows updateSavingsText but reads the wastedBytes value given to
     * updateUsage instead of a computed saving.
     */
    public void updateViewWastedData(boolean scale) {
        ByteCounts all = ByteCounts.copyOf(usage);
        all.addFrom(baseUsage);

        long total = all.getRxPlusOther();

        setStartUsage(scale, total);

        String text;
        long wastedBytesClamped;

        if (displayFormat.isPercents()) {
            // The percentage is wasted divided by total, truncated and capped at 99, with 0 when
            // total is 0. For example, 150 of 1000 gives 15, and 1000 of 1000 gives 99. The
            // multiply by 100 happens in long arithmetic before the int cast.
            int percents = total > 0 ? Math.min(99, (int)((100 * wastedBytes) / total)) : 0;
            text = StringUtils.formatPercent(percents);
        } else if (wastedBytes > 0) {
            // The same reference-size rule as the savings case: at least the wasted bytes and at
            // least min(total, 1 MiB).
            wastedBytesClamped = Math.max(Math.min(total, 1048576L), wastedBytes);
            text = DataUsageUtils.formatSize(wastedBytes, wastedBytesClamped);
        } else if (total > 0) {
            wastedBytesClamped = Math.min(total, 1048576L);
            text = DataUsageUtils.formatSizeMaxPrecision(0, wastedBytesClamped, 1);
        } else {
            text = DataUsageUtils.formatSizeMaxPrecision(0, 1048576L, 1);
        }

        if (!StringUtils.areEqual(lastEndText, text)) {
            CharSequence spannable = DataUsageUtils.formatWithSpan(displayFormat.isBytes(), text);
            if (spannable != null) {
                endUsageText.setText(spannable, TextView.BufferType.SPANNABLE, scale);
            } else {
                endUsageText.setText(text, TextView.BufferType.NORMAL, scale);
            }
            lastEndText = text;
        }
    }

    /**
     * Picks the date label. In all-time mode it shows a month-and-year range. For spans longer
     * than one day it shows a date range without the year. Otherwise it shows Today, Yesterday or
     * the start date without the year. A span of exactly one day takes that last branch. A null
     * span leaves the label unchanged.
     */
    public void updateTimeSpan(TimeSpan timeSpan) {
        if (timeSpan != null) {
            if (allTimeSpan) {
                dateLabel.setText(DateUtils.formatDateRange(getContext(), timeSpan.getStart(),
                        timeSpan.getEnd(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_NO_MONTH_DAY));
            } else if (timeSpan.getDuration() > DateUtils.DAY_IN_MILLIS) {
                dateLabel.setText(DateUtils.formatDateRange(getContext(), timeSpan.getStart(),
                        timeSpan.getEnd(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            } else {
                if (TimeSpan.isToday(timeSpan.getStart())) {
                    dateLabel.setText(R.string.v2_label_today);
                } else if (TimeSpan.isYesterday(timeSpan.getStart())) {
                    dateLabel.setText(R.string.v2_label_yesterday);
                } else {
                    dateLabel.setText(DateUtils.formatDateTime(getContext(), timeSpan.getStart(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
                }
            }
        }
    }

    public void setFeatureHintHidden(boolean isHidden) {
        // NO_FEATURES hides the hint. Showing it again restores the set captured in
        // onFinishInflate.
        featureHintLayout.setFeatureSet(isHidden ? AppBoxManager.NO_FEATURES : featureSet);
    }

    public void updateDataMode(TimelineDataMode dataMode) {
        // Setting the same mode again is ignored, so no restyle is scheduled.
        if (this.dataMode != dataMode) {
            this.dataMode = dataMode;
            scheduleRefresh();
        }
    }

    public void connectTimeline(boolean connect) {
        timelineSegment.setVisibility(connect ? View.VISIBLE : View.INVISIBLE);
    }

    public DisplayVariant getDisplayVariant() {
        return variant;
    }

    public DisplayFormat getDisplayFormat() {
        return displayFormat;
    }

    public void setDisplayProps(DisplayVariant variant, DisplayFormat format) {
        // Applies at once through scheduleRefresh, bypassing the delayed listener path, and only
        // when the variant or format actually changed.
        if (this.variant != variant || displayFormat != format) {
            this.variant = variant;
            displayFormat = format;
            scheduleRefresh();
        }
    }

    public void checkUsageAccess() {
        // While isFgAndBgActive holds for the current variant, the card falls back to the
        // usage-and-savings variant in bytes.
        if (variant.isFgAndBgActive()) {
            setDisplayProps(DisplayVariant.USAGE_AND_SAVINGS, DisplayFormat.BYTES);
        }
    }

    /**
     * Marks a change pending and applies it immediately, so the restyle and redraw run
     * synchronously.
     */
    private void scheduleRefresh() {
        refreshPending = true;
        applyDisplayChange(false);
    }

    public void setListener(DisplayPropsListener newListener) {
        this.listener = newListener;
    }

    @Override
    public void onClick(View view) {
        // Uses a delay of 250 before the listener is notified, when a listener is set.
        changeVariant(250);
        AppBoxManager.Feature.SummaryCardToggle.markUsed(getContext());
    }

    public void changeVariant(long delay) {
        // next() may return the same variant, in which case nothing changes and nothing is
        // reported.
        DisplayVariant v = variant.next();

        if (v != variant) {
            variant = v;
            reportVariantToggle();

            // With a listener, the change is only posted to it after the delay, and the redraw
            // waits for applyDisplayChange. Without a listener, the card redraws immediately.
            if (listener != null) {
                refreshPending = true;
                refreshTask.postDelayed(delay);
            } else {
                scheduleRefresh();
            }
        }
    }

    public void changeFormat(long delay) {
        DisplayFormat f = displayFormat.toggle();

        if (f != displayFormat) {
            displayFormat = f;

            if (listener != null) {
                refreshPending = true;
                refreshTask.postDelayed(delay);
            } else {
                scheduleRefresh();
            }
        }
    }

    public void changeVariantAndFormat(long delay) {
        DisplayVariant v = variant.next();
        DisplayFormat f;
        // The format toggles only when the next variant is the default one or equals the current
        // one. For example, stepping onto a non-default variant keeps the format, while stepping
        // onto the default variant flips it.
        if (!v.isDefault() && v != variant) {
            f = displayFormat;
        } else {
            f = displayFormat.toggle();
        }

        if (v != variant || f != displayFormat) {
            variant = v;
            displayFormat = f;
            reportVariantToggle();

            if (listener != null) {
                refreshPending = true;
                refreshTask.postDelayed(delay);
            } else {
                scheduleRefresh();
            }
        }
    }

    /**
     * Only entering the fg/bg variant is recorded as a feature use.
     */
    private void reportVariantToggle() {
        if (variant.isFgAndBg()) {
            AppBoxManager.Feature.SummaryCardToggleBgFg.markUsed(getContext());
        }
    }
}
