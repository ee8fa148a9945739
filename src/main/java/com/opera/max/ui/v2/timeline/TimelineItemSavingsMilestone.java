/*
 * Row view for a savings-milestone prompt. On update it draws a center dot in the compressed state
 * and a title built from the byte threshold and the surplus percent. Its close button tells
 * PromptScheduler to drop the prompt and asks the attached timeline to refresh. The static rate
 * and share helpers are the prompts' actions: each records the prompt with PromptScheduler first,
 * then leaves for the store page or the share dialog.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.ShareDialog;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.web.WebUsageMonitors.ByteCounts;

/**
 * Rate-us or share prompt row shown when the savings reach a threshold. Its close button
 * dismisses the prompt for now (rate) or for good (share), then refreshes the timeline.
 */
public class TimelineItemSavingsMilestone extends LinearLayout {
    private TextView titleView;
    private TimelineSegment segment;
    /**
     * Set through setTimeline; while it is null, closing the prompt updates the scheduler but
     * skips the refresh.
     */
    private TimelineBase timeline;

    public TimelineItemSavingsMilestone(Context context) {
        super(context);
    }

    public TimelineItemSavingsMilestone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemSavingsMilestone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.v2_timeline_item_milestone_title);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
        // The prompt kind comes from the inflated layout: the row counts as rate-us only if the
        // layout contains the rate-us marker view. The value is captured once here for the
        // listener, so a reused view keeps the kind of its layout.
        final boolean rateUs = findViewById(R.id.v2_timeline_item_rate_us_marker) != null;
        findViewById(R.id.v2_timeline_item_milestone_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PromptScheduler scheduler = PromptScheduler.getInstance(getContext());
                if (rateUs) {
                    // Rate prompts only clear the recent prompt, while share prompts mute the
                    // scheduler.
                    scheduler.clearRecentPrompt();
                } else {
                    scheduler.mute();
                }
                if (timeline != null) {
                    timeline.refreshTimeline();
                }
            }
        });
    }

    public void setTimeline(TimelineBase timeline) {
        this.timeline = timeline;
    }

    public void update(ByteCounts savings, long bytes, boolean first, boolean last) {
        int inactiveColor = TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE);
        // The dot uses the compressed color; 0 leaves out the line above the first row and below
        // the last row, and inner rows get inactive-colored lines on both sides.
        segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(), TimelineResources.DataState.COMPRESSED,
                first ? 0 : inactiveColor, last ? 0 : inactiveColor));
        // The first format argument is the threshold bytes with a unit, and the second is the
        // surplus percent of the savings counts, formatted as a number.
        titleView.setText(getResources().getString(R.string.v2_timeline_item_milestone_title,
                DataUsageUtils.formatSizeWithUnit(bytes), StringUtils.formatNumber(savings.getSurplusPercent())));
    }

    /**
     * Records the rate threshold and opens the app's store page.
     */
    public static void rate(Context context) {
        // The prompt is recorded before the store is opened, so it counts even if the store page
        // fails to show.
        PromptScheduler.getInstance(context).promptRate();
        ShareHelper.openAppStore(context, context.getPackageName());
    }

    /**
     * Records the share threshold and opens the share dialog for the saved bytes.
     */
    public static void share(Context context, PromptScheduler.PromptInfo promptInfo) {
        PromptScheduler.getInstance(context).promptShare();
        // Without a FragmentActivity context no dialog is shown, but the share threshold has
        // already been recorded above.
        if (context instanceof FragmentActivity) {
            ShareDialog.show((FragmentActivity) context, promptInfo.timestamp);
        }
    }
}
