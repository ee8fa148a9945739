/*
 * Groups per-app traffic into filtered totals, per-uid tables, time-keyed snapshots and weighted
 * sums for a time span. Incoming traffic arrives as a map from time to lists of TrafficRecord, and
 * MonitorList.filterMonitors hands that map to every registered Monitor's evaluate. Each monitor
 * counts the records inside its TimeSpan that pass its TrafficFilter. When it sees a record past
 * the span, it returns false and the list drops it. A change sets the dirty flag and posts the
 * monitor to its MonitorHandler for onUpdate. Consumers read results through the take, snapshot or
 * copy methods, which clear the flags. Most monitors count nothing until a load, set or apply call
 * has started them.
 */
package com.opera.max.web;

import android.os.Handler;
import android.os.SystemClock;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.AvgSavingsManager;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.CarrierTypes.Category;
import com.opera.max.web.CarrierTypes.ScreenState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebUsageMonitors {
    /**
     * Decides whether a record meets a foreground or background requirement; ANY accepts both
     * values of the flag.
     */
    public static enum AppState {
        ANY,
        BACKGROUND,
        FOREGROUND;

        public boolean matchesForeground(boolean isAppInForeground) {
            if (this == ANY)
                return true;

            // Check for FOREGROUND or BACKGROUND
            if (isAppInForeground)
                return this == FOREGROUND;

            return this == BACKGROUND;
        }

        /**
         * A null state is treated like ANY and always matches.
         */
        public static boolean matchesMode(AppState appState, boolean isAppInForeground) {
            return appState == null || appState.matchesForeground(isAppInForeground);
        }
    }

    /**
     * Every criterion must hold for a record to pass. A null criterion field means no restriction
     * on that attribute, and all fields are final after construction.
     */
    public static class TrafficFilter {
        public final Set uids;
        public final CarrierType[] connectionTypes;
        public final Category[] categories;
        public final boolean matchesMetered;
        public final boolean matchesUnmetered;
        public final ScreenState usageFilter;
        public final AppState mode;

        // A uid of -3 places no restriction on uids
        private static Set uidSet(int uid) {
            Set set = null;
            if (uid != ApplicationManager.UID_NONE) {
                set = new HashSet();
                set.add(uid);
            }
            return set;
        }

        public TrafficFilter(int uid, boolean allowMetered, boolean allowUnmetered, ScreenState usageFilter, CarrierType[] carrierTypes, Category[] categories, AppState mode) {
            this(uidSet(uid), allowMetered, allowUnmetered, usageFilter, carrierTypes, categories, mode);
        }

        public TrafficFilter(Set uids, boolean allowMetered, boolean allowUnmetered, ScreenState usageFilter, CarrierType[] connectionTypes, Category[] categories, AppState mode) {
            // An empty set becomes null, so an empty uid set removes the uid restriction instead
            // of rejecting every record. For example, passing new HashSet() leaves uids null, and
            // matches then accepts any uid.
            this.uids = uids == null || !uids.isEmpty() ? uids : null;
            // Metered matching is switched off whenever usageFilter is OFF, even if allowMetered
            // is true. Such a filter passes only records whose flag two is clear, and only when
            // allowUnmetered is also true.
            this.matchesMetered = allowMetered && usageFilter != ScreenState.OFF;
            this.matchesUnmetered = allowUnmetered;
            this.usageFilter = usageFilter;
            // As with uids, an empty array is stored as null and so means no restriction rather
            // than no match.
            this.connectionTypes = connectionTypes == null || connectionTypes.length != 0 ? connectionTypes : null;
            this.categories = categories == null || categories.length != 0 ? categories : null;
            // A null mode is stored as ANY, so matches never sees a null mode from this
            // constructor.
            this.mode = mode == null ? AppState.ANY : mode;
        }

        /**
         * These static accessors treat a null filter as allow-all. Uids, connection types and
         * categories come back null, both metered flags come back true, usage is IGNORE and mode
         * is ANY.
         */
        public static Set uidsOf(TrafficFilter trafficFilter) {
            return trafficFilter == null ? null : trafficFilter.uids;
        }

        public static boolean allowsMetered(TrafficFilter trafficFilter) {
            return trafficFilter == null ? true : trafficFilter.matchesMetered;
        }

        public static boolean allowsUnmetered(TrafficFilter trafficFilter) {
            return trafficFilter == null ? true : trafficFilter.matchesUnmetered;
        }

        public static ScreenState usageFilterOf(TrafficFilter trafficFilter) {
            return trafficFilter == null ? ScreenState.IGNORE : trafficFilter.usageFilter;
        }

        public static CarrierType[] connectionTypesOf(TrafficFilter trafficFilter) {
            return trafficFilter == null ? null : trafficFilter.connectionTypes;
        }

        public static Category[] categoriesOf(TrafficFilter trafficFilter) {
            return trafficFilter == null ? null : trafficFilter.categories;
        }

        public static AppState modeOf(TrafficFilter trafficFilter) {
            return trafficFilter == null ? AppState.ANY : trafficFilter.mode;
        }

        /**
         * All clauses are joined with AND. The screen-usage clause reads flag one: ON needs it
         * set, OFF needs it clear, and IGNORE skips the clause. The mode is checked against the
         * record's isMetered value. The last clause sends records with flag two set to
         * matchesMetered and records with it clear to matchesUnmetered, so if both are false
         * nothing matches.
         */
        public boolean matches(TrafficRecord trafficRecord) {
            return (uids == null || uids.contains(trafficRecord.info.getUid()))
                    && (connectionTypes == null || DataUsageUtils.containsObject(connectionTypes, trafficRecord.info.getConnectionType()))
                    && (categories == null || DataUsageUtils.containsObject(categories, trafficRecord.info.getCategory()))
                    && (usageFilter == ScreenState.IGNORE
                    || (usageFilter == ScreenState.ON && trafficRecord.info.isFlagOne())
                    || (usageFilter == ScreenState.OFF && !trafficRecord.info.isFlagOne()))
                    && AppState.matchesMode(mode, trafficRecord.info.isMetered())
                    && ((matchesMetered && trafficRecord.info.isFlagTwo())
                    || (matchesUnmetered && !trafficRecord.info.isFlagTwo()));
        }

        /**
         * A null filter lets every record through.
         */
        public static boolean allows(TrafficFilter trafficFilter, TrafficRecord trafficRecord) {
            return trafficFilter == null || trafficFilter.matches(trafficRecord);
        }

        /**
         * These factories all accept metered and unmetered traffic and put no restriction on
         * category. They differ only in uid, usage and mode.
         */
        public static TrafficFilter ofUids(Set uids, CarrierType[] connectionTypes) {
            return new TrafficFilter(uids, true, true, ScreenState.IGNORE, connectionTypes, null, AppState.ANY);
        }

        public static TrafficFilter ofConnectionTypes(CarrierType[] connectionTypes) {
            // UID_NONE makes uidSet return null, so the filter accepts any uid.
            return new TrafficFilter(ApplicationManager.UID_NONE, true, true, ScreenState.IGNORE, connectionTypes, null, AppState.ANY);
        }

        public static TrafficFilter ofConnectionTypesAndUsage(CarrierType[] connectionTypes, ScreenState usageFilter) {
            return new TrafficFilter(ApplicationManager.UID_NONE, true, true, usageFilter, connectionTypes, null, AppState.ANY);
        }

        public static TrafficFilter ofConnectionTypesAndMode(CarrierType[] connectionTypes, AppState mode) {
            return new TrafficFilter(ApplicationManager.UID_NONE, true, true, ScreenState.IGNORE, connectionTypes, null, mode);
        }

        public static TrafficFilter ofUid(int uid, CarrierType[] connectionTypes) {
            return new TrafficFilter(uid, true, true, ScreenState.IGNORE, connectionTypes, null, AppState.ANY);
        }

        /**
         * Starts from the same allow-all defaults as the factories. The connection types are fixed
         * when the builder is created, and no builder method sets categories, so built filters
         * never restrict by category.
         */
        public static class Builder {
            private Set uids = null;
            private boolean metered = true;
            private boolean unmetered = true;
            private ScreenState usage = ScreenState.IGNORE;
            private final CarrierType[] connectionTypes;
            private Category[] categories = null;
            private AppState mode = AppState.ANY;

            public Builder(CarrierType[] connectionTypes) {
                super();
                this.connectionTypes = connectionTypes;
            }

            /**
             * Goes through the main constructor, so its normalisations still apply; for example,
             * mode(null) ends up as ANY.
             */
            public TrafficFilter build() {
                return new TrafficFilter(
                        uids, metered, unmetered, usage, connectionTypes, categories, mode);
            }

            /**
             * Passing UID_NONE here clears any uid restriction set by an earlier call.
             */
            public Builder uid(int uid) {
                this.uids = uidSet(uid);
                return this;
            }

            public Builder metered(boolean metered) {
                this.metered = metered;
                return this;
            }

            public Builder unmetered(boolean unmetered) {
                this.unmetered = unmetered;
                return this;
            }

            public Builder usage(ScreenState usage) {
                this.usage = usage;
                return this;
            }

            public Builder mode(AppState mode) {
                this.mode = mode;
                return this;
            }
        }
    }

    /**
     * Holds three counters. Used bytes are rx plus other, saved bytes are how far tx exceeds rx,
     * and the total is used plus saved.
     */
    public static class ByteCounts {
        protected long rxBytes;
        protected long txBytes;
        protected long otherBytes;

        public static ByteCounts zero() {
            return new ByteCounts(0, 0, 0);
        }

        public static ByteCounts copyOf(ByteCounts byteCounts) {
            return new ByteCounts(byteCounts);
        }

        /**
         * Uses set, so a negative argument is ignored and that counter stays at 0.
         */
        public ByteCounts(long rxBytes, long txBytes, long otherBytes) {
            set(rxBytes, txBytes, otherBytes);
        }

        public ByteCounts(ByteCounts byteCounts) {
            set(byteCounts.rxBytes, byteCounts.txBytes, byteCounts.otherBytes);
        }

        public long getRxBytes() {
            return rxBytes;
        }

        public long getTxBytes() {
            return txBytes;
        }

        public long getOtherBytes() {
            return otherBytes;
        }

        public long getRxPlusOther() {
            return rxBytes + otherBytes;
        }

        public long getUsedBytes() {
            return getRxPlusOther();
        }

        public long getSavedBytes() {
            return getTxSurplus();
        }

        public long getTotalBytes() {
            return getTotal();
        }

        /**
         * Never negative: with tx 150 and rx 100 it gives 50, and with tx 80 and rx 100 it gives
         * 0.
         */
        public long getTxSurplus() {
            return txBytes > rxBytes ? txBytes - rxBytes : 0;
        }

        /**
         * With rx 100, other 20 and tx 150, this gives 120 + 50 = 170.
         */
        public long getTotal() {
            return getRxPlusOther() + getTxSurplus();
        }

        /**
         * Each negative argument is skipped, and that counter keeps its old value. The method
         * returns true only if at least one counter actually took a new value, so setting the
         * current values again returns false.
         */
        public boolean set(long rxBytes, long txBytes, long otherBytes) {
            boolean changed = false;
            if (rxBytes >= 0 && this.rxBytes != rxBytes) {
                this.rxBytes = rxBytes;
                changed = true;
            }
            if (txBytes >= 0 && this.txBytes != txBytes) {
                this.txBytes = txBytes;
                changed = true;
            }
            if (otherBytes >= 0 && this.otherBytes != otherBytes) {
                this.otherBytes = otherBytes;
                changed = true;
            }
            return changed;
        }

        /**
         * Only positive amounts are added; zero or negative amounts leave their counter alone.
         * Returns true if anything was added.
         */
        public boolean add2(long rxBytes, long txBytes, long otherBytes) {
            boolean changed = false;
            if (rxBytes > 0) {
                this.rxBytes += rxBytes;
                changed = true;
            }
            if (txBytes > 0) {
                this.txBytes += txBytes;
                changed = true;
            }
            if (otherBytes > 0) {
                this.otherBytes += otherBytes;
                changed = true;
            }
            return changed;
        }

        public boolean addFrom(ByteCounts byteCounts) {
            return add2(byteCounts.getRxBytes(), byteCounts.getTxBytes(), byteCounts.getOtherBytes());
        }

        public boolean isEmpty() {
            return rxBytes == 0 && txBytes == 0 && otherBytes == 0;
        }

        /**
         * Surplus as a share of total, cut down to a whole number and capped at 99. With rx 100,
         * other 20 and tx 150, this is 50 * 100 / 170 = 29. With rx 0, other 0 and tx 50, the raw
         * result would be 100, but it is capped to 99.
         */
        public int getSurplusPercent() {
            long surplus = getTxSurplus();
            long total = getTotal();
            return (total > 0 && surplus > 0) ? Math.min(99, (int) ((surplus * 100) / total)) : 0;
        }
    }

    public static class UidUsage extends ByteCounts {
        protected int uid;

        public UidUsage(int uid, long rxBytes, long txBytes, long otherBytes) {
            super(rxBytes, txBytes, otherBytes);
            this.uid = uid;
        }

        public UidUsage(UidUsage uidUsage) {
            super(uidUsage.rxBytes, uidUsage.txBytes, uidUsage.otherBytes);
            uid = uidUsage.uid;
        }

        public int getUid() {
            return uid;
        }
    }

    /**
     * Adds three extra counters, updated alongside the base byte counts.
     */
    public static class CounterRecord extends UidUsage {
        private long extraRx;
        private long extraTx;
        private long extraOther;

        public CounterRecord(UidUsage uidUsage, long extraRx, long extraTx, boolean isOtherDifferent) {
            super(uidUsage);

            this.extraRx = extraRx;
            this.extraTx = extraTx;
            // When isOtherDifferent is false, extraOther starts equal to the rx byte count;
            // otherwise it starts at 0.
            if (!isOtherDifferent)
                extraOther = uidUsage.getRxBytes();
        }

        public CounterRecord(int uid, long rxBytes, long txBytes, long otherBytes, long extraRx, long extraTx, boolean isOtherDifferent) {
            super(uid, rxBytes, txBytes, otherBytes);

            this.extraRx = extraRx;
            this.extraTx = extraTx;
            if (!isOtherDifferent)
                extraOther = rxBytes;
        }

        /**
         * Base counts go through add2, and each extra counter grows only by a positive amount. The
         * result is true if any of the six values grew.
         */
        public boolean addBytes(long rxBytes, long txBytes, long otherBytes, long extraRx, long extraTx, long extraOther) {
            boolean changed = add2(rxBytes, txBytes, otherBytes);

            if (extraRx > 0) {
                this.extraRx += extraRx;
                changed = true;
            }
            if (extraTx > 0) {
                this.extraTx += extraTx;
                changed = true;
            }
            if (extraOther > 0) {
                this.extraOther += extraOther;
                changed = true;
            }
            return changed;
        }

        public boolean addCounters(ByteCounts byteCounts, long extraRx, long extraTx, long extraOther) {
            return addBytes(
                    byteCounts.getRxBytes(), byteCounts.getTxBytes(), byteCounts.getOtherBytes(),
                    extraRx, extraTx, extraOther);
        }

        public long getExtraRx() {
            return extraRx;
        }

        public long getExtraTx() {
            return extraTx;
        }

        public long getExtraOther() {
            return extraOther;
        }
    }

    /**
     * Ties an AppTrafficRecord to a start and end time. Merging and extendEnd can only widen that
     * range.
     */
    public static class TrafficRecord {
        public final AppTrafficRecord info;
        private long startTime;
        private long endTime;

        public TrafficRecord(long startTime, long endTime, AppTrafficRecord appTrafficRecord, boolean copyAppTrafficRecord) {
            this.startTime = startTime;
            this.endTime = endTime;
            // With copy false, the given record is shared, so later merges into this TrafficRecord
            // also change the caller's object.
            this.info = copyAppTrafficRecord ? new AppTrafficRecord(appTrafficRecord) : appTrafficRecord;
        }

        public TrafficRecord(long startTime, long endTime, AppTrafficRecord appTrafficRecord) {
            this(startTime, endTime, appTrafficRecord, true);
        }

        public TrafficRecord(long time, AppTrafficRecord appTrafficRecord) {
            this(time, time, appTrafficRecord);
        }

        /**
         * Goes through the three-argument constructor, which copies info, so the copy's byte
         * counts are independent of the source.
         */
        public TrafficRecord(TrafficRecord trafficRecord) {
            this(trafficRecord.startTime, trafficRecord.endTime, trafficRecord.info);
        }

        public long getStartTime() {
            return startTime;
        }

        public long getEndTime() {
            return endTime;
        }

        /**
         * Only moves the end later; an earlier time is ignored.
         */
        public void extendEnd(long endTime) {
            if (endTime > this.endTime)
                this.endTime = endTime;
        }

        /**
         * Merges only when the attributes agree under sameAs; otherwise it returns false and
         * changes nothing.
         */
        public boolean mergeIfCompatible(TrafficRecord trafficRecord) {
            return info.sameAs(trafficRecord.info) && merge(trafficRecord);
        }

        /**
         * Widens the time range only when add2 reports a positive amount, so merging an all-zero
         * record returns false and keeps the times.
         */
        public boolean merge(TrafficRecord trafficRecord) {
            if (info.addFrom(trafficRecord.info)) {
                startTime = Math.min(startTime, trafficRecord.startTime);
                endTime = Math.max(endTime, trafficRecord.endTime);
                return true;
            }
            return false;
        }

        public int insert(Map trafficMap, long trafficTime) {
            return insertInto(trafficMap, trafficTime, true);
        }

        /**
         * Returns 0 when info is empty and nothing is stored. It returns 1 when the record is
         * merged into a record with the same attributes already under this time. It returns 2 when
         * a new entry is stored, either in a new list or appended to an existing one. The result
         * of that merge is not checked; a match always yields 1.
         */
        public int insertInto(Map trafficMap, long trafficTime, boolean copy) {
            if (info.isEmpty())
                return 0;

            // The long time is boxed to a Long key, so maps passed here must be keyed by Long.
            List trafficList = (List) trafficMap.get(trafficTime);
            if (trafficList != null) {
                boolean foundRecord = false;
                for (TrafficRecord trafficRecord : (List<TrafficRecord>) trafficList) {
                    if (trafficRecord.info.sameAs(info)) {
                        trafficRecord.mergeIfCompatible(this);
                        foundRecord = true;
                        break;
                    }
                }
                if (!foundRecord) {
                    // With copy true, the map holds its own copy, so later merges into the map
                    // leave this record unchanged.
                    trafficList.add(copy ? new TrafficRecord(this) : this);
                    return 2;
                }
                return 1;
            }

            trafficList = new ArrayList();
            trafficList.add(copy ? new TrafficRecord(this) : this);
            trafficMap.put(trafficTime, trafficList);
            return 2;
        }
    }

    /**
     * Its attributes are fixed once built. Flags is a bit mask whose bit 0x1 is read as flag one
     * and bit 0x2 as flag two.
     */
    public static class AppTrafficRecord extends UidUsage {
        protected final CarrierType connectionType;
        protected final Category category;
        protected final boolean metered;
        private final int flags;

        public static int toInt(boolean flag) {
            return flag ? 1 : 0;
        }

        public AppTrafficRecord(int uid, CarrierType connectionType, Category category, boolean metered, int flags, long rxBytes, long txBytes, long otherBytes) {
            super(uid, rxBytes, txBytes, otherBytes);
            this.connectionType = connectionType;
            this.category = category;
            this.metered = metered;
            this.flags = flags;
        }

        public AppTrafficRecord(AppTrafficRecord appTrafficRecord) {
            super(appTrafficRecord.uid, appTrafficRecord.rxBytes, appTrafficRecord.txBytes, appTrafficRecord.otherBytes);
            this.connectionType = appTrafficRecord.connectionType;
            this.category = appTrafficRecord.category;
            this.metered = appTrafficRecord.metered;
            this.flags = appTrafficRecord.flags;
        }

        public CarrierType getConnectionType() {
            return connectionType;
        }

        public Category getCategory() {
            return category;
        }

        public boolean isMetered() {
            return metered;
        }

        public boolean isFlagTwo() {
            return hasFlagTwo(flags);
        }

        public boolean isFlagOne() {
            return hasFlagOne(flags);
        }

        /**
         * Compares attributes only, never byte counts, and only the two low flag bits. Records
         * that differ only in higher flag bits therefore count as the same and will be merged.
         */
        public boolean sameAs(AppTrafficRecord other) {
            return uid == other.uid &&
                    connectionType == other.connectionType &&
                    category == other.category &&
                    metered == other.metered &&
                    isFlagTwo() == other.isFlagTwo() &&
                    isFlagOne() == other.isFlagOne();
        }

        /**
         * Connection type and category must be equal, and then only flag one is checked, against
         * the policy flag chosen by matchesFlags.
         */
        public boolean matches(CarrierTypes.TrafficPolicy ti) {
            return connectionType == ti.connectionType &&
                    category == ti.category &&
                    matchesFlags(ti.primaryFlag(), ti.secondaryFlag());
        }

        private boolean matchesFlags(boolean flagOne, boolean flagTwo) {
            // For a primary connection type, flag one is compared with the policy's primary flag;
            // otherwise it is compared with the secondary flag. Flag two is never consulted here.
            return connectionType.isPrimary() ? isFlagOne() == flagOne : isFlagOne() == flagTwo;
        }

        private static boolean hasFlagTwo(int flags) {
            return (flags & 0x2) == 0x2;
        }

        private static boolean hasFlagOne(int flags) {
            return (flags & 0x1) == 0x1;
        }
    }

    /**
     * Base class for the monitors. Active means updates are wanted, dirty means there is unread
     * data, pending records that new entries were added, and started is set once initial data is
     * in place. The handler is attached by MonitorList.register.
     */
    public static abstract class Monitor {
        private boolean active = false;
        private boolean dirty = false;
        private boolean pending = false;
        private boolean started = false;
        private MonitorHandler handler;

        public final TimeSpan tracker;
        private TimeManager.Subscription timer;

        public Monitor() {
            this(null);
        }

        public Monitor(TimeSpan tracker) {
            this.tracker = tracker;
        }

        public void close() {
            // Clears any timer subscription before the monitor is unregistered from the stats
            // manager.
            schedule(null);
            StatsManager.getInstance().unregister(this);
        }

        public synchronized boolean isDirty() {
            return dirty;
        }

        public synchronized boolean isActive() {
            return active;
        }

        /**
         * Going inactive cancels any queued onUpdate for this monitor. After that, the timer is
         * started or stopped to match the new state.
         */
        public synchronized void setActive(boolean active) {
            this.active = active;

            if (!active && handler != null)
                handler.cancel(this);
            updateTimer();
        }

        protected abstract boolean evaluate(Map trafficCache);

        public synchronized void reset() {
            clearFlags();
        }

        /**
         * Does nothing without a tracker. Any existing subscription is stopped first, so a null
         * listener simply removes the timer. A new timer runs only if the monitor is both started
         * and active.
         */
        public synchronized void schedule(TimeManager.TimeManagerListener timeManagerListener) {
            if (tracker != null) {
                if (timer != null) {
                    timer.stop();
                    timer = null;
                }
                if (timeManagerListener != null) {
                    timer = new TimeManager.Subscription(tracker, timeManagerListener);
                    updateTimer();
                }
            }
        }

        private synchronized void setHandler(MonitorHandler handler) {
            assert handler != null;

            this.handler = handler;
        }

        private synchronized void detachHandler() {
            if (handler != null) {
                handler.cancel(this);
                handler = null;
            }
        }

        /**
         * Posts only on the change from clean to dirty, so many changes before a consumer clears
         * the flags produce a single post. The clearFlags call in the take and snapshot methods
         * re-arms it.
         */
        protected void markDirty() {
            if (!dirty) {
                dirty = true;
                notifyHandler();
            }
        }

        /**
         * Nothing is posted while the monitor is inactive or has no handler. Dirty stays set in
         * that case, so later changes do not post either until the flags are cleared.
         */
        protected void notifyHandler() {
            if (handler != null && active)
                handler.post(this);
        }

        protected void markPending() {
            pending = true;
        }

        protected void clearFlags() {
            dirty = false;
            pending = false;
        }

        /**
         * Marking dirty here notifies the handler that the loaded data is ready to read.
         */
        protected void startMonitoring() {
            started = true;
            updateTimer();
            markDirty();
        }

        public boolean isStarted() {
            return started;
        }

        private void updateTimer() {
            if (timer != null && started) {
                if (active)
                    timer.start();
                else
                    timer.stop();
            }
        }

        protected void onRecord(CarrierTypes.TrafficPolicy ti) {
        }

        /**
         * Without a tracker, every time counts as current.
         */
        protected boolean isCurrent(long time) {
            return tracker == null || tracker.contains(time);
        }

        /**
         * Together with isCurrent, this sorts record times into three kinds. Current records are
         * counted, earlier ones are ignored, and any other time marks the source as active.
         * Without a tracker, nothing counts as before the start.
         */
        protected boolean isBeforeStart(long time) {
            return tracker != null && tracker.getStart() > time;
        }
    }

    /**
     * The no-argument constructor uses Android's Handler(), which binds to the calling thread's
     * Looper, so onUpdate runs on that thread.
     */
    public static abstract class MonitorHandler {
        private final Handler handler;

        public MonitorHandler() {
            handler = new Handler();
        }

        public MonitorHandler(Handler handler) {
            this.handler = handler;
        }

        /**
         * Uses the monitor as the callback token, and first removes that monitor's earlier posts.
         * So at most one onUpdate per monitor is queued, set to run at the current uptime.
         */
        private synchronized void post(final Monitor monitor) {
            cancel(monitor);
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    onUpdate(monitor);
                }
            }, monitor, SystemClock.uptimeMillis());
        }

        /**
         * The token limits removal to posts made for this monitor.
         */
        private synchronized void cancel(Monitor monitor) {
            handler.removeCallbacksAndMessages(monitor);
        }

        public abstract void onUpdate(Monitor monitor);
    }

    /**
     * Keeps one running sum of the bytes in matching records whose end time falls in the span.
     */
    public static class TotalMonitor extends Monitor {
        private TrafficFilter filter;
        private final ByteCounts totals = new ByteCounts(0, 0, 0);

        public TotalMonitor() {
        }

        public TotalMonitor(TimeSpan timeSource, TrafficFilter trafficFilter) {
            super(timeSource);
            this.filter = trafficFilter;
        }

        /**
         * Works only once, before monitoring starts; later calls are ignored, apart from the
         * assert when assertions are enabled.
         */
        public synchronized void setTotals(ByteCounts totals) {
            assert !isStarted() && this.totals.isEmpty();
            if (!isStarted()) {
                this.totals.set(totals.getRxBytes(), totals.getTxBytes(), totals.getOtherBytes());
                startMonitoring();
            }
        }

        /**
         * Returns a copy and clears the flags, so the next added traffic posts an update again.
         */
        public synchronized ByteCounts takeTotals() {
            ByteCounts totals = new ByteCounts(this.totals.rxBytes, this.totals.txBytes, this.totals.otherBytes);
            clearFlags();
            return totals;
        }

        @Override
        protected synchronized boolean evaluate(Map trafficCache) {
            // Before starting, it returns true so the list keeps the monitor, but it counts
            // nothing.
            if (!isStarted())
                return true;

            boolean addedTraffic = false;
            boolean sourceActive = false;

            Iterator trafficListIterator = trafficCache.entrySet().iterator();
            while (trafficListIterator.hasNext()) {
                Map.Entry trafficListEntry = (Map.Entry) trafficListIterator.next();
                List<TrafficRecord> trafficList = (List<TrafficRecord>) trafficListEntry.getValue();
                for (TrafficRecord trafficRecord : trafficList) {
                    // A record is placed in the span by its end time, not its start time.
                    long recordTime = trafficRecord.getEndTime();
                    if (isCurrent(recordTime)) {
                        if (TrafficFilter.allows(filter, trafficRecord)) {
                            addedTraffic |= totals.addFrom(trafficRecord.info);
                        }
                    } else if (!isBeforeStart(recordTime)) {
                        sourceActive = true;
                    }
                }
            }

            if (addedTraffic)
                markDirty();

            return !sourceActive;
        }
    }

    /**
     * Keeps matching records keyed by end time, along with a list of raw policy records received
     * through onRecord.
     */
    public static class SnapshotMonitor extends Monitor {
        private Map records = new HashMap();
        private List rawRecords = new ArrayList();
        private final TrafficFilter filter;

        public SnapshotMonitor(TimeSpan timeSource, TrafficFilter trafficFilter) {
            super(timeSource);
            this.filter = trafficFilter;
        }

        /**
         * Empties both destinations and fills the map with copies of each record, whose info is
         * copied as well, leaving out empty lists. Raw entries are added by reference, not copied.
         */
        public synchronized void copyTo(Map dstTrafficMap, List dstRawTrafficList) {
            dstTrafficMap.clear();
            dstRawTrafficList.clear();
            for (Map.Entry srcTrafficListEntry : ((Map<Long, List>) records).entrySet()) {
                List<TrafficRecord> srcTrafficList = (List<TrafficRecord>) srcTrafficListEntry.getValue();
                List dstTrafficList = new ArrayList();
                for (TrafficRecord trafficRecord : srcTrafficList) {
                    dstTrafficList.add(new TrafficRecord(trafficRecord));
                }
                if (!dstTrafficList.isEmpty())
                    dstTrafficMap.put(srcTrafficListEntry.getKey(), dstTrafficList);
            }
            dstRawTrafficList.addAll(rawRecords);

            clearFlags();
        }

        /**
         * Takes the given map and list themselves, without copying, so later evaluate calls write
         * straight into the caller's collections.
         */
        public synchronized void load(Map trafficMap, List rawTrafficList) {
            assert !isStarted() && records.size() == 0;
            if (!isStarted()) {
                records = trafficMap;
                rawRecords = rawTrafficList;
                startMonitoring();
            }
        }

        /**
         * Moves the other monitor's collections here and gives it fresh empty ones, so the two
         * monitors never share storage.
         */
        public synchronized void loadFrom(SnapshotMonitor other) {
            assert !isStarted() && records.size() == 0;
            if (!isStarted()) {
                records = other.records;
                rawRecords = other.rawRecords;
                other.records = new HashMap();
                other.rawRecords = new ArrayList();
                startMonitoring();
            }
        }

        @Override
        protected synchronized boolean evaluate(Map trafficCache) {
            if (!isStarted())
                return true;

            boolean pendingChanges = false, changed = false, sourceActive = false;

            Iterator trafficListIterator = trafficCache.entrySet().iterator();
            while (trafficListIterator.hasNext()) {
                Map.Entry trafficListEntry = (Map.Entry) trafficListIterator.next();
                List<TrafficRecord> trafficList = (List<TrafficRecord>) trafficListEntry.getValue();
                for (TrafficRecord trafficRecord : trafficList) {
                    long recordTime = trafficRecord.getEndTime();
                    if (isCurrent(recordTime)) {
                        if (TrafficFilter.allows(filter, trafficRecord)) {
                            // A result of 2 (new entry) sets pending, and any result other than 0
                            // makes the monitor dirty.
                            int result = trafficRecord.insert(records, recordTime);
                            pendingChanges |= result == 2;
                            changed |= result != 0;
                        }
                    } else if (!isBeforeStart(recordTime)) {
                        sourceActive = true;
                    }
                }
            }

            if (pendingChanges)
                markPending();
            if (changed)
                markDirty();

            return !sourceActive;
        }

        @Override
        protected synchronized void onRecord(CarrierTypes.TrafficPolicy info) {
            // Only policy records whose timestamp falls in the span are kept, and each one marks
            // the monitor dirty.
            if (isCurrent(info.timestamp)) {
                rawRecords.add(info);
                markDirty();
            }
        }
    }

    // Monitor holding the byte count for each UID within a time span
    public static class AppTrafficMonitor extends Monitor {
        /**
         * Maps each uid to its UidUsage totals.
         */
        protected SparseArray byUid = new SparseArray();
        private CarrierTypes.TrafficPolicy lastRecord;
        private final TrafficFilter filter;

        public AppTrafficMonitor(TimeSpan timeSource, TrafficFilter filter) {
            super(timeSource);
            this.filter = filter;
        }

        /**
         * Builds copies so callers cannot change the stored totals. When includeSystem is false,
         * uids that ApplicationManager reports as system are left out. The flags are cleared
         * afterwards.
         */
        public synchronized List snapshot(boolean includeSystem) {
            List list = new ArrayList();
            for(int i = 0; i < byUid.size(); i++) {
                UidUsage uidUsage = (UidUsage)byUid.valueAt(i);
                if (!includeSystem && ApplicationManager.isSystemUid(uidUsage.getUid()))
                    continue;
                list.add(new UidUsage(uidUsage.getUid(), uidUsage.getRxBytes(), uidUsage.getTxBytes(), uidUsage.getOtherBytes()));
            }
            clearFlags();
            return list;
        }

        public List snapshotAll() {
            return snapshot(true);
        }

        /**
         * Returns a copy, or null when the uid has no traffic yet.
         */
        public synchronized UidUsage getUidUsage(int uid) {
            UidUsage uidUsage = (UidUsage) byUid.get(uid);
            return uidUsage != null ? new UidUsage(uidUsage) : null;
        }

        public synchronized void load(SparseArray byUid, List rawTrafficList) {
            assert !isStarted() && this.byUid.size() == 0;
            if (!isStarted()) {
                this.byUid = byUid;
                // Keeps only the last raw record, or null when the list is empty; the list itself
                // is not kept.
                this.lastRecord = rawTrafficList.isEmpty() ? null : (CarrierTypes.TrafficPolicy) rawTrafficList.get(rawTrafficList.size() - 1);
                startMonitoring();
            }
        }

        public synchronized void loadFrom(AppTrafficMonitor other) {
            assert !isStarted() && this.byUid.size() == 0;
            if (!isStarted()) {
                this.byUid = other.byUid;
                this.lastRecord = other.lastRecord;
                other.byUid = new SparseArray();
                other.lastRecord = null;
                startMonitoring();
            }
        }

        /**
         * Negative amounts are raised to 0 first. An all-zero call returns false and adds no
         * entry. A new uid entry marks pending only when pending is true, which evaluate always
         * passes.
         */
        private boolean addTraffic(int uid, long rxBytes, long txBytes, long otherBytes, boolean pending) {
            if (rxBytes < 0) rxBytes = 0;
            if (txBytes < 0) txBytes = 0;
            if (otherBytes < 0) otherBytes = 0;

            if (rxBytes == 0 && txBytes == 0 && otherBytes == 0)
                return false;

            UidUsage uidUsage = (UidUsage) byUid.get(uid);
            if (uidUsage != null) {
                uidUsage.add2(rxBytes, txBytes, otherBytes);
            } else {
                byUid.put(uid, new UidUsage(uid, rxBytes, txBytes, otherBytes));
                if (pending)
                    markPending();
            }
            return true;
        }

        @Override
        protected synchronized boolean evaluate(Map trafficCache) {
            if (!isStarted())
                return true;

            boolean sourceActive = false;
            boolean changed = false;

            Iterator trafficListIterator = trafficCache.entrySet().iterator();
            while (trafficListIterator.hasNext()) {
                Map.Entry trafficListEntry = (Map.Entry) trafficListIterator.next();
                List<TrafficRecord> trafficList = (List<TrafficRecord>) trafficListEntry.getValue();
                for (TrafficRecord trafficRecord : trafficList) {
                    long recordTime = trafficRecord.getEndTime();
                    if (isCurrent(recordTime)) {
                        if (TrafficFilter.allows(filter, trafficRecord))
                            changed |= addTraffic(
                                    trafficRecord.info.getUid(),
                                    trafficRecord.info.getRxBytes(),
                                    trafficRecord.info.getTxBytes(),
                                    trafficRecord.info.getOtherBytes(),
                                    true);
                    } else if (!isBeforeStart(recordTime)) {
                        sourceActive = true;
                    }
                }
            }
            if (changed) {
                markDirty();
            }
            return !sourceActive;
        }

        @Override
        protected synchronized void onRecord(CarrierTypes.TrafficPolicy info) {
            // Replaces lastRecord with each policy record whose timestamp is in the span.
            if (isCurrent(info.timestamp)) {
                lastRecord = info;
                markDirty();
            }
        }
    }

    // Monitor keeping a single byte count of cellular traffic
    public static class CellularMonitor extends Monitor {
        /**
         * Counts since construction or since the last resetCounters call.
         */
        private final ByteCounts counters = new ByteCounts(0, 0, 0);

        public CellularMonitor() {
            // Starts at once, so the counters take traffic without any load step.
            startMonitoring();
        }

        public synchronized ByteCounts takeCounters() {
            ByteCounts byteCounts = new ByteCounts(counters.rxBytes, counters.txBytes, counters.otherBytes);
            clearFlags();
            return byteCounts;
        }

        /**
         * Returns true only if some counter was non-zero. It neither marks the monitor dirty nor
         * clears its flags.
         */
        public synchronized boolean resetCounters() {
            return counters.set(0, 0, 0);
        }

        @Override
        protected synchronized boolean evaluate(Map trafficCache) {
            boolean addedTraffic = false;

            Iterator trafficListIterator = trafficCache.entrySet().iterator();
            while (trafficListIterator.hasNext()) {
                Map.Entry trafficListEntry = (Map.Entry) trafficListIterator.next();
                List<TrafficRecord> trafficList = (List<TrafficRecord>) trafficListEntry.getValue();
                for (TrafficRecord trafficRecord : trafficList) {
                    // No time span check here
                    if (trafficRecord.info.getConnectionType() == CarrierType.CARRIER_CELLULAR) {
                        // Traffic is counted for every uid, but a record with uid -1 does not by
                        // itself mark the monitor dirty. For example, a cellular record for uid -1
                        // with rx 10 adds 10 without a post.
                        if (counters.add2(
                                trafficRecord.info.getRxBytes(),
                                trafficRecord.info.getTxBytes(),
                                trafficRecord.info.getOtherBytes()) &&
                                trafficRecord.info.getUid() != -1)
                            addedTraffic = true;
                    }
                }
            }
            if (addedTraffic) {
                markDirty();
            }
            // Always true, so filterMonitors never removes this monitor.
            return true;
        }
    }

    // Monitor accumulating received bytes weighted by average savings within its time span
    public static class ThresholdMonitor extends Monitor {
        /**
         * Running weighted sum of received bytes, rounded down at each record.
         */
        private long accumulated;
        private TrafficFilter filter;
        AvgSavingsManager weights;

        public ThresholdMonitor(TimeSpan timeSource, TrafficFilter trafficFilter) {
            super(timeSource);
            this.filter = trafficFilter;
            weights = AvgSavingsManager.getInstance(BoostApplication.getContext());
        }

        /**
         * Seeds the sum from the snapshot's records map and then starts. After start, calls are
         * ignored.
         */
        public synchronized void applySnapshot(SnapshotMonitor snapshotMonitor) {
            if (!isStarted()) {
                accumulate(snapshotMonitor.records);
                startMonitoring();
            }
        }

        public synchronized long takeAccumulated() {
            long value = accumulated;
            clearFlags();
            return value;
        }

        @Override
        protected synchronized boolean evaluate(Map trafficCache) {
            if (!isStarted())
                return true;

            // Marks dirty only if the sum really moved, so records that weigh out to zero cause no
            // post.
            long previousAccumulated = accumulated;
            boolean sourceActive = accumulate(trafficCache);
            if (previousAccumulated != accumulated) {
                markDirty();
            }
            return !sourceActive;
        }

        private boolean accumulate(Map trafficCache) {
            boolean sourceActive = false;

            Iterator trafficListIterator = trafficCache.entrySet().iterator();
            while (trafficListIterator.hasNext()) {
                Map.Entry trafficListEntry = (Map.Entry) trafficListIterator.next();
                List<TrafficRecord> trafficList = (List<TrafficRecord>) trafficListEntry.getValue();
                for (TrafficRecord trafficRecord : trafficList) {
                    long recordTime = trafficRecord.getEndTime();
                    if (isCurrent(recordTime)) {
                        // Records with flag one set are skipped. Each contribution is the uid's
                        // average savings times rx bytes, cut down to a long. For example, 0.25 ×
                        // 1000 gives 250.
                        if (!trafficRecord.info.isFlagOne() && TrafficFilter.allows(filter, trafficRecord))
                            accumulated += (long) (weights.getAverageSavings(trafficRecord.info.getUid()) * (float) trafficRecord.info.getRxBytes());
                    } else if (!isBeforeStart(recordTime)) {
                        sourceActive = true;
                    }
                }
            }
            return sourceActive;
        }
    }

    public static class MonitorList {
        private final List monitors = new ArrayList();

        /**
         * Each monitor reports through evaluate whether to stay. Removing through the iterator
         * avoids a ConcurrentModificationException during the loop.
         */
        public void filterMonitors(Map trafficCache) {
            Iterator monitorsIterator = monitors.iterator();
            while (monitorsIterator.hasNext()) {
                Monitor monitor = (Monitor) monitorsIterator.next();
                if (!monitor.evaluate(trafficCache))
                    monitorsIterator.remove();
            }
        }

        /**
         * Forwards each raw policy record to every registered monitor in turn.
         */
        public void dispatchRecord(CarrierTypes.TrafficPolicy trafficRecord) {
            for (Monitor monitor: (List<Monitor>) monitors) {
                monitor.onRecord(trafficRecord);
            }
        }

        /**
         * Adds the monitor only when a handler is given and the span is absent, ongoing or
         * upcoming. A past span is never evaluated, but it still gets the handler. setHandler
         * asserts the handler is not null, so a null handler fails when assertions are enabled.
         */
        public void register(Monitor monitor, MonitorHandler handler) {
            assert !monitors.contains(monitor);
            if (handler != null && (monitor.tracker == null || monitor.tracker.isOngoing() || monitor.tracker.isUpcoming()))
                monitors.add(monitor);
            monitor.setHandler(handler);
        }

        /**
         * Detaching cancels posts still queued for the monitor. The result says whether it was in
         * the list.
         */
        public boolean unregister(Monitor monitor) {
            monitor.detachHandler();
            return monitors.remove(monitor);
        }
    }

    public static long sumTotals(Iterable values) {
        long total = 0;
        for (ByteCounts byteCounts : (Iterable<ByteCounts>) values) {
            // Adds rx plus other for each entry, so tx bytes never count here.
            total = byteCounts.getRxPlusOther() + total;
        }
        return total;
    }

    public static long sumExcesses(Iterable values) {
        long excess = 0;
        for (ByteCounts byteCounts : (Iterable<ByteCounts>) values) {
            // The surplus is worked out for each entry on its own. Entries with rx 100 and tx 150,
            // and rx 100 and tx 50, give 50 + 0 = 50, even though the combined tx does not exceed
            // the combined rx.
            excess = byteCounts.getTxSurplus() + excess;
        }
        return excess;
    }
}
