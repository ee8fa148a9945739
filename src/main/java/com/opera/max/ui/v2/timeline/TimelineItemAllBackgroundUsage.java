/*
 * Renders the single-line summary of a day's background data: the usage amount, optional savings
 * as bytes or a percentage, and the count of apps with leftover data, filled into a localized
 * template. The amounts are styled so the unit is smaller than the number. The text is reapplied
 * only when its plain content changes.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.RelativeSizeSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineItem;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.StringUtils;
import com.opera.max.web.WebUsageMonitors.ByteCounts;

public class TimelineItemAllBackgroundUsage extends LinearLayout {
    private TextView line1Text;
    private View extraPadding;
    /**
     * Plain text last shown, used to skip redundant setText calls.
     */
    private String lastText;

    public TimelineItemAllBackgroundUsage(Context context) {
        super(context);
    }

    public TimelineItemAllBackgroundUsage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemAllBackgroundUsage(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        line1Text = (TextView)findViewById(R.id.v2_timeline_item_all_background_data_line1);
        extraPadding = findViewById(R.id.v2_timeline_item_all_background_data_extra_padding);
    }

    /**
     * Picks the template by today versus another day and by whether any savings exist, then fills
     * %1$s with usage, %2$s with savings when present, and %3$s with the app count.
     */
    public void update(DisplayFormat displayFormat, boolean today, ByteCounts total, ByteCounts usage, long extraSavings, SparseArray<ByteCounts> populatedApps, TimelineItem previousItem, TimelineItem nextItem) {
        String dataUsageString = DataUsageUtils.formatSizeWithUnit(usage.getTotalBytes());
        CharSequence line1Usage = styleUsage(getContext(), dataUsageString, R.style.v2_text_appearance_allbackground_data_usage);
        CharSequence line1Savings;
        switch (displayFormat) {
            case BYTES:
                // Savings are zero when the clamped billable size of the total is zero. Otherwise
                // they are the usage's transmit surplus plus the extra savings passed in.
                long bytesSaved = DataUsageUtils.clampBillableSize(total) == 0 ? 0 : usage.getTxSurplus() + extraSavings;
                if (bytesSaved != 0) {
                    String dataSavingsString = DataUsageUtils.formatSizeWithUnit(bytesSaved);
                    line1Savings = styleUsage(getContext(), dataSavingsString, R.style.v2_text_appearance_allbackground_data_savings);
                } else {
                    line1Savings = null;
                }
                break;
            case PERCENTS:
            default:
                assert displayFormat == DisplayFormat.PERCENTS;
                int percentSaved = usage.getSurplusPercent();
                if (percentSaved != 0) {
                    String percentSavingsString = StringUtils.formatPercent(percentSaved);
                    line1Savings = styleUsage(getContext(), percentSavingsString, R.style.v2_text_appearance_allbackground_data_savings);
                } else {
                    line1Savings = null;
                }
                break;
        }

        CharSequence baseLine1Text;
        if (line1Savings == null) {
            baseLine1Text = getResources().getText(today ? R.string.v2_timeline_allbackground_data_no_savings_today : R.string.v2_timeline_allbackground_data_no_savings_this_day);
        } else {
            baseLine1Text = getResources().getText(today ? R.string.v2_timeline_allbackground_data_today : R.string.v2_timeline_allbackground_data_this_day);
        }
        SpannableStringBuilder formatted = new SpannableStringBuilder(baseLine1Text);
        replacePlaceholder(formatted, "%1$s", line1Usage, null);
        if (line1Savings != null)
            replacePlaceholder(formatted, "%2$s", line1Savings, null);
        // The app count is the number of UIDs in populatedApps, used both to choose the plural
        // form and as its value.
        CharSequence line1AppCount = getResources().getQuantityString(R.plurals.v2_timeline_allbackground_data_apps, populatedApps.size(), populatedApps.size());
        replacePlaceholder(formatted, "%3$s", line1AppCount, null);
        String newText = formatted.toString();
        // The comparison uses plain text, so a change in styling alone does not trigger a redraw.
        if (!StringUtils.areEqual(lastText, newText)) {
            line1Text.setText(formatted, TextView.BufferType.SPANNABLE);
            lastText = newText;
        }

        // Extra top padding appears only when the previous item is an action item.
        extraPadding.setVisibility(previousItem != null && previousItem.isAction() ? View.VISIBLE : View.GONE);
    }

    /**
     * Removes the last space, styles the whole string and shrinks everything after that point to
     * 70%. For example, "12.5 MB" becomes "12.5MB" with "MB" shrunk. A string with no space is
     * returned unstyled.
     */
    public static CharSequence styleUsage(Context context, String usage, int dataResId) {
        CharSequence styled = usage;
        int idx = usage.lastIndexOf(' ');
        if (idx != -1) {
            SpannableStringBuilder styledStringBuilder = new SpannableStringBuilder(usage);
            styledStringBuilder.delete(idx, idx + 1);
            styledStringBuilder.setSpan(new TextAppearanceSpan(context, dataResId), 0, styledStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledStringBuilder.setSpan(new RelativeSizeSpan(0.7f), idx, styledStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styled = styledStringBuilder;
        }
        return styled;
    }

    /**
     * Replaces only the first occurrence of the placeholder, keeping the replacement's own spans.
     * An absent placeholder leaves the builder unchanged. The optional style covers exactly the
     * inserted text.
     */
    private SpannableStringBuilder replacePlaceholder(SpannableStringBuilder stringBuilder, String placeholder, CharSequence replacement, CharacterStyle style) {
        int placeholderPos = stringBuilder.toString().indexOf(placeholder);
        if (placeholderPos >= 0) {
            stringBuilder.replace(placeholderPos, placeholderPos + placeholder.length(), replacement);
            if (style != null)
                stringBuilder.setSpan(style, placeholderPos, placeholderPos + replacement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return stringBuilder;
    }
}
