/*
 * Shows one app's data usage as a timeline, with an app-details card used as the group header.
 * Setting an app id passes it to the card and refreshes the stats. Stats come from a snapshot
 * monitor filtered to that uid and to the carriers of the current data mode. Each group builds its
 * items, takes its display variant and format from the card, and tells the card whether any data
 * exists. Taps and long taps on rows open the app, the app store, a roaming screen or the
 * introduction. appDetailsCard is created in onFinishInflate, so every method that uses it depends
 * on inflation having finished.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.opera.max.R;
import com.opera.max.ui.v2.AppDetailsCard2;
import com.opera.max.ui.v2.IntroductionActivity;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.List;
import java.util.Map;

public class AppDailyTimeline extends TimelineBaseForDataUsage implements SummaryCard.DisplayPropsListener {
    /**
     * Created in onFinishInflate and returned as the group header. It receives visibility events,
     * the data mode, display props, the time span and the app id from this view.
     */
    protected AppDetailsCard2 appDetailsCard;

    // -3 until an app id has been set
    private int appId = ApplicationManager.UID_NONE;

    public AppDailyTimeline(Context context) {
        super(context);
    }

    public AppDailyTimeline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppDailyTimeline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching it to this view, because the card is handed back through
        // getGroupHeaderView rather than added here as a child.
        appDetailsCard = (AppDetailsCard2) inflater
                .inflate(R.layout.v2_card_app_details2, this, false);
        // Summary-card display changes reach onDisplayPropsChanged through this registration.
        appDetailsCard.setSummaryCardListener(this);
    }

    @Override
    public void onVisibilityEvent(VisibilityAware.VisibilityState state) {
        super.onVisibilityEvent(state);
        appDetailsCard.onVisibilityEvent(state);
    }

    @Override
    public void initDataMode(TimelineDataMode dataMode) {
        super.initDataMode(dataMode);
        appDetailsCard.initDataMode(dataMode);
    }

    public void initDisplayProps(DataUsageUtils.DisplayVariant variant, DataUsageUtils.DisplayFormat format) {
        appDetailsCard.initDisplayProps(variant, format);
    }

    @Override
    protected TimeSpan getTimeSpan(TimeSpan timeSpan, int index) {
        // Only the first index gets the span, and every later index gets null, so the timeline
        // covers just the one span passed in.
        return index == 0 ? timeSpan : null;
    }

    @Override
    protected WebUsageMonitors.SnapshotMonitor createStats(TimeSpan timeSpan, WebUsageMonitors.MonitorHandler monitorHandler) {
        WebUsageMonitors.SnapshotMonitor stats = null;
        // While no app id is set, no monitor is created and null is returned.
        if (appId != ApplicationManager.UID_NONE) {
            WebUsageMonitors.TrafficFilter trafficFilter = WebUsageMonitors.TrafficFilter.ofUid(appId, getDataMode().getCarriers());
            StatsManager statsManager = StatsManager.getInstance(getContext());
            stats = statsManager.createSnapshotMonitor(timeSpan, trafficFilter, monitorHandler);
        }
        return stats;
    }

    @Override
    protected View getGroupHeaderView(LayoutInflater inflater, ViewGroup parentView, GroupState header) {
        // The same card instance is returned whatever the header state is.
        return appDetailsCard;
    }

    /**
     * Left empty because the card is updated through its own calls, such as setAppId and
     * setTimeSpan.
     */
    @Override
    protected void updateGroupHeaderView(View headerView, int position, GroupData groupData) {
    }

    /**
     * Builds daily items and keeps the card's display props in step with the group's own.
     */
    private class DailyGroupData extends UsageGroup {
        DailyGroupData(int index) {
            super(index);
        }

        @Override
        protected TimelineItems.TimelineGroup buildItems(Map infoMap, List spans) {
            TimelineItems.TimelineGroup timelineItems = TimelineItems.createDailyGroup(infoMap, spans, getDataMode());
            // Reads the card's current variant and format and applies them through the override
            // below, which updates both the card and this group.
            setDisplayProps(appDetailsCard.getSummaryCardDisplayVariant(), appDetailsCard.getSummaryCardDisplayFormat());
            // The card is linked to the timeline only when the info map has entries.
            appDetailsCard.connectTimeline(!infoMap.isEmpty());
            return timelineItems;
        }

        @Override
        public void setDisplayProps(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
            appDetailsCard.setDisplayProps(displayVariant, displayFormat);
            super.setDisplayProps(displayVariant, displayFormat);
        }
    }

    public void setAppId(int appId) {
        // Setting the same id again does nothing, so icons are not reloaded and stats are not
        // refreshed twice.
        if (this.appId != appId) {
            this.appId = appId;
            appDetailsCard.setAppId(appId, iconsCache.getCache(getContext()));
            // Runs after appId is assigned, so createStats builds its filter from the new uid.
            refreshStats();
        }
    }

    public int getAppId() {
        return appId;
    }

    @Override
    protected GroupData createGroupData(int index) {
        return new DailyGroupData(index);
    }

    @Override
    public void setTimeSpan(TimeSpan timeSpan, TimeManager.TimeManagerListener listener) {
        appDetailsCard.setTimeSpan(timeSpan, listener);
        // The listener goes only to the card; the base class is given null.
        super.setTimeSpan(timeSpan, null);
    }

    @Override
    public TimelineResources.Period getFormat() {
        return TimelineResources.Period.DAILY;
    }

    @Override
    public TimelineResources.TimelineMode getMode() {
        return TimelineResources.TimelineMode.APP_SPECIFIC;
    }

    @Override
    public void onDisplayPropsChanged(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
        // The card is told first, then every group gets the new props. The cast holds because
        // createGroupData returns only UsageGroup subclasses.
        appDetailsCard.onSummaryCardClicked();
        for (GroupData groupData : (List<GroupData>) groups) {
            ((UsageGroup) groupData).setDisplayProps(displayVariant, displayFormat);
        }
    }

    @Override
    protected View.OnClickListener getItemOnClickListener(TimelineItems.TimelineItem item, GroupData groupData) {
        // Stays null when the item is null or no branch below applies, so such rows get no click
        // action.
        OnClickListener listener = null;
        if (item != null) {
            if (item.isAppId()) {
                listener = new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an app-id row sends the card back to its first page.
                        appDetailsCard.changeSummaryCardPage(0);
                    }
                };
            } else if (item.isApp()) {
                TimelineItems.AppTimelineItem appItem = (TimelineItems.AppTimelineItem)item;
                final String packageName = appItem.getApp().getPackageName();
                // No listener is made for an empty package name or a removed app.
                if (!StringUtils.isEmpty(packageName) && !appItem.isRemoved()) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final Context context = getContext();
                            Intent launchIntent = ShareHelper.getLaunchIntent(context, packageName);
                            if (launchIntent != null) {
                                context.startActivity(launchIntent);
                            } else {
                                // When the app cannot be launched, its store page opens instead.
                                ShareHelper.openAppStore(context, packageName);
                            }
                        }
                    };
                }
            } else if (item.isStateChange()) {
                TimelineItems.StateChangeItem specialTimelineItem = (TimelineItems.StateChangeItem)item;
                switch (specialTimelineItem.getSpecialType()) {
                    case ROAMING:{
                        // A restricted preinstall config leaves roaming rows without a click
                        // action.
                        if (!PreinstallHandler.getInstance(getContext()).getConfig().restricted) {
                            listener = new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Context context = v.getContext();
                                    Intent intent = LaunchIntents.createMadIntent14(context);
                                    context.startActivity(intent);
                                }
                            };
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (item.isAction()) {
                TimelineItems.EmptyItem actionTimelineItem = (TimelineItems.EmptyItem)item;
                // Only actionable empty items open the introduction.
                if (actionTimelineItem.isActionable()) {
                    listener = new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IntroductionActivity.launchIntroduction(getContext());
                        }
                    };
                }
            }
        }
        return listener;
    }

    @Override
    protected View.OnLongClickListener getItemOnLongClickListener(TimelineItems.TimelineItem item, GroupData groupData) {
        // Built only for app-id rows whose uid is not special and whose app is installed with a
        // launch intent; every other row gets null.
        OnLongClickListener listener = null;
        if (item != null && item.isAppId()) {
            TimelineItems.AppIdTimelineItem appItem = (TimelineItems.AppIdTimelineItem)item;
            int uid = appItem.getAppId();
            if (ApplicationManager.isSpecialUid(uid)) {
                if (!TimelineItems.AppFilter.isFiltered(uid)) {
                }
            } else {
                ApplicationManager applicationManager = ApplicationManager.getInstance(getContext());
                ApplicationManager.AppInfo appInfo = applicationManager.getAppInfo(uid);
                if (appInfo != null && appInfo.isInstalled()) {
                    // The launch intent is resolved when the listener is created, not at the time
                    // of the long press.
                    final Intent launchIntent = ShareHelper.getLaunchIntent(getContext(), appInfo.getPackageName());
                    if (launchIntent != null) {
                        listener = new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                final Context context = getContext();
                                // The popup is anchored to the row's app-name view.
                                PopupMenu subMenu = new PopupMenu(context, v.findViewById(R.id.v2_timeline_item_app_name));
                                subMenu.getMenu().add(context.getString(R.string.v2_app_pass_open_app))
                                                 .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                                     @Override
                                                     public boolean onMenuItemClick(MenuItem item) {
                                                         context.startActivity(launchIntent);
                                                         return true;
                                                     }
                                                 });
                                subMenu.show();
                                // Returning true consumes the long press.
                                return true;
                            }
                        };
                    }
                }
            }
        }
        return listener;
    }

}
