/*
 * Item model of the timeline, plus factories that build a group of items from snapshot traffic and
 * state records. buildAppItems drops filtered uids and records outside the data mode, then sorts
 * records by start. It folds each uid's records into sessions, split by a five-minute gap or by
 * calendar day, and orders the sessions newest first. It then groups overlapping sessions into
 * stacks, with gap rows between stacks. addStateChanges walks consecutive state records and
 * inserts change rows by start time. The item classes share TimelineItem, whose predicates mostly
 * compare the ItemType.
 */
package com.opera.max.ui.v2.timeline;

import android.text.format.DateUtils;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.OperatorInfo;
import com.opera.max.ads.Ad;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.CarrierTypes;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.TrafficRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The timeline item model. The factories turn the records of a snapshot monitor (traffic records
 * keyed by time, plus the raw state records) into a group of items, newest first: app rows,
 * gaps between them and state changes.
 */
public class TimelineItems {

    /**
     * Records of one app closer than this are merged into one daily row.
     */
    private static final long SESSION_GAP = 5 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * A gap shorter than this is not shown; a gap of an hour or more is drawn large.
     */
    private static final long MIN_GAP = DateUtils.MINUTE_IN_MILLIS;
    private static final long LARGE_GAP = DateUtils.HOUR_IN_MILLIS;

    /**
     * A row that ended this recently and has no savings yet may still get them.
     */
    private static final long PENDING_WINDOW = DateUtils.MINUTE_IN_MILLIS;

    /**
     * Kind of each item; TimelineItem's predicates compare against it, and EmptyItem reuses
     * APP_INSTALLATION.
     */
    public enum ItemType {
        APP_STANDALONE,
        APP_STACKED,
        GAP,
        APP_INSTALLATION,
        ALL_BACKGROUND_USAGE,
        STATE_CHANGE,
        TOP_STATE,
        AVG_SAVINGS,
        SAVINGS_MILESTONE,
        CO_BRANDING,
        ADS,
        RATE_US,
        SHARE;

        public boolean isRateUs() {
            return this == RATE_US;
        }

        public boolean isShare() {
            return this == SHARE;
        }
    }

    public enum TopState {
        NO_CONNECTION
    }

    public interface TimelineListener {
        void onUpdate();
    }

    /**
     * Uids the timeline treats apart: traffic of no known app is background data, and records
     * without any uid are left out.
     */
    public static class AppFilter {
        public static boolean isBackgroundUid(int uid) {
            return uid == ApplicationManager.UID_UNKNOWN;
        }

        public static boolean isFiltered(int uid) {
            return uid == ApplicationManager.UID_NONE;
        }
    }

    /**
     * Holds the items in the order the factories built them; the list passed in is stored as is.
     */
    public static class TimelineGroup {
        public final List items;

        public TimelineGroup(List items) {
            this.items = items;
        }
    }

    /**
     * The base item is a gap between two times.
     */
    public static class TimelineItem {
        private final ItemType type;
        private final long startTime;
        private final long endTime;

        /**
         * The public constructor always makes a GAP item; subclasses pass their own type through
         * the protected one.
         */
        public TimelineItem(long startTime, long endTime) {
            this(ItemType.GAP, startTime, endTime);
        }

        protected TimelineItem(ItemType type, long startTime, long endTime) {
            this.type = type;
            this.startTime = startTime;
            this.endTime = endTime;
        }

