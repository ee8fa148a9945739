/*
 * Shows the same app timeline grouped by month. It reuses AppDailyTimeline and changes only the
 * group data and the reported period to MONTHLY. Its groups still take their display props from
 * the card and tell the card whether any data exists.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;

import java.util.List;
import java.util.Map;

public class AppMonthlyTimeline extends AppDailyTimeline {
    public AppMonthlyTimeline(Context context) {
        super(context);
    }

    public AppMonthlyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppMonthlyTimeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private class MonthlyGroupData extends UsageGroup {
        MonthlyGroupData(int index) {
            super(index);
        }

        @Override
        protected TimelineItems.TimelineGroup buildItems(Map infoMap, List spans) {
            // Unlike the daily variant, the monthly builder is not given the data mode.
            TimelineItems.TimelineGroup timelineItems = TimelineItems.createMonthlyGroup(infoMap, spans);
            // This group does not override setDisplayProps, so the card itself is not updated
            // from here.
            setDisplayProps(appDetailsCard.getSummaryCardDisplayVariant(), appDetailsCard.getSummaryCardDisplayFormat());
            // The card is linked only when the info map has entries.
            appDetailsCard.connectTimeline(!infoMap.isEmpty());
            return timelineItems;
        }
    }

    @Override
    protected GroupData createGroupData(int index) {
        // Every group in this timeline is built as monthly data.
        return new MonthlyGroupData(index);
    }

    @Override
    public TimelineResources.Period getFormat() {
        return TimelineResources.Period.MONTHLY;
    }
}
