/*
 * Styles its segment view as a dotted line in the inactive timeline colour once inflated, and
 * shows the gap length formatted by DurationFormatter.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.DurationFormatter;

/**
 * Gap row of an hour or more: a dotted piece of the timeline line with the length of the gap.
 */
public class TimelineItemGapLarge extends LinearLayout {
    private TextView durationView;
    /**
     * -1 means not yet set, so the first setDuration with any other value formats the text.
     */
    private long duration = -1;

    public TimelineItemGapLarge(Context context) {
        super(context);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemGapLarge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        durationView = (TextView) findViewById(R.id.v2_timeline_item_gap_duration);
        // The layout must hold both ids; the segment style is set once here, not for each
        // duration.
        TimelineSegment segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        segment.setProps(TimelineSegment.SegmentProps.ofLine(TimelineSegment.LineStyle.DOTTED,
                TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE)));
    }

    public void setDuration(long duration) {
        // Repeated calls with the same value skip formatting. setDuration needs onFinishInflate to
        // have run first, since durationView is found there.
        if (this.duration != duration) {
            this.duration = duration;
            durationView.setText(DurationFormatter.format(getContext(), duration, true));
        }
    }
}
