/*
 * Sends timeline analytics: a displayed event when the timeline becomes visible and, when it is
 * hidden again, a scrolled event carrying how far the user scrolled. setVisible only records the
 * wanted state and posts a one-second delayed task, so a change undone within that delay is never
 * reported. While the timeline is shown, each vertical scroll widens a min/max range of progress
 * values, where progress is the number of apps listed before the first visible row. The scroll
 * listener is added in the constructor and removed by release().
 */
package com.opera.max.ui.v2.timeline;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;

import com.opera.max.ui.v2.RecyclerViewGroupAdapter;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.ApplicationManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TimelineTracker {
    private final TimelineBase timeline;
    private boolean visible;
    private boolean wasVisible;
    /**
     * Smallest and largest progress seen since the timeline was last shown; null while hidden or
     * before any valid reading.
     */
    private Pair scrollRange;

    private final HandlerTask visibilityDelay = new HandlerTask() {
        @Override
        protected void execute() {
            applyVisibility();
        }
    };

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Horizontal-only scrolls are ignored, and nothing is tracked until the delayed
            // visibility has been applied.
            if (dy == 0) return;
            if (wasVisible) {
                trackScrollRange();
            }
        }
    };

    public TimelineTracker(TimelineBase timeline) {
        this.timeline = timeline;
        timeline.addOnScrollListener(scrollListener);
    }

    public void release() {
        timeline.removeOnScrollListener(scrollListener);
    }

    public void setVisible(boolean value) {
        if (visible != value) {
            visible = value;
            visibilityDelay.postDelayed(1000);
        }
    }

    private void applyVisibility() {
        // Compares against the last applied state, so flipping visibility and back before the
        // delay ends reports nothing.
        if (wasVisible != visible) {
            wasVisible = visible;
            if (wasVisible) {
                reportShown();
                // Seeds the range with the current position so later scrolls have a starting
                // point.
                trackScrollRange();
            } else {
                reportScrolled();
                scrollRange = null;
            }
        }
    }

    private void reportShown() {
        AnalyticsTracker.trackUiEventWithMaps(timeline.getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_DISPLAYED, baseParams(), null);
    }

    private void reportScrolled() {
        // Nothing is sent unless the range spans at least one step, e.g. a range of (3, 10)
        // reports progress 7.
        if (scrollRange == null || (int) scrollRange.second <= (int) scrollRange.first) {
            return;
        }
        int progress = (int) scrollRange.second - (int) scrollRange.first;
        Map params = baseParams();
        params.put(AnalyticsTracker.CustomDimension.PROGRESS, String.format(Locale.US, "%d", progress));
        AnalyticsTracker.trackUiEventWithMaps(timeline.getContext(), AnalyticsTracker.AnalyticsEvent.TIMELINE_SCROLLED, params, null);
    }

    private void trackScrollRange() {
        int p = computeScrollProgress();
        if (p < 0) {
            return ;
        }
        // Only the end that the new reading passes is widened, so the range never shrinks while
        // the timeline is shown.
        if (scrollRange == null) {
            scrollRange = Pair.create(p, p);
        } else if (p < (int) scrollRange.first) {
            scrollRange = Pair.create(p, (int) scrollRange.second);
        }else if (p > (int) scrollRange.second) {
            scrollRange = Pair.create((int) scrollRange.first, p);
        }
    }

    /**
     * Returns -1 when the layout manager, adapter or first visible row is unavailable. Otherwise
     * it sums the app counts of the usage groups before the visible section, plus the apps before
     * the visible item within that section; e.g. earlier groups with 4 and 6 apps and 2 apps above
     * the item give 12.
     */
    private int computeScrollProgress() {
        LinearLayoutManager lm = (LinearLayoutManager) timeline.getLayoutManager();
        RecyclerViewGroupAdapter adapter = (RecyclerViewGroupAdapter) timeline.getAdapter();
        int firstVisible = lm != null ? lm.findFirstVisibleItemPosition() : RecyclerView.NO_POSITION;
        if (lm == null || adapter == null || firstVisible == RecyclerView.NO_POSITION) {
            return -1;
        }
        // Header rows are subtracted so the position maps into the adapter's sections.
        final RecyclerViewGroupAdapter.SectionPosition pos = adapter.getSectionPosition(firstVisible - adapter.getHeaderCount());
        if (pos == null) {
            return -1;
        }
        // The section is clamped to the last group index.
        int groupIndex = Math.min(pos.getSection(), timeline.getGroupCount() - 1);
        int sum = 0;
        for (int i = 0; i < groupIndex; i++) {
            TimelineBase.GroupData gd = timeline.getGroupData(i);
            sum += gd instanceof TimelineBaseForDataUsage.UsageGroup
                    ? ((TimelineBaseForDataUsage.UsageGroup)gd).getAppCount() : 0;
        }
        // The partial count is added only when the clamped index is in range and the item index is
        // non-negative.
        if (groupIndex >= 0 && groupIndex < timeline.getGroupCount() && pos.getItemIndex() >= 0) {
            TimelineBase.GroupData gd = timeline.getGroupData(groupIndex);
            if (gd instanceof TimelineBaseForDataUsage.UsageGroup) {
                sum += ((TimelineBaseForDataUsage.UsageGroup)gd).getAppCountBefore(pos.getItemIndex());
            }
        }
        return sum;
    }

    private Map baseParams() {
        Map params = new HashMap(2);
        params.put(AnalyticsTracker.CustomDimension.MODE, timeline.getGaModeString());
        // In app-specific mode, the package name is added when the uid is not a special one and
        // its app info is found.
        if (timeline.getMode() == TimelineResources.TimelineMode.APP_SPECIFIC) {
            int appId = ((AppDailyTimeline) timeline).getAppId();
            if (!ApplicationManager.isSpecialUid(appId)) {
                ApplicationManager.AppInfo ai = ApplicationManager.getInstance(timeline.getContext()).getAppInfo(appId);
                if (ai != null) {
                    params.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, ai.getPackageName());
                }
            }
        }
        return params;
    }

}
