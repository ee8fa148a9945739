/*
 * Monthly counterpart of the daily app fragment: shows one app's usage timeline by month for a
 * data mode. The host activity implements MonthlyCallback; it is captured in onAttach, told of
 * attachment in onCreate, told each selected month's start, and told of detachment in onDestroy.
 * Every span change flows through applyTimeSpanToTimeline, which gives refreshListener to the
 * timeline for the current month and otherwise registers timeChangeListener with TimeManager. An
 * empty prompt tracks whether the timeline has items, and onPause sends a scroll-distance metric
 * when the user looked at earlier months.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.AppMonthlyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineItems;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TimeManager;

public class AppMonthlyFragment extends OperatorLogoFragment {

    /**
     * Must be implemented by the host activity; a missing implementation leaves the callbacks
     * unused.
     */
    public interface MonthlyCallback {
        void onFragmentAttached(AppMonthlyFragment monthlyFragment);

        void onFragmentDetached(AppMonthlyFragment monthlyFragment);

        /**
         * Receives the start of the selected month span.
         */
        void onSpanSelected(long timeSpanId);
    }

    private TimelineBase timeline;

    private TimelineDataMode mode;
    private AppIconCache iconCache;
    private AppMonthlyFragment.MonthlyCallback listener;
    private TimeSpan timeSpan;
    private TimeManager.Listener timeChangeListener;
    private boolean timelineWasEmpty;
    // -3 means no app id has been set
    private int appId;
    /**
     * Earliest-starting group seen since onResume, or null if none was recorded.
     */
    private TimeSpan earliestVisibleSpan;
    private View emptyPrompt;
    /**
     * Passed to the timeline only for the current month; on a time change it jumps back to this
     * month.
     */
    private final TimeManager.TimeManagerListener refreshListener;

    public AppMonthlyFragment() {
        this.mode = TimelineDataMode.Mobile;
        this.timeChangeListener = new TimeManager.Listener() {

            public void onTimeChanged(int timeSlot) {
                // This listener is registered only while the span is not current, and resets to
                // this month only if the span has become current since.
                if (AppMonthlyFragment.this.timeSpan.isCurrent())
                    AppMonthlyFragment.this.resetTimeSpan();

            }

        };
        // True initially, so the first update changes the prompt only if the timeline has items.
        this.timelineWasEmpty = true;
        this.appId = ApplicationManager.UID_NONE;
        this.refreshListener = new TimeManager.TimeManagerListener() {

            public void onTimeChanged() {
                resetTimeSpan();
            }

        };
    }

    /**
     * The three values are read back from the arguments, with defaults Mobile, USAGE_AND_SAVINGS
     * and BYTES.
     */
    public static AppMonthlyFragment newInstance(TimelineDataMode dataMode1,
                                                 DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
        AppMonthlyFragment appMonthlyFragment;
        Bundle args2;
        args2 = new Bundle();
        dataMode1.writeToBundle(args2);
        displayVariant.writeToBundle(args2);
        displayFormat.writeToBundle(args2);
        appMonthlyFragment = new AppMonthlyFragment();
        appMonthlyFragment.setArguments(args2);
        return appMonthlyFragment;
    }

    /**
     * Selects the calendar month containing now, then notifies the host and the timeline.
     */
    private void resetTimeSpan() {
        setTimeSpan(TimeSpan.thisMonth());
    }

    public void setTimeSpan(TimeSpan timeSpan1) {
        this.timeSpan = timeSpan1;
        applyTimeSpan();
    }

    private void applyTimeSpan() {
        // Host notification comes first; it is skipped while no callback is attached.
        if (this.listener != null) {
            this.listener.onSpanSelected(this.timeSpan.getStart());
        }
        applyTimeSpanToTimeline();
    }

    private void applyTimeSpanToTimeline() {
        boolean isLive;
        isLive = this.timeSpan.isCurrent();
        // Removing and then conditionally re-adding keeps at most one registration, present only
        // for a past span.
        TimeManager.getInstance().removeListener(timeChangeListener);
        if (!isLive) {
            TimeManager.getInstance().addListener(this.timeChangeListener);
        }
        // Without a view, the span is kept and applied again in onCreateView.
        if (this.timeline != null) {
            this.timeline.setTimeSpan(this.timeSpan, isLive ? this.refreshListener : null);
            updateEmptyPrompt();
        }
    }

    public void setAppId(int appIdent) {
        // A repeated id does nothing; before the view exists, onCreateView applies the stored id.
        if (this.appId != appIdent) {
            this.appId = appIdent;
            if (this.timeline != null) {
                applyAppId();
            }
        }
    }

    public void applyAppId() {
        // UID_NONE leaves the timeline without an app. The timeline must be an AppMonthlyTimeline.
        if (this.appId != ApplicationManager.UID_NONE) {
            AppMonthlyTimeline monthlyTimeline = (AppMonthlyTimeline) this.timeline;
            monthlyTimeline.setAppId(this.appId);
        }
    }

    public void setIconCache(AppIconCache icnCache) {
        this.iconCache = icnCache;
        if (this.timeline != null) {
            this.timeline.setIconsCache(icnCache);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mode = TimelineDataMode.readFromBundle(getArguments(), TimelineDataMode.Mobile);
        // Only Mobile mode enables reveal.
        setRevealEnabled(this.mode == TimelineDataMode.Mobile);
        if (this.listener != null) {
            this.listener.onFragmentAttached(this);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_app_monthly, container, false);
        this.emptyPrompt = root.findViewById(R.id.v2_timeline_empty_prompt);
        this.timeline = (TimelineBase) root.findViewById(R.id.v2_card_app_monthly_timeline);
        timeline.initDataMode(mode);
        timeline.setListener(new TimelineItems.TimelineListener() {

            public void onUpdate() {
                updateEmptyPrompt();
            }

        });

        timeline.setViewListener(new TimelineBase.ViewIndexListener() {

            public void onIndexChanged(int groupIndex) {
                TimeSpan groupTimeSpan = timeline.getGroupTimeSpan(groupIndex);
                // Records the group with the earliest start; for example, seeing months M-1 then
                // M-4 then M-2 leaves M-4.
                if (earliestVisibleSpan == null || groupTimeSpan.getStart() < earliestVisibleSpan
                        .getStart()) {
                    earliestVisibleSpan = groupTimeSpan;
                }
            }

        });

        timeline.setIconsCache(iconCache);
        DataUsageUtils.DisplayVariant displayVariant = DataUsageUtils.DisplayVariant.
                readFromBundle(getArguments(),
                        DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS);
        DataUsageUtils.DisplayFormat displayFormat = DataUsageUtils.DisplayFormat.readFromBundle(
                getArguments(),
                DataUsageUtils.DisplayFormat.BYTES);
        ((AppMonthlyTimeline) this.timeline).initDisplayProps(displayVariant, displayFormat);
        // Applied before the span so the timeline has its app first.
        applyAppId();
        // A new view starts on this month; a rebuilt view restores the span chosen before.
        if (this.timeSpan == null) {
            resetTimeSpan();
        } else {
            applyTimeSpan();
        }
        return root;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRevealPending(false);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failing cast leaves the listener null, which every caller checks.
            this.listener = (AppMonthlyFragment.MonthlyCallback) activity;
        } catch (ClassCastException e) {
            assert false;
            e.printStackTrace();
        }
    }

    public void onPause() {
        super.onPause();
        notifyVisibility(VisibilityAware.VisibilityState.HIDE);
        if (this.earliestVisibleSpan != null) {
            // A metric is sent only when TimeSpan.timeDiff between the earliest visible start and
            // the selected start is positive.
            long timeDelta = TimeSpan.timeDiff(this.earliestVisibleSpan.getStart(), timeSpan.getStart());
            if (timeDelta > 0) {
                AnalyticsTracker.AnalyticsEvent event;
                if (this.mode == TimelineDataMode.Mobile) {
                    event = AnalyticsTracker.AnalyticsEvent.APPLICATION_DETAILS_MOBILE_MONTHLY_TIMELINE_SCROLLED;
                } else {
                    event = AnalyticsTracker.AnalyticsEvent.APPLICATION_DETAILS_WIFI_MONTHLY_TIMELINE_SCROLLED;
                }
                AnalyticsTracker.trackUiEventWithMetric(getActivity(), event, AnalyticsTracker.CustomMetric
                        .TIME_DIFF, timeDelta);
            }
        }
    }

    public void onResume() {
        super.onResume();
        notifyVisibility(VisibilityAware.VisibilityState.SHOW);
        // A fresh measurement begins on each resume.
        this.earliestVisibleSpan = null;
    }

    public void onDestroyView() {
        // Keeps TimeManager from calling back into a fragment without a view.
        TimeManager.getInstance().removeListener(this.timeChangeListener);
        if (this.timeline != null) {
            this.timeline.setListener(null);
        }
        // Must come before super.onDestroyView so getView still finds the timeline.
        notifyVisibility(VisibilityAware.VisibilityState.REMOVE);
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null) {
            this.listener.onFragmentDetached(this);
        }
    }

    /**
     * Changes the timeline's span without telling the host, unlike setTimeSpan.
     */
    public void updateTimeSpan(TimeSpan timeSpan) {
        this.timeSpan = timeSpan;
        applyTimeSpanToTimeline();
    }

    private void notifyVisibility(VisibilityAware.VisibilityState state) {
        View root = getView();
        assert root != null;
        if (root != null) {
            // Looks the timeline up by id in the current view instead of using the field.
            TimelineBase tl = (TimelineBase) root.findViewById(R.id
                    .v2_card_app_monthly_timeline);
            assert tl != null;
            if (tl != null) {
                tl.onVisibilityEvent(state);
            }
        }
    }

    private void updateEmptyPrompt() {
        boolean isEmpty = this.timeline.isTimelineEmpty();
        // Acts only when emptiness changes, so repeated updates leave visibility alone.
        if (isEmpty != this.timelineWasEmpty) {
            this.timelineWasEmpty = isEmpty;
            this.emptyPrompt.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }
}
