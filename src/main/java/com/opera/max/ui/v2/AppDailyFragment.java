/*
 * Shows one app's daily timeline for a data mode and keeps it pointed at a selected day. The host
 * activity must implement DailyCallback; onAttach captures it, onCreate reports attachment, every
 * setTimeSpan reports the day's start, and onDestroy reports detachment. Each span change goes
 * through applyTimeSpanToTimeline: a current span hands refreshListener to the timeline, and any
 * other span registers timeChangeListener with TimeManager. An empty-prompt view follows the
 * timeline's emptiness, and onPause reports to analytics how far back the user scrolled.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.AppDailyTimeline;
import com.opera.max.ui.v2.timeline.TimelineBase;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.ui.v2.timeline.TimelineItems;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.TimeManager;

public class AppDailyFragment extends OperatorLogoFragment {

    /**
     * The host activity must implement this; onAttach casts the activity to it.
     */
    public interface DailyCallback {
        void onFragmentAttached(AppDailyFragment appDailyFragment);

        void onFragmentDetached(AppDailyFragment appDailyFragment);

        /**
         * Receives the start of the newly selected span.
         */
        void onDailySpanSelected(long l);
    }

    private TimelineDataMode mode;
    private AppIconCache iconCache;
    private TimelineBase timeline;
    private AppDailyFragment.DailyCallback listener;
    private TimeSpan timeSpan;
    private TimeManager.Listener timeChangeListener;
    /**
     * Group span with the earliest start seen since the last onResume; null means nothing has been
     * recorded yet.
     */
    private TimeSpan earliestVisibleSpan;
    /**
     * Starts true, so the prompt's layout visibility stays as inflated until the timeline first
     * reports that it is not empty.
     */
    private boolean timelineWasEmpty;
    private View emptyPrompt;
    /**
     * Given to the timeline only while the span is current; it moves the span to today.
     */
    private final TimeManager.TimeManagerListener refreshListener;
    // -3 means no app id has been set
    private int appId;

    public AppDailyFragment() {
        this.mode = TimelineDataMode.Mobile;
        this.timeChangeListener = new TimeManager.Listener() {

            @Override
            public void onTimeChanged(int timeSlot) {
                // Registered only for a non-current span, and acts only once that span has become
                // current.
                if (AppDailyFragment.this.timeSpan.isCurrent())
                    AppDailyFragment.this.updateOperatorLogo();

            }

        };
        this.timelineWasEmpty = true;
        this.appId = ApplicationManager.UID_NONE;
        this.refreshListener = new TimeManager.TimeManagerListener() {

            @Override
            public void onTimeChanged() {
                updateOperatorLogo();
            }

        };
    }

    /**
     * Mode, variant and format go into the arguments; onCreate and onCreateView read them back
     * with the defaults Mobile, USAGE_AND_SAVINGS and BYTES.
     */
    public static AppDailyFragment newInstance(TimelineDataMode timelineDataMode,
                                               DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
        Bundle bundle2 = new Bundle();
        timelineDataMode.writeToBundle(bundle2);
        displayVariant.writeToBundle(bundle2);
        displayFormat.writeToBundle(bundle2);
        AppDailyFragment fragment = new AppDailyFragment();
        fragment.setArguments(bundle2);
        return fragment;
    }

    /**
     * Selects today: stores it, notifies the host and updates the timeline.
     */
    public void updateOperatorLogo() {
        setTimeSpan(TimeSpan.today());
    }

    public void setTimeSpan(TimeSpan timeSpan) {
        this.timeSpan = timeSpan;
        applyTimeSpan();
    }

    private void applyTimeSpan() {
        // The host is told before the timeline changes, and a null listener is skipped.
        if (this.listener != null)
            listener.onDailySpanSelected(timeSpan.getStart());

        applyTimeSpanToTimeline();
    }

    private void applyTimeSpanToTimeline() {
        boolean j = this.timeSpan.isCurrent();
        // Removing first keeps the listener from being registered twice; it is added back only for
        // a non-current span.
        TimeManager.getInstance().removeListener(this.timeChangeListener);
        if (!j)
            TimeManager.getInstance().addListener(this.timeChangeListener);

        // Before onCreateView the timeline is null, so only the span is stored; onCreateView
        // applies it later.
        if (this.timeline != null) {
            timeline.setTimeSpan(timeSpan, j ? refreshListener : null);
            updateEmptyPrompt();
        }
    }

    public void setAppId(int id) {
        // The same id is ignored; when there is no timeline yet, onCreateView applies the stored
        // id.
        if (this.appId != id) {
            this.appId = id;
            if (this.timeline != null)
                applyAppId();

        }
    }

    public void setIconCache(AppIconCache iconCache) {
        this.iconCache = iconCache;
        if (this.timeline != null)
            timeline.setIconsCache(iconCache);

    }

    public void applyAppId() {
        // The cast requires the layout's timeline to be an AppDailyTimeline.
        if (this.appId != ApplicationManager.UID_NONE)
            ((AppDailyTimeline) timeline).setAppId(appId);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mode = TimelineDataMode.readFromBundle(getArguments(), TimelineDataMode.Mobile);
        // Reveal is enabled only in Mobile mode.
        setRevealEnabled(this.mode == TimelineDataMode.Mobile);
        // Non-null only when the activity passed the cast in onAttach, which runs before onCreate.
        if (this.listener != null)
            this.listener.onFragmentAttached(this);

    }

    @Override
    public View onCreateView(LayoutInflater freshFragment, ViewGroup viewGroup, Bundle savedInstanceState) {
        View freshView = freshFragment.inflate(R.layout.v2_fragment_app_daily, viewGroup, false);
        this.emptyPrompt = freshView.findViewById(R.id.v2_timeline_empty_prompt);
        this.timeline = (TimelineBase) freshView.findViewById(R.id.v2_card_app_daily_timeline);
        timeline.initDataMode(mode);
        timeline.setListener(new TimelineItems.TimelineListener() {

            public void onUpdate() {
                updateEmptyPrompt();
            }

        });
        timeline.setViewListener(new TimelineBase.ViewIndexListener() {

            @Override
            public void onIndexChanged(int position) {
                TimeSpan timeSpan = AppDailyFragment.this.timeline.getGroupTimeSpan(position);
                // Keeps the earliest start; for example, groups starting on days D-1, D-3 and D-2
                // leave D-3 stored.
                if (AppDailyFragment.this.earliestVisibleSpan == null || timeSpan.getStart() < AppDailyFragment.this.earliestVisibleSpan.getStart())
                    AppDailyFragment.this.earliestVisibleSpan = timeSpan;

            }

        });
        timeline.setIconsCache(iconCache);
        DataUsageUtils.DisplayVariant defaultVar = DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS;
        DataUsageUtils.DisplayVariant varr = DataUsageUtils.DisplayVariant.readFromBundle(
                getArguments(), defaultVar);
        DataUsageUtils.DisplayFormat defaultFrag = DataUsageUtils.DisplayFormat.BYTES;
        DataUsageUtils.DisplayFormat fragment3 = DataUsageUtils.DisplayFormat.
                readFromBundle(getArguments(), defaultFrag);
        ((AppDailyTimeline) this.timeline).initDisplayProps(varr, fragment3);
        // The app id is applied before the span, so the timeline knows its app when the span
        // arrives.
        applyAppId();
        // A first view starts on today, while a recreated view keeps the span chosen earlier and
        // notifies the host again.
        if (this.timeSpan == null)
            updateOperatorLogo();
        else
            applyTimeSpan();

        return freshView;
    }

    public void onViewCreated(View viewCreated, Bundle savedInstanceState) {
        super.onViewCreated(viewCreated, savedInstanceState);
        setRevealPending(false);
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the activity does not implement DailyCallback, the listener stays null and every
            // callback is skipped.
            this.listener = (AppDailyFragment.DailyCallback) activity;
        } catch (ClassCastException classCast) {
            assert false;

            classCast.printStackTrace();
        }

    }

    public void onPause() {
        super.onPause();
        notifyVisibility(VisibilityAware.VisibilityState.HIDE);
        if (this.earliestVisibleSpan != null) {
            // The event is sent only when TimeSpan.timeDiff between the earliest visible start and
            // the selected start is positive.
            long difference = TimeSpan.timeDiff(this.earliestVisibleSpan.getStart(), this.timeSpan.getStart());
            if (difference > 0L) {
                AnalyticsTracker.AnalyticsEvent analyticsEvent;
                // The event name depends on the mode: Mobile or anything else, which uses the
                // Wi-Fi event.
                if (this.mode == TimelineDataMode.Mobile)
                    analyticsEvent = AnalyticsTracker.AnalyticsEvent.APPLICATION_DETAILS_MOBILE_DAILY_TIMELINE_SCROLLED;
                else
                    analyticsEvent = AnalyticsTracker.AnalyticsEvent.APPLICATION_DETAILS_WIFI_DAILY_TIMELINE_SCROLLED;

                AnalyticsTracker.trackUiEventWithMetric(getActivity(), analyticsEvent, AnalyticsTracker.CustomMetric.TIME_DIFF, difference);
            }
        }

    }

    public void onResume() {
        super.onResume();
        notifyVisibility(VisibilityAware.VisibilityState.SHOW);
        // Clears the record so each resumed period is measured on its own.
        this.earliestVisibleSpan = null;
    }

    public void onDestroyView() {
        // Stops time changes from reaching a fragment that no longer has a view.
        TimeManager.getInstance().removeListener(this.timeChangeListener);
        if (this.timeline != null)
            this.timeline.setListener(null);

        // Runs before super.onDestroyView, while getView can still find the timeline.
        notifyVisibility(VisibilityAware.VisibilityState.REMOVE);
        super.onDestroyView();
    }

    public void onDestroy() {
        super.onDestroy();
        if (this.listener != null)
            this.listener.onFragmentDetached(this);

    }

    /**
     * Unlike setTimeSpan, this does not notify the host; it only updates the listeners and the
     * timeline.
     */
    public void updateTimeSpan(TimeSpan timeSpan) {
        this.timeSpan = timeSpan;
        applyTimeSpanToTimeline();
    }

    private void notifyVisibility(VisibilityAware.VisibilityState state) {
        View view = getView();
        assert view != null;

        if (view != null) {
            // The timeline is looked up from the current view by id rather than taken from the
            // field.
            TimelineBase timelineBase = (TimelineBase) view.
                    findViewById(R.id.v2_card_app_daily_timeline);
            assert timelineBase != null;

            if (timelineBase != null)
                timelineBase.onVisibilityEvent(state);

        }

    }

    private void updateEmptyPrompt() {
        boolean isEmpty = this.timeline.isTimelineEmpty();
        // Visibility is touched only when emptiness flips.
        if (isEmpty != this.timelineWasEmpty) {
            this.timelineWasEmpty = isEmpty;
            View emptyPrompt1 = this.emptyPrompt;
            int visibility = isEmpty ? View.VISIBLE : View.GONE;

            emptyPrompt1.setVisibility(visibility);
        }
    }

}