        public ItemType getType() {
            return type;
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        public long getDuration() {
            // Point items such as installations and state changes use one time for start and end,
            // so their duration is 0.
            return endTime - startTime;
        }

        public long getRangeStart() {
            // The range equals the item's own span here; AppIdTimelineItem overrides it with the
            // span of its stack.
            return startTime;
        }

        public long getRangeEnd() {
            return endTime;
        }

        public long getRangeDuration() {
            return getRangeEnd() - getRangeStart();
        }

        public TimelineResources.DataState getDataState() {
            return TimelineResources.DataState.INACTIVE;
        }

        public boolean isValid() {
            // Validity, joinability and stackability all follow the type: only app rows qualify.
            return isAppId();
        }

        public boolean isAppId() {
            return type == ItemType.APP_STANDALONE || type == ItemType.APP_STACKED;
        }

        public boolean isStackable() {
            return type == ItemType.APP_STACKED;
        }

        public boolean isJoinable() {
            return isAppId();
        }

        public boolean isIdle() {
            return false;
        }

        public boolean isGap() {
            return type == ItemType.GAP;
        }

        public boolean isLarge() {
            // A gap of exactly LARGE_GAP counts as large. Example: 10:00 to 11:00 is large, while
            // 10:00 to 10:59 is not.
            return isGap() && getDuration() >= LARGE_GAP;
        }

        public boolean isEmpty() {
            return false;
        }

        public boolean isApp() {
            return false;
        }

        public boolean isAction() {
            return false;
        }

        public boolean isAdSlot() {
            // Gap rows are the ones counted as ad slots.
            return isGap();
        }

        public boolean isGrouped() {
            return isStackable();
        }

        public boolean isStandalone() {
            return type == ItemType.APP_STANDALONE;
        }

        public boolean isCollapsible() {
            return type == ItemType.APP_STACKED;
        }

        public boolean isAd() {
            return type == ItemType.ADS;
        }

        public boolean isBackground() {
            return type == ItemType.ALL_BACKGROUND_USAGE;
        }

        public boolean isStateChange() {
            return type == ItemType.STATE_CHANGE;
        }

        public boolean isCoBranding() {
            return type == ItemType.CO_BRANDING;
        }

        public boolean isMaxInstalled() {
            return type == ItemType.APP_INSTALLATION;
        }

        public boolean isAvgSavings() {
            return type == ItemType.AVG_SAVINGS;
        }

        public boolean isTopState() {
            return type == ItemType.TOP_STATE;
        }

        public boolean isSavingsMilestone() {
            return type == ItemType.SAVINGS_MILESTONE;
        }

        public ApplicationManager.AppInfo getApp() {
            // Only AppTimelineItem overrides this; every other item returns null.
            return null;
        }
    }

    /**
     * One app's usage over a time span. Rows of a stack share the stack's range.
     */
    public static class AppIdTimelineItem extends TimelineItem {
        private final int appId;
        private final ByteCounts usage;
        private final ByteCounts foregroundUsage;
        private final ByteCounts backgroundUsage;
        /**
         * Background bytes counted while the screen was off, as summed by Session.add.
         */
        private final long screenOffBackgroundBytes;
        private final boolean mobile;
        private final boolean savingsEnabled;
        /**
         * Both start as the item's own times; buildAppItems then widens them to the stack's span
         * through setRange.
         */
        private long rangeStart;
        private long rangeEnd;
        private boolean ad;

        public AppIdTimelineItem(ItemType type, int appId, long startTime, long endTime, ByteCounts foregroundUsage,
                                 ByteCounts backgroundUsage, long screenOffBackgroundBytes, boolean mobile) {
            super(type, startTime, endTime);
            this.appId = appId;
            this.foregroundUsage = foregroundUsage;
            this.backgroundUsage = backgroundUsage;
            this.screenOffBackgroundBytes = screenOffBackgroundBytes;
            this.mobile = mobile;
            // The total usage is the foreground counts plus the background counts.
            usage = ByteCounts.copyOf(foregroundUsage);
            usage.addFrom(backgroundUsage);
            rangeStart = startTime;
            rangeEnd = endTime;
            // Special uids get no app lookup, and a missing app info counts as savings enabled;
            // only an app marked savings-disabled turns savings off.
            ApplicationManager.AppInfo appInfo = ApplicationManager.isSpecialUid(appId)
                    ? null : ApplicationManager.getInstance().getAppInfo(appId);
            savingsEnabled = appInfo == null || !appInfo.isSavingsDisabled();
        }

        public int getAppId() {
            return appId;
        }

        public ByteCounts getUsage() {
            return usage;
        }

        public ByteCounts getForegroundUsage() {
            return foregroundUsage;
        }

