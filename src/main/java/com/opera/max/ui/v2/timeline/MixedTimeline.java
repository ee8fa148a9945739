/*
 * Builds the daily timeline: each group covers one calendar day and carries a summary card plus
 * the day's app, state-change and prompt items. SummaryGroupData ties a SummaryCardPresenter to
 * each group, so span, visibility, reset and display-format changes reach the card along with the
 * group's items. The summary prompt is polled from PromptScheduler into shared state before the
 * base class refreshes, shows the view or changes span; each group rebuild then inserts it as the
 * first item. Click and long-click listeners are chosen per item type, and getAllBackgroundUsage
 * splits the day's traffic into what top-level app rows show and what remains.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.AvgSavingsActivity;
import com.opera.max.ui.v2.IntroductionActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityAware.VisibilityState;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCard.DisplayPropsListener;
import com.opera.max.ui.v2.cards.SummaryCardPresenter;
import com.opera.max.ui.v2.timeline.PromptScheduler.PromptInfo;
import com.opera.max.ui.v2.timeline.TimelineItems.AppFilter;
import com.opera.max.ui.v2.timeline.TimelineItems.BackgroundUsage;
import com.opera.max.ui.v2.timeline.TimelineItems.ItemType;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineGroup;
import com.opera.max.ui.v2.timeline.TimelineItems.TimelineItem;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DataUsageUtils.DisplayFormat;
import com.opera.max.util.DataUsageUtils.DisplayVariant;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ApplicationManager.AppInfo;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager.TimeManagerListener;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.SnapshotMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.TrafficRecord;

import java.util.List;
import java.util.Map;

public class MixedTimeline extends TimelineBaseForDataUsage {

    /**
     * Lets the host switch pages; the only caller here is the roaming state-change item, which
     * opens the blocked-apps tab.
     */
    public interface TabController {
        enum Tab {
            PAGE_TAB_DAILY,
            PAGE_TAB_MONTHLY,
            PAGE_TAB_BLOCKED_APPS
        }

        public void selectTab(Tab tab);
    }

    private String todayLabel;
    private String yesterdayLabel;

    /**
     * Prompt currently shown with the summary, shared by every group; null means no prompt row is
     * added.
     */
    private PromptInfo summaryState;

    public MixedTimeline(Context context) {
        super(context);
        initLabels(context);
    }

    public MixedTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabels(context);
    }

    public MixedTimeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLabels(context);
    }

    /**
     * Cached once so header binding does not look the strings up for every date label.
     */
    private void initLabels(Context context) {
        todayLabel = context.getString(R.string.v2_label_today);
        yesterdayLabel = context.getString(R.string.v2_label_yesterday);
    }

    /**
     * Per-day group that also owns the presenter for that day's summary card, keeping the card's
     * span, visibility, reset state and display props in step with the group.
     */
    private class SummaryGroupData extends UsageGroup implements DisplayPropsListener {

        private SummaryCardPresenter cardModel;

        /**
         * The presenter starts in the timeline's current data mode with
         * ApplicationManager.UID_NONE as its time slot; the span arrives later through
         * loadTimeSpan.
         */
        public SummaryGroupData(int index) {
            super(index);
            cardModel = new SummaryCardPresenter();
            cardModel.setTimeSlot(ApplicationManager.UID_NONE);
            cardModel.setDataMode(getDataMode());
        }

        /**
         * Passes the same span to the presenter so the card totals cover the same day as the
         * group's items.
         */
        @Override
        public void loadTimeSpan(TimeSpan timeSpan, TimeManagerListener timeManagerListener) {
            super.loadTimeSpan(timeSpan, timeManagerListener);
            cardModel.setTimeSpan(timeSpan, null);
        }

        /**
         * Visibility and reset are mirrored to the presenter so the card starts and stops with its
         * group.
         */
        @Override
        public void setVisible(boolean visible) {
            super.setVisible(visible);
            cardModel.setVisible(visible);
        }

        @Override
        public void reset() {
            super.reset();
            cardModel.reset();
        }

        /**
         * Builds the items from the records and prepends the prompt row only while the group is
         * visible and a prompt is pending.
         */
        @Override
        protected TimelineGroup buildItems(Map appKeyRecords, List trafficRecords) {
            TimelineGroup group = TimelineItems.createGroup(appKeyRecords, trafficRecords, getDataMode());
            if (isVisible() && summaryState != null) {
                addSummaryRow(group, summaryState);
            }
            return group;
        }

        /**
         * Picks the prompt's timestamp in this order: the start of the group's first item;
         * otherwise the timeline origin if it is positive and inside this span; otherwise the span
         * start; otherwise 0. For example, an empty group spanning a day that contains the origin
         * at 14:00 gets the 14:00 timestamp.
         */
        private void addSummaryRow(TimelineGroup group, PromptInfo promptInfo) {
            long timestamp = 0;
            if (!group.items.isEmpty()) {
                timestamp = ((TimelineItem) group.items.get(0)).getStartTime();
            } else {
                long originTimestamp = getTimelineOrigin();
                if (originTimestamp > 0 && timeSpan != null && timeSpan.isContaining(originTimestamp)) {
                    timestamp = originTimestamp;
                } else if (timeSpan != null) {
                    timestamp = timeSpan.getStartTime();
                }
            }

            TimelineItems.SavingsMilestoneItem promptTimelineItem = new TimelineItems.SavingsMilestoneItem(timestamp, promptInfo);
            // Index 0 puts the prompt ahead of every other item in the group.
            group.items.add(0, promptTimelineItem);
        }

        @Override
        protected boolean usesSavingsOffset() {
            return true;
        }

        /**
         * The presenter is updated before the group so both use the same variant and format when
         * the group redraws.
         */
        @Override
        public void setDisplayProps(DisplayVariant displayVariant, DisplayFormat displayFormat) {
            cardModel.setDisplayProps(displayVariant, displayFormat);
            super.setDisplayProps(displayVariant, displayFormat);
        }

        /**
         * Called back by the card when the user changes the display. The presenter is told to
         * apply the change before the new props are pushed to it and to the group.
         */
        @Override
        public void onDisplayPropsChanged(DisplayVariant displayVariant, DisplayFormat displayFormat) {
            cardModel.applyDisplayChange(true);
            setDisplayProps(displayVariant, displayFormat);
        }
    }

    /**
     * Returns true only when the scheduler's prompt differs from the stored one, including a
     * change to or from null. Analytics are recorded only when the new prompt is non-null.
     */
    private boolean updateSummaryCard() {
        PromptInfo prompt = PromptScheduler.getInstance(getContext()).getPromptToShow();
        if (!PromptInfo.isSamePrompt(summaryState, prompt)) {
            summaryState = prompt;
            if (summaryState != null)
                recordCardDisplay(summaryState.promptType);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only share and rate-us prompts are tracked; other prompt types record nothing.
     */
    private void recordCardDisplay(ItemType promptType) {
        if (promptType.isShare()) {
            AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.SHARE_CARD_DISPLAYED);
        } else if (promptType.isRateUs()) {
            AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.RATE_US_CARD_DISPLAYED);
        }
    }

    /**
     * The prompt is refreshed only when the view is shown for an ongoing span. A change requests a
     * forced update before the base class handles the SHOW event.
     */
    @Override
    public void onVisibilityEvent(VisibilityState visibilityState) {
        if ((visibilityState == VisibilityState.SHOW) && isSpanOngoing(timeSpan)) {
            if (updateSummaryCard())
                setForcedUpdate();
        }
        super.onVisibilityEvent(visibilityState);
    }

    /**
     * The prompt is polled before the base class refreshes, so rebuilt groups use the current
     * prompt.
     */
    @Override
    public void refreshTimeline() {
        // Refresh the prompt shown with the summary
        if (isVisible() && isSpanOngoing(timeSpan))
            updateSummaryCard();
        super.refreshTimeline();
    }

    /**
     * The check uses the incoming span, not the field, so the prompt is refreshed for the span
     * being switched to.
     */
    @Override
    public void setTimeSpan(TimeSpan timeSpan, TimeManagerListener timeManagerListener) {
        if (isVisible() && isSpanOngoing(timeSpan))
            updateSummaryCard();
        super.setTimeSpan(timeSpan, timeManagerListener);
    }

    /**
     * A null span counts as ongoing. Otherwise the span is ongoing until the current time reaches
     * its end.
     */
    private static boolean isSpanOngoing(TimeSpan timeSpan) {
        return timeSpan == null || TimeSpan.now() < timeSpan.getEndTime();
    }

    /**
     * May be null; the roaming click handler checks it when the click happens.
     */
    private TabController tabController;

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    protected GroupData createGroupData(int index) {
        return new SummaryGroupData(index);
    }

    /**
     * Returns null when the item should not be clickable. App-ID items open app details, package
     * items launch the app, roaming items open the blocked-apps tab, prompt items rate or share,
     * and actionable action items and average-savings items open their screens.
     */
    @Override
    protected OnClickListener getItemOnClickListener(final TimelineItem item, final GroupData group) {
        OnClickListener onClickListener = null;
        if (item != null) {
            if (item.isAppId()) {
                final int uid = ((TimelineItems.AppIdTimelineItem)item).getAppId();
                if (!ApplicationManager.isSpecialUid(uid)) {
                    // Details open at the group's day start, or 0 when the group has no span.
                    final long startTime = group.getTimeSpan() != null ?
                            group.getTimeSpan().getStartTime() : 0;
                    onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppDetailsActivity.launch(getContext(), getDataMode(),
                                    ((UsageGroup) group).getDisplayVariant(), ((UsageGroup) group).getDisplayFormat(),
                                    uid, startTime, true);
                        }
                    };
                } else if (!AppFilter.isFiltered(uid)) {
                    // Nothing is clickable
                }
            } else if (item.isApp()) {
                TimelineItems.AppTimelineItem appTimelineItem = (TimelineItems.AppTimelineItem)item;
                final String packageName = appTimelineItem.getApp().getPackageName();
                // Blank package names and removed apps get no listener.
                if (!StringUtils.isBlank(packageName) && !appTimelineItem.isRemoved()) {
                    onClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getContext();
                            // Falls back to the app store page when the package has no launch
                            // intent.
                            Intent intent = ShareHelper.getLaunchIntent(context, packageName);
                            if (intent != null) {
                                context.startActivity(intent);
                            } else {
                                ShareHelper.openAppStore(context, packageName);
                            }
                        }
                    };
                }
            } else if (item.isStateChange()) {
                TimelineItems.StateChangeItem specialItem = (TimelineItems.StateChangeItem)item;
                switch (specialItem.getSpecialType()) {
                    case ROAMING:
                        // Roaming rows are clickable only when the preinstall config does not hide
                        // blocked apps.
                        if (!PreinstallHandler.getInstance(getContext()).getConfig().hideBlockedApps) {
                            onClickListener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (tabController != null)
                                        tabController.selectTab(TabController.Tab.PAGE_TAB_BLOCKED_APPS);
                                }
                            };
                        }
                        break;
                }
            } else if (item.isSavingsMilestone()) {
                final TimelineItems.SavingsMilestoneItem promptTimelineItem = (TimelineItems.SavingsMilestoneItem)item;
                switch (promptTimelineItem.getMilestone()) {
                    case RATE_US:
                        onClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TimelineItemSavingsMilestone.rate(v.getContext());
                            }
                        };
                        break;
                    default:
                        // Every milestone other than RATE_US is handled as a share prompt.
                        assert promptTimelineItem.getMilestone().isShare();
                        onClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                TimelineItemSavingsMilestone.share(v.getContext(), promptTimelineItem.getPromptInfo());
                            }
                        };
                        break;
                }
            } else if (item.isAction() && ((TimelineItems.EmptyItem)item).isActionable()) {
                // Action items are cast to EmptyItem and are clickable only when that item reports
                // itself actionable.
                onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntroductionActivity.launchIntroduction(getContext());
                    }
                };
            } else if (item.isAvgSavings()) {
                onClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AvgSavingsActivity.start(getContext(), true, false);
                    }
                };
            }
        }
        return onClickListener;
    }

    /**
     * Only non-special app-ID items get a long-click popup. It offers "open app" when the app is
     * installed and launchable, and "see details" in every case.
     */
    @Override
    protected OnLongClickListener getItemOnLongClickListener(TimelineItem item, final GroupData group) {
        OnLongClickListener listener = null;
        if (item != null && item.isAppId()) {
            TimelineItems.AppIdTimelineItem appTimelineItem = (TimelineItems.AppIdTimelineItem)item;
            final int uid = appTimelineItem.getAppId();
            if (!ApplicationManager.isSpecialUid(uid)) {
                final long startTime = group.getTimeSpan() != null ?
                        group.getTimeSpan().getStartTime() : 0;
                listener = new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        final Context context = getContext();
                        final AppInfo appInfo = ApplicationManager.getInstance(context).getAppInfo(uid);
                        // The popup is anchored to the app-name view inside the pressed row, not
                        // to the whole row.
                        PopupMenu popup = new PopupMenu(context, view.findViewById(R.id.v2_timeline_item_app_name));
                        // App info is looked up at press time, so the open entry reflects install
                        // state when the menu opens.
                        if (appInfo != null && appInfo.isInstalled()) {
                            final Intent intent = ShareHelper.getLaunchIntent(context, appInfo.getPackageName());
                            if (intent != null) {
                                popup.getMenu().add(context.getString(R.string.v2_app_pass_open_app)).setOnMenuItemClickListener(
                                        new MenuItem.OnMenuItemClickListener() {
                                            @Override
                                            public boolean onMenuItemClick(MenuItem menuItem) {
                                                context.startActivity(intent);
                                                return true;
                                            }
                                        }
                                );
                            }
                        }
                        popup.getMenu().add(context.getString(R.string.v2_see_details)).setOnMenuItemClickListener(
                                new MenuItem.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem menuItem) {
                                        AppDetailsActivity.launch(context, getDataMode(),
                                                ((UsageGroup) group).getDisplayVariant(), ((UsageGroup) group).getDisplayFormat(),
                                                uid, startTime, true);
                                        return true;
                                    }
                                }
                        );

                        popup.show();
                        // Returning true consumes the long press so no click follows it.
                        return true;
                    }
                };
            } else if (!AppFilter.isFiltered(uid)) {
                // Nothing is clickable
            }
        }
        return listener;
    }

    /**
     * Slot 0 is the day containing the ongoing span's start; slot n is n days earlier. For
     * example, slot 2 with an ongoing start on day D yields the 24-hour span from midnight of D-2.
     * Any slot above 0 gives null when the timeline origin is unknown (<= 0) or the day ends
     * before the origin; the null span stops groups from reaching before the origin.
     */
    @Override
    protected TimeSpan getTimeSpan(TimeSpan ongoingTimeSpan, int timeSlot) {
        assert (ongoingTimeSpan != null);
        TimeSpan timeSpan = null;
        if (ongoingTimeSpan != null) {
            long startTime = TimeSpan.shiftDays(TimeSpan.startOfDay(ongoingTimeSpan.getStartTime()), -timeSlot);
            // A fixed 24 hours in milliseconds.
            long duration = 86400000L;
            timeSpan = new TimeSpan(startTime, duration);
            long timelineOrigin = getTimelineOrigin();
            if (timeSlot > 0 && (timelineOrigin <= 0 || timeSpan.getEndTime() < timelineOrigin)) {
                timeSpan = null;
            }
        }
        return timeSpan;
    }

    /**
     * Counts only traffic on the connection types of the current data mode's carriers.
     */
    @Override
    protected SnapshotMonitor createStats(TimeSpan timeSpan, MonitorHandler monitorHandler) {
        TrafficFilter trafficFilter = TrafficFilter.ofConnectionTypes(getDataMode().getCarriers());
        StatsManager statsManager = StatsManager.getInstance(getContext());
        return statsManager.createSnapshotMonitor(timeSpan, trafficFilter, monitorHandler);
    }

    @Override
    protected View getGroupHeaderView(LayoutInflater inflater, ViewGroup viewGroup, GroupState header) {
        View headerView;
        switch (header) {
            case FETCHING:
                headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_fetching, viewGroup, false);
                break;
            case HAS_DATA:
                headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_header, viewGroup, false);
                break;
            case HAS_BACKGROUND_DATA_ONLY:
                headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_background_data_only, viewGroup, false);
                break;
            // Any state not listed above falls back to the no-data layout.
            case EMPTY:
            default:
                headerView = inflater.inflate(R.layout.v2_timeline_mixed_group_no_data, viewGroup, false);
                break;
        }
        return headerView;
    }

    /**
     * Binds a header to a group. With data, the summary card is attached to this group's
     * presenter. Empty and background-only headers show the day's date.
     */
    @Override
    protected void updateGroupHeaderView(View view, int position, GroupData newGroup) {
        SummaryGroupData group = (SummaryGroupData)newGroup;
        GroupState header = newGroup.getState();
        TimeSpan timeSpan = newGroup.getTimeSpan();

        if (header == GroupState.HAS_DATA) {
            SummaryCard summaryCard = (SummaryCard)view.findViewById(R.id.v2_card_summary);
            // Disconnect the card from other models
            for (GroupData g : (List<GroupData>) groups) {
                // Header views can be recycled across positions, so every presenter drops this
                // card first; otherwise an earlier group's presenter could keep driving it.
                SummaryGroupData summaryGroup = (SummaryGroupData)g;
                summaryGroup.cardModel.removeCard(summaryCard);
            }
            summaryCard.setDisplayProps(group.getDisplayVariant(), group.getDisplayFormat());
            summaryCard.setListener(group);
            // The feature hint appears only in the first group's card.
            boolean hideHint = position > 0;
            summaryCard.setFeatureHintHidden(hideHint);
            group.cardModel.setCard(summaryCard);
            group.cardModel.setConnected(true);
        }

        // This branch reads the group's span start, so these states need a non-null span.
        if (header == GroupState.EMPTY || header == GroupState.HAS_BACKGROUND_DATA_ONLY) {
            String date;
            if (TimeSpan.isToday(timeSpan.getStartTime())) {
                date = todayLabel;
            } else if (TimeSpan.isYesterday(timeSpan.getStartTime())) {
                date = yesterdayLabel;
            } else {
                // Days before yesterday show month and day without the year.
                date = DateUtils.formatDateTime(getContext(), timeSpan.getStartTime(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);
            }
            TextView timelineDate = (TextView)view.findViewById(R.id.v2_timeline_date);
            timelineDate.setText(date);
            View dateMargin = view.findViewById(R.id.v2_timeline_mixed_group_date);
            // The extra date spacing is hidden for the topmost group.
            if (dateMargin != null)
                dateMargin.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public TimelineResources.Period getFormat() {
        return TimelineResources.Period.DAILY;
    }

    @Override
    public TimelineResources.TimelineMode getMode() {
        return TimelineResources.TimelineMode.MIXED;
    }

    /**
     * Today's group starts with a notice while the device has no network.
     */
    @Override
    protected TimelineItems.TopState getTopState() {
        return UiUtils.isNetworkConnected(getContext()) ? null : TimelineItems.TopState.NO_CONNECTION;
    }

    /**
     * Splits the day's traffic into what top-level app rows show and the background remainder.
     * Total is the sum of all records; topLevel is the sum of app rows. expandedData keeps, per
     * UID, the bytes not already shown at top level. appCount counts APP_STACKED and
     * APP_STANDALONE items.
     */
    @Override
    protected BackgroundUsage getAllBackgroundUsage(List items, Map itemRecords) {
        ByteCounts total = ByteCounts.zero();
        ByteCounts topLevel = ByteCounts.zero();
        SparseArray<ByteCounts> expandedData = new SparseArray<>();
        long extraSaved = 0;
        int appCount = 0;

        // First pass: sums every record into the total and into a per-UID bucket, creating the
        // bucket the first time a UID appears.
        for (Object records : itemRecords.values()) {
            for (TrafficRecord record : (List<TrafficRecord>) records) {
                // Sum up all the totals
                total.addFrom(record.info);
                // Sum everything expanded for each app ID
                ByteCounts byteCounts = expandedData.get(record.info.getUid());
                if (byteCounts == null) {
                    byteCounts = ByteCounts.zero();
                    expandedData.append(record.info.getUid(), byteCounts);
                }
                byteCounts.addFrom(record.info);
            }
        }
        // Second pass: only app rows count towards appCount, topLevel and extraSaved.
        for (TimelineItem item : (List<TimelineItem>) items) {
            if (item.getType() == ItemType.APP_STACKED || item.getType() == ItemType.APP_STANDALONE) {
                ++appCount;
                // Calculate how much data has been saved
                TimelineItems.AppIdTimelineItem appItem = (TimelineItems.AppIdTimelineItem)item;
                ByteCounts appBytes = appItem.getUsage();
                topLevel.addFrom(appBytes);
                // Adds the gap between the app's transmit surplus and its clamped billable size.
                // For example, a surplus of 800 with a clamped size of 500 adds 300.
                if (DataUsageUtils.clampBillableSize(appBytes) != appBytes.getTxSurplus())
                    extraSaved += appBytes.getTxSurplus() - DataUsageUtils.clampBillableSize(appBytes);
                // Subtracts the row's own bytes from its UID bucket, flooring each field at 0. For
                // example, 500 rx expanded minus 300 shown leaves 200. A bucket that ends up empty
                // is removed, so that UID no longer counts as populated.
                ByteCounts byteCounts = expandedData.get(appItem.getAppId());
                if (byteCounts != null) {
                    // Remove the top-level values from the expanded values
                    long rxBytes = byteCounts.getRxBytes() - appBytes.getRxBytes();
                    long txBytes = byteCounts.getTxBytes() - appBytes.getTxBytes();
                    long otherBytes = byteCounts.getOtherBytes() - appBytes.getOtherBytes();
                    if (rxBytes < 0)
                        rxBytes = 0;
                    if (txBytes < 0)
                        txBytes = 0;
                    if (otherBytes < 0)
                        otherBytes = 0;
                    byteCounts.set(rxBytes, txBytes, otherBytes);
                    if (byteCounts.isEmpty())
                        expandedData.remove(appItem.getAppId());
                }
            }
        }

        // Calculate the all background data remainder
        long rxBytes = total.getRxBytes() - topLevel.getRxBytes();
        long txBytes = total.getTxBytes() - topLevel.getTxBytes();
        long otherBytes = total.getOtherBytes() - topLevel.getOtherBytes();
        if (rxBytes < 0)
            rxBytes = 0;
        if (txBytes < 0)
            txBytes = 0;
        if (otherBytes < 0)
            otherBytes = 0;

        // The remainder is the total minus the top-level sum, with each field floored at 0. For
        // example, 1000 rx total with 600 rx in app rows leaves 400 rx of background data.
        ByteCounts remainder = new ByteCounts(rxBytes, txBytes, otherBytes);
        return new BackgroundUsage(total, remainder, extraSaved, appCount, expandedData);
    }
}
