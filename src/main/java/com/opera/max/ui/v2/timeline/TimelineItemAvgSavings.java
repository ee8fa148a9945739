/*
 * Timeline row showing an average-savings percentage with a time stamp. Its connector is set once
 * at inflation as a centered dot in the inactive color. update caches the last timestamp and the
 * last percent, and rewrites the stamp or the title only when that value changes.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemAvgSavings extends LinearLayout {

    private long lastTimestamp;
    /**
     * Starts at a sentinel that no computed percent equals, so the first update always sets the
     * title.
     */
    private int lastSavingsPercent = Integer.MIN_VALUE;
    private TextView stampView;
    private TextView titleView;
    private TimelineSegment segment;

    public TimelineItemAvgSavings(Context context) {
        super(context);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemAvgSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampView = (TextView)findViewById(R.id.v2_timeline_item_avg_savings_stamp);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);

        // The segment never changes after inflation; the fill and outline both use the inactive
        // color.
        int inactiveColor = TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE);
        segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
                TimelineResources.DataState.COMPRESSED, inactiveColor, inactiveColor));

        titleView = (TextView)findViewById(R.id.v2_timeline_item_avg_savings_title);
    }

    public void update(TimelineItems.AvgSavingsItem item, boolean lastTop) {
        long timestamp = item.getStartTime();
        if (lastTimestamp != timestamp) {
            lastTimestamp = timestamp;
            SpannableString formatted = LocaleUtils.formatTime(getContext(), timestamp,
                    R.style.v2_text_appearance_timeline_stamp_time_designator);
            stampView.setText(formatted, TextView.BufferType.SPANNABLE);
        }

        // The ratio is truncated toward zero, so 0.257 gives 25.
        int savingsPercent = (int)(item.getSavingsRatio() * 100.0f);
        if (lastSavingsPercent != savingsPercent) {
            lastSavingsPercent = savingsPercent;
            String savingsPercentString = StringUtils.formatNumber(savingsPercent);
            String formatted = getResources().getString(R.string.v2_timeline_avg_savings_title_fmt,
                    savingsPercentString);
            titleView.setText(formatted);
        }
    }
}