        public ByteCounts getBackgroundUsage() {
            return backgroundUsage;
        }

        public long getWasteableBytes() {
            // Only background bytes count as wasteable.
            return backgroundUsage.getUsedBytes();
        }

        /**
         * The share of the background bytes that went out while the screen was off.
         */
        public float getWastedRatio() {
            long background = backgroundUsage.getUsedBytes();
            // Capped at 1. With no background bytes the ratio is 0, which avoids a division by
            // zero. Example: 50 screen-off bytes of 200 background bytes give 0.25, and 300 of 200
            // give 1.0.
            return background > 0 ? Math.min(1.0f, (float) screenOffBackgroundBytes / background) : 0.0f;
        }

        public boolean isBackgroundApp() {
            // True only for an app with background traffic and no foreground traffic; an app with
            // no traffic at all gives false.
            return foregroundUsage.isEmpty() && !backgroundUsage.isEmpty();
        }

        public boolean isSavingsEnabled() {
            return savingsEnabled;
        }

        public boolean isPending() {
            // Example: a savings-enabled row with 0 saved bytes that ended 30 s ago is pending;
            // the same row after 90 s is not.
            return savingsEnabled && usage.getSavedBytes() == 0
                    && TimeSpan.now() - getEndTime() < PENDING_WINDOW;
        }

        @Override
        public boolean isIdle() {
            // An app row with no traffic at all counts as idle.
            return usage.isEmpty();
        }

        @Override
        public long getRangeStart() {
            return rangeStart;
        }

        @Override
        public long getRangeEnd() {
            return rangeEnd;
        }

        private void setRange(long rangeStart, long rangeEnd) {
            // Called only by buildAppItems, so every row of a stack shares the stack's start and
            // end.
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
        }

        @Override
        public TimelineResources.DataState getDataState() {
            // Disabled savings take precedence and are split by network; otherwise any saved byte
            // marks the row compressed.
            if (!savingsEnabled) {
                return mobile ? TimelineResources.DataState.SAVINGS_OFF_MOBILE : TimelineResources.DataState.SAVINGS_OFF_WIFI;
            }
            return usage.getSavedBytes() > 0 ? TimelineResources.DataState.COMPRESSED : TimelineResources.DataState.UNCOMPRESSED;
        }

        /**
         * Apps of no special uid may have come from an ad.
         */
        public boolean isAdCandidate() {
            return !ApplicationManager.isSpecialUid(appId);
        }

        public void setAd(boolean ad) {
            this.ad = ad;
        }
    }

    /**
     * An app that was installed at a point in time.
     */
    public static class AppTimelineItem extends TimelineItem {
        private final ApplicationManager.AppInfo app;

        public AppTimelineItem(long time, ApplicationManager.AppInfo app) {
            // Installation is a point in time: start and end are both the install time.
            super(ItemType.APP_INSTALLATION, time, time);
            this.app = app;
        }

        @Override
        public ApplicationManager.AppInfo getApp() {
            return app;
        }

        @Override
        public boolean isApp() {
            return true;
        }

        public boolean isRemoved() {
            // Counts as removed when no app info is held or the app is no longer installed.
            return app == null || !app.isInstalled();
        }
    }

    public static class StateChangeItem extends TimelineItem {
        public enum SpecialType {
            TURBO,
            NETWORK,
            ROAMING
        }

        private final SpecialType specialType;
        private final boolean enabled;
        private final boolean mobile;

        /**
         * Point item; how enabled and mobile are read depends on the special type, as getDataState
         * shows.
         */
        public StateChangeItem(long time, SpecialType specialType, boolean enabled, boolean mobile) {
            super(ItemType.STATE_CHANGE, time, time);
            this.specialType = specialType;
            this.enabled = enabled;
            this.mobile = mobile;
        }

