/*
 * Custom row view that, once inflated, keeps its title and timeline segment and then redraws both
 * on each update call. Update draws a bottom dot in the inactive state and writes an installation
 * message naming the app. onFinishInflate must run before update, because update dereferences both
 * child views it looks up.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.ApplicationManager;

/**
 * Row marking when an app was installed; it closes the line above it with a dot.
 */
public class TimelineItemMaxInstalled extends LinearLayout {
    private TextView titleView;
    private TimelineSegment segment;

    public TimelineItemMaxInstalled(Context context) {
        super(context);
    }

    public TimelineItemMaxInstalled(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemMaxInstalled(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are found by id, so the inflated layout must contain views with these ids
        // and these types.
        titleView = (TextView) findViewById(R.id.v2_timeline_item_max_installed_title);
        segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
    }

    /**
     * The first row of a group has nothing above it to join.
     */
    public void update(ApplicationManager.AppInfo app, TimelineResources.Period format, boolean first) {
        int inactiveColor = TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE);
        // A connector color of 0 means no line is drawn; every row except the first joins upward
        // in the inactive color.
        segment.setProps(TimelineSegment.SegmentProps.ofDotBottom(getContext(),
                TimelineResources.DataState.INACTIVE, first ? 0 : inactiveColor));
        // With no app info, the string v2_app_name fills the name.
        String name = app != null ? app.getName() : getContext().getString(R.string.v2_app_name);
        // Daily periods use the "installed today" wording and other periods the general one; both
        // take the name as their format argument.
        titleView.setText(getResources().getString(format.isDaily()
                ? R.string.v2_timeline_item_app_installed_today : R.string.v2_timeline_item_app_installed, name));
    }
}
