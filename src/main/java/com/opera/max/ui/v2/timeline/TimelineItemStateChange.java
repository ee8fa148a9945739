/*
 * Row view for one state change. Update colors a center dot by the item's data state and writes
 * the start time as a localized, styled stamp. It then picks the title from the kind of change and
 * its on/off or mobile/Wi-Fi value. onFinishInflate must have found the three child views before
 * update is called.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.LocaleUtils;

/**
 * Row for a change of savings, network or roaming state, drawn as a dot on the line.
 */
public class TimelineItemStateChange extends LinearLayout {
    private TextView stampView;
    private TextView titleView;
    private TimelineSegment segment;

    public TimelineItemStateChange(Context context) {
        super(context);
    }

    public TimelineItemStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemStateChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        stampView = (TextView) findViewById(R.id.v2_timeline_item_state_change_stamp);
        titleView = (TextView) findViewById(R.id.v2_timeline_item_state_change_title);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
    }

    /**
     * The line is left out above the first row and below the last one.
     */
    public void update(TimelineItems.StateChangeItem item, boolean first, boolean last) {
        int inactiveColor = TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE);
        // A connector color of 0 means no line; inner rows get inactive-colored lines on both
        // sides of the dot.
        segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(), item.getDataState(),
                first ? 0 : inactiveColor, last ? 0 : inactiveColor));
        // formatTime applies the given style resource to the time designator, and the spannable
        // buffer type keeps that styling in the TextView.
        stampView.setText(LocaleUtils.formatTime(getContext(), item.getStartTime(),
                R.style.v2_text_appearance_timeline_stamp_time_designator), TextView.BufferType.SPANNABLE);
        int title;
        // TURBO and ROAMING read the enabled flag; every other kind, which here is NETWORK, reads
        // the mobile flag to choose between mobile and Wi-Fi.
        switch (item.getSpecialType()) {
            case TURBO:
                title = item.isEnabled() ? R.string.v2_timeline_item_savings_on : R.string.v2_timeline_item_savings_off;
                break;
            case ROAMING:
                title = item.isEnabled() ? R.string.v2_timeline_item_roaming_on : R.string.v2_timeline_item_roaming_off;
                break;
            default:
                title = item.isMobile() ? R.string.v2_timeline_item_network_mobile : R.string.v2_timeline_item_network_wifi;
                break;
        }
        titleView.setText(title);
    }
}