        public SpecialType getSpecialType() {
            return specialType;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isMobile() {
            return mobile;
        }

        @Override
        public TimelineResources.DataState getDataState() {
            // Roaming on shows the roaming state and roaming off shows inactive; savings map to
            // enabled or disabled; network changes show the mobile or Wi-Fi summary.
            if (specialType == SpecialType.ROAMING) {
                return enabled ? TimelineResources.DataState.ROAMING : TimelineResources.DataState.INACTIVE;
            }
            if (specialType == SpecialType.TURBO) {
                return enabled ? TimelineResources.DataState.ENABLED_SAVINGS : TimelineResources.DataState.DISABLED_SAVINGS;
            }
            return mobile ? TimelineResources.DataState.SUMMARY_MOBILE : TimelineResources.DataState.SUMMARY_WIFI;
        }
    }

    public static class CoBrandingItem extends TimelineItem {
        private final OperatorInfo operator;
        private final OperatorInfo previousOperator;

        public CoBrandingItem(long time, OperatorInfo operator, OperatorInfo previousOperator) {
            super(ItemType.CO_BRANDING, time, time);
            this.operator = operator;
            this.previousOperator = previousOperator;
        }

        public OperatorInfo getOperator() {
            return operator;
        }

        public OperatorInfo getPreviousOperator() {
            return previousOperator;
        }

        public boolean isTurnedOff() {
            // addStateChanges passes null as the operator when the new operator is not co-branded.
            return operator == null;
        }

        public boolean isSameAs(CoBrandingItem other) {
            // The operators are compared by reference, not with equals.
            return other != null && getStartTime() == other.getStartTime()
                    && operator == other.operator && previousOperator == other.previousOperator;
        }
    }

    public static class TopStateItem extends TimelineItem {
        private final TopState state;

        public TopStateItem(long time, TopState state) {
            super(ItemType.TOP_STATE, time, time);
            this.state = state;
        }

        public TopState getState() {
            return state;
        }
    }

    /**
     * The savings projected for the user's apps, shown before the first usage.
     */
    public static class AvgSavingsItem extends TimelineItem {
        private final float savingsRatio;

        /**
         * The constructor is private, so create is the only way to build one.
         */
        private AvgSavingsItem(long time, float savingsRatio) {
            super(ItemType.AVG_SAVINGS, time, time);
            this.savingsRatio = savingsRatio;
        }

        public static AvgSavingsItem create(long time, float savingsRatio) {
            return new AvgSavingsItem(time, savingsRatio);
        }

        public float getSavingsRatio() {
            return savingsRatio;
        }
    }

    /**
     * A rate-us or share prompt for a savings threshold reached; the prompt's timestamp holds
     * the threshold in bytes.
     */
    public static class SavingsMilestoneItem extends TimelineItem {
        private final PromptScheduler.PromptInfo promptInfo;
        private final ByteCounts savings;

        public SavingsMilestoneItem(long time, PromptScheduler.PromptInfo promptInfo) {
            super(ItemType.SAVINGS_MILESTONE, time, time);
            this.promptInfo = promptInfo;
            // The savings the prompt was scheduled from, as they stand now.
            savings = ByteCounts.copyOf(TimelineSubscriptionManager.getInstance(BoostApplication.getAppContext()).getBothTimeline());
        }

        public ItemType getMilestone() {
            // The milestone kind is the prompt's type, an ItemType such as RATE_US or SHARE.
            return promptInfo.promptType;
        }

        public PromptScheduler.PromptInfo getPromptInfo() {
            return promptInfo;
        }

        public ByteCounts getSavings() {
            return savings;
        }

        public long getBytes() {
            return promptInfo.timestamp;
        }
    }

    public static class AdItem extends TimelineItem {
        private final Ad ad;
        private final int style;

        public AdItem(long time, Ad ad, int style) {
            super(ItemType.ADS, time, time);
            this.ad = ad;
            this.style = style;
        }

        public Ad getAd() {
            return ad;
        }

        public int getStyle() {
            return style;
        }
    }

    /**
     * Closes the group that holds the timeline origin, where the app got installed; blank when
     * nothing was used before it.
     */
    public static class EmptyItem extends TimelineItem {
        private EmptyItem(long time) {
            // Uses the APP_INSTALLATION type, so isMaxInstalled is true for it while isApp stays
            // false.
            super(ItemType.APP_INSTALLATION, time, time);
        }

        public static EmptyItem create(long time) {
            return new EmptyItem(time);
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        public boolean isBlank() {
            // create gives start and end the same time, so an item built through it has a duration
            // of 0 and is blank.
            return getDuration() == 0;
        }

        /**
         * The origin row leads to the introduction.
         */
        @Override
        public boolean isAction() {
            return true;
        }

        public boolean isActionable() {
            // Actionable only while blank.
            return isBlank();
        }
    }

    /**
     * Background data not shown in any app row of the group.
     */
    public static class BackgroundUsage {
        private final ByteCounts total;
        private final ByteCounts remainder;
        private final long extraSaved;
        private final int appCount;
        private final SparseArray apps;

        public BackgroundUsage(ByteCounts total, ByteCounts remainder, long extraSaved, int appCount, SparseArray apps) {
            this.total = total;
            this.remainder = remainder;
            this.extraSaved = extraSaved;
            this.appCount = appCount;
            this.apps = apps;
        }

        public ByteCounts getTotal() {
            return total;
        }

        public ByteCounts getRemainder() {
            return remainder;
        }

        public long getExtraSaved() {
            return extraSaved;
        }

        public int getAppCount() {
            return appCount;
        }

        public SparseArray getApps() {
            return apps;
        }
    }

    public static class BackgroundItem extends TimelineItem {
        private final BackgroundUsage backgroundUsage;

        /**
         * Point item carrying the group's background totals.
         */
        public BackgroundItem(long time, BackgroundUsage backgroundUsage) {
            super(ItemType.ALL_BACKGROUND_USAGE, time, time);
            this.backgroundUsage = backgroundUsage;
        }

        public BackgroundUsage getBackgroundUsage() {
            return backgroundUsage;
        }
    }

    /**
     * Daily rows of all apps: records of one app merge while less than five minutes apart. An
     * app's rows are its foreground sessions; its background traffic outside them is left to the
     * timeline's background usage row.
     */
    public static TimelineGroup createGroup(Map trafficMap, List rawRecords, TimelineDataMode dataMode) {
        // perDay off and foregroundSessions on: sessions split on five-minute gaps and can only
        // open at a foreground record.
        List items = buildAppItems(trafficMap, dataMode, false, true);
        addStateChanges(items, rawRecords, dataMode);
        return new TimelineGroup(items);
    }

    /**
     * Daily rows of one app: as createGroup, but background traffic outside the foreground
     * sessions makes rows of its own.
     */
    public static TimelineGroup createDailyGroup(Map trafficMap, List rawRecords, TimelineDataMode dataMode) {
        // Same as createGroup, except that a background record may open a session of its own.
        List items = buildAppItems(trafficMap, dataMode, false, false);
        addStateChanges(items, rawRecords, dataMode);
        return new TimelineGroup(items);
    }

    /**
     * Monthly rows: one row per app and day.
     */
    public static TimelineGroup createMonthlyGroup(Map trafficMap, List rawRecords) {
        // Monthly groups cover both networks, split sessions by calendar day, and get no state
        // change rows.
        return new TimelineGroup(buildAppItems(trafficMap, TimelineDataMode.Both, true, false));
    }

    /**
     * Mutable accumulator for one uid: its span grows with each added record, and its bytes are
     * split into foreground and background.
     */
    private static class Session {
        final int uid;
        long start;
        long end;
        final ByteCounts foreground = ByteCounts.zero();
        final ByteCounts background = ByteCounts.zero();
        long screenOffBackground;
        /**
         * Starts true and is ANDed with each record, so a single non-cellular record makes the
         * whole session non-mobile.
         */
        boolean mobile = true;

        Session(int uid, long start, long end) {
            this.uid = uid;
            this.start = start;
            this.end = end;
        }

        void add(TrafficRecord record) {
            // Min and max keep the span covering every record added, even one that starts before
            // the session's current start.
            start = Math.min(start, record.getStartTime());
            end = Math.max(end, record.getEndTime());
            // Foreground traffic is recorded as metered (see WebUsageMonitors.AppState).
            if (record.info.isMetered()) {
                foreground.addFrom(record.info);
            } else {
                background.addFrom(record.info);
                // Background records without flag one add their rx-plus-other bytes to the
                // screen-off total.
                if (!record.info.isFlagOne()) {
                    screenOffBackground += record.info.getRxPlusOther();
                }
            }
            mobile &= record.info.getConnectionType() == CarrierTypes.CarrierType.CARRIER_CELLULAR;
        }
    }

    private static List buildAppItems(Map trafficMap, TimelineDataMode dataMode, boolean perDay, boolean foregroundSessions) {
        List records = new ArrayList();
        // The map's values are raw objects, each cast to a list of TrafficRecord.
        for (Object list : trafficMap.values()) {
            for (TrafficRecord record : (List<TrafficRecord>) list) {
                // Drops records with no uid and records on a connection the data mode excludes.
                if (!AppFilter.isFiltered(record.info.getUid()) && dataMode.appliesTo(record.info.getConnectionType())) {
                    records.add(record);
                }
            }
        }
        // Oldest start first, so each uid's sessions are opened and extended in time order.
        Collections.sort(records, new Comparator<TrafficRecord>() {
            @Override
            public int compare(TrafficRecord a, TrafficRecord b) {
                return Long.compare(a.getStartTime(), b.getStartTime());
            }
        });

        // Sessions per uid, oldest first.
        List sessions = new ArrayList();
        // Latest session of each uid, keyed by uid.
        SparseArray open = new SparseArray();
        for (TrafficRecord record : (List<TrafficRecord>) records) {
            int uid = record.info.getUid();
            Session session = (Session) open.get(uid);
            // A record joins its uid's latest session if it falls on the same calendar day
            // (per-day mode) or starts less than SESSION_GAP after the session's end. Example: a
            // session ending 10:00 takes a record starting 10:04, while one starting 10:05 opens a
            // new session.
            boolean joins = session != null && (perDay
                    ? TimeSpan.startOfDay(session.start) == TimeSpan.startOfDay(record.getStartTime())
                    : record.getStartTime() - session.end < SESSION_GAP);
            if (!joins) {
                // Foreground traffic is recorded as metered (see Session.add).
                if (foregroundSessions && !record.info.isMetered()) {
                    // A background record that cannot join is skipped, so in this mode background
                    // traffic counts only when it falls within an open session.
                    continue;
                }
                session = new Session(uid, record.getStartTime(), record.getEndTime());
                // Replaces the uid's open session, so later records can only join the newest one.
                open.put(uid, session);
                sessions.add(session);
            }
            session.add(record);
        }
        Collections.sort(sessions, new Comparator<Session>() {
            @Override
            public int compare(Session a, Session b) {
                // Latest end first, with ties broken by latest start.
                return a.end != b.end ? Long.compare(b.end, a.end) : Long.compare(b.start, a.start);
            }
        });

        // Newest first: overlapping sessions form a stack, and a gap row separates stacks that
        // are at least a minute apart.
        List items = new ArrayList();
        int i = 0;
        long previousStart = 0;
        while (i < sessions.size()) {
            Session first = (Session) sessions.get(i);
            long stackStart = first.start;
            long stackEnd = first.end;
            int j = i + 1;
            // Because sessions are sorted by descending end, a later session overlaps the stack
            // when its end reaches stackStart, and the stack's start then moves down to include
            // it. Example: A 10:00–10:30, B 10:20–10:25 and C 9:50–10:05: B joins (10:25 ≥ 10:00),
            // C joins (10:05 ≥ 10:00), and stackStart becomes 9:50.
            while (j < sessions.size() && ((Session) sessions.get(j)).end >= stackStart) {
                stackStart = Math.min(stackStart, ((Session) sessions.get(j)).start);
                j++;
            }
            // previousStart is the start of the newer stack added just before; a gap row spans
            // from this stack's end to it when the space is at least MIN_GAP. Example: a newer
            // stack starting 11:00 and this one ending 10:58 get a gap row, while an end of
            // 10:59:30 gets none.
            if (!items.isEmpty() && previousStart - stackEnd >= MIN_GAP) {
                items.add(new TimelineItem(stackEnd, previousStart));
            }
            // A lone session is standalone; with two or more, every session of the stack is marked
            // stacked.
            ItemType type = j - i > 1 ? ItemType.APP_STACKED : ItemType.APP_STANDALONE;
            for (int k = i; k < j; k++) {
                Session session = (Session) sessions.get(k);
                AppIdTimelineItem item = new AppIdTimelineItem(type, session.uid, session.start, session.end,
                        session.foreground, session.background, session.screenOffBackground, session.mobile);
                // Each row keeps its own times but takes the stack's span as its range.
                item.setRange(stackStart, stackEnd);
                items.add(item);
            }
            previousStart = stackStart;
            i = j;
        }
        return items;
    }

    /**
     * Each change between two consecutive state records becomes a row placed among the items by
     * time: the network type, the savings (VPN) flag of the record's carrier, roaming, and the
     * co-branding operator.
     */
    private static void addStateChanges(List items, List rawRecords, TimelineDataMode dataMode) {
        // Starts null, so the first record only sets the baseline for comparison.
        CarrierTypes.TrafficPolicy previous = null;
        for (Object o : rawRecords) {
            CarrierTypes.TrafficPolicy record = (CarrierTypes.TrafficPolicy) o;
            // A pair is considered when either record's connection falls within the data mode.
            if (previous != null && (dataMode.appliesTo(previous.connectionType) || dataMode.appliesTo(record.connectionType))) {
                // Mobile means the new record is cellular, and it is passed to every change row
                // built from this pair.
                boolean mobile = record.connectionType == CarrierTypes.CarrierType.CARRIER_CELLULAR;
                if (previous.connectionType != record.connectionType) {
                    // For a network change, enabled records whether the new connection falls
                    // within the data mode.
                    insertByTime(items, new StateChangeItem(record.timestamp, StateChangeItem.SpecialType.NETWORK,
                            dataMode.appliesTo(record.connectionType), mobile));
                }
                boolean savings = savingsOn(record);
                // Savings changes are reported only when the network type stayed the same, so a
                // flag change at a network switch yields only the network row.
                if (previous.connectionType == record.connectionType && savingsOn(previous) != savings) {
                    insertByTime(items, new StateChangeItem(record.timestamp, StateChangeItem.SpecialType.TURBO, savings, mobile));
                }
                if (previous.category != record.category) {
                    // Any category change yields a roaming row, which is enabled only when the new
                    // category is ROAMING_ABROAD.
                    insertByTime(items, new StateChangeItem(record.timestamp, StateChangeItem.SpecialType.ROAMING,
                            record.category == CarrierTypes.Category.ROAMING_ABROAD, mobile));
                }
                // Only a switch between co-branded and not co-branded emits an item; a move from
                // one co-branded operator to another emits none.
                if (isCoBranded(previous.operator) != isCoBranded(record.operator)) {
                    insertByTime(items, new CoBrandingItem(record.timestamp,
                            isCoBranded(record.operator) ? record.operator : null, previous.operator));
                }
            }
            // previous advances on every record, including pairs the data mode skipped.
            previous = record;
        }
    }

    private static boolean savingsOn(CarrierTypes.TrafficPolicy record) {
        // Primary connection types read primaryFlag, and all others read secondaryFlag.
        return record.connectionType.isPrimary() ? record.primaryFlag() : record.secondaryFlag();
    }

    private static boolean isCoBranded(OperatorInfo operator) {
        return operator != null && operator.isCoBranded();
    }

    private static void insertByTime(List items, TimelineItem item) {
        int index = 0;
        // Skips the items that start strictly later, so the new item goes before the first item
        // starting at the same time or earlier. Example: with starts 12:00, 11:00 and 10:00, a new
        // 11:00 item goes at index 1.
        while (index < items.size() && ((TimelineItem) items.get(index)).getStartTime() > item.getStartTime()) {
            index++;
        }
        items.add(index, item);
    }
}
