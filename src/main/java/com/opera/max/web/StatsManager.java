package com.opera.max.web;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.opera.max.BoostApplication;
import com.opera.max.OperatorInfo;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.CarrierTypes.CarrierType;
import com.opera.max.web.CarrierTypes.Category;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.AppTrafficRecord;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.CellularMonitor;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.SnapshotMonitor;
import com.opera.max.web.WebUsageMonitors.ThresholdMonitor;
import com.opera.max.web.WebUsageMonitors.TotalMonitor;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;
import com.opera.max.web.WebUsageMonitors.TrafficRecord;
import com.opera.max.web.WebUsageMonitors.UidUsage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The per-uid traffic store. The VPN side (and the traffic generator debug screen) hands in
 * records of bytes per uid with their time; they are kept in memory until flushed to SQLite
 * (at most 10 s later, or on flush()). Monitors are created seeded with the stored records of
 * their span and filter, then registered to receive the records that come in afterwards.
 */
public class StatsManager {
    /** Told of each record added. */
    public interface Listener {
        void onUpdate(AppTrafficRecord record);
    }

    private static final long FLUSH_DELAY_MS = 10 * 1000;
    private static final String TABLE = "traffic";
    private static final String POLICY_TABLE = "policy";

    private static StatsManager instance;

    private final Context context;
    private final DbHelper dbHelper;
    private final AppsTransferStore transferStore;
    private final CarrierTypes.Monitor carrierTypeMonitor;
    private final WebUsageMonitors.MonitorList monitors = new WebUsageMonitors.MonitorList();
    private final List<Listener> listeners = new ArrayList<Listener>();
    private Map<Long, List<TrafficRecord>> pending = new TreeMap<Long, List<TrafficRecord>>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "boost.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (start INTEGER, end INTEGER, uid INTEGER, conn TEXT, category TEXT,"
                    + " foreground INTEGER, flags INTEGER, rx INTEGER, tx INTEGER, other INTEGER)");
            db.execSQL("CREATE INDEX traffic_end ON " + TABLE + " (end)");
            db.execSQL("CREATE TABLE " + POLICY_TABLE + " (time INTEGER, conn TEXT, category TEXT, primary_flag INTEGER, secondary_flag INTEGER,"
                    + " operator TEXT, operator_name TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public static synchronized StatsManager getInstance(Context context) {
        // One instance per running application: a new application gets a new one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new StatsManager(context.getApplicationContext());
            // Mobile bytes the VPN does not see (device counters) come in through it.
            MobileTrafficTracker.getInstance(instance.context).setMode(MobileTrafficTracker.ManagementMode.AUTO);
        }
        return instance;
    }

    public static StatsManager getInstance() {
        return getInstance(BoostApplication.getAppContext());
    }

    private StatsManager(Context context) {
        this.context = context;
        this.dbHelper = new DbHelper(context);
        this.transferStore = new AppsTransferStore(context);
        // VpnStateManagerUtils hands the VPN state on through getCarrierTypeMonitor().
        this.carrierTypeMonitor = new CarrierTypes.Monitor(context, false, false, new CarrierTypes.Monitor.PolicyListener() {
            @Override
            public void onPolicyChanged(CarrierTypes.TrafficPolicy policy) {
                addPolicy(policy);
            }
        });
        // The policy in force at start opens the history of this run.
        addPolicy(carrierTypeMonitor.getCurrentPolicy());
    }

    public CarrierTypes.Monitor getCarrierTypeMonitor() {
        return carrierTypeMonitor;
    }

    /** Time of the first recorded transfer, -1 while nothing was recorded. */
    public long getStartTime() {
        return transferStore.getFirstTransfer();
    }

    public synchronized void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // ---- recording ----

    /**
     * Adds records by time. policy, when given, is the traffic policy they were made under and
     * goes to the monitors' raw lists.
     */
    public void addRecords(CarrierTypes.TrafficPolicy policy, SortedMap<Long, List<AppTrafficRecord>> records) {
        Map<Long, List<TrafficRecord>> batch = new TreeMap<Long, List<TrafficRecord>>();
        List<Listener> toNotify;
        synchronized (this) {
            if (policy != null)
                addPolicy(policy);
            for (Map.Entry<Long, List<AppTrafficRecord>> entry : records.entrySet()) {
                for (AppTrafficRecord record : entry.getValue()) {
                    TrafficRecord trafficRecord = new TrafficRecord(entry.getKey(), record);
                    trafficRecord.insert(batch, entry.getKey());
                    trafficRecord.insert(pending, entry.getKey());
                }
            }
            monitors.filterMonitors(batch);
            toNotify = new ArrayList<Listener>(listeners);
        }
        for (List<AppTrafficRecord> list : records.values()) {
            for (AppTrafficRecord record : list) {
                for (Listener listener : toNotify)
                    listener.onUpdate(record);
            }
        }
        handler.removeCallbacks(flushTask);
        handler.postDelayed(flushTask, FLUSH_DELAY_MS);
    }

    /** Stores a policy (the timelines' state changes) and hands it to the monitors. */
    private synchronized void addPolicy(CarrierTypes.TrafficPolicy policy) {
        ContentValues values = new ContentValues();
        values.put("time", policy.timestamp);
        values.put("conn", policy.connectionType.name());
        values.put("category", policy.category.name());
        values.put("primary_flag", AppTrafficRecord.toInt(policy.primaryFlag()));
        values.put("secondary_flag", AppTrafficRecord.toInt(policy.secondaryFlag()));
        values.put("operator", policy.operator.getHash());
        values.put("operator_name", policy.operator.getName(null));
        dbHelper.getWritableDatabase().insert(POLICY_TABLE, null, values);
        monitors.dispatchRecord(policy);
    }

    /**
     * Records one uid's bytes now, under the current policy: flags 0x1 and 0x2 tell that savings
     * covered the carrier (as AppTrafficRecord.matches reads the policy); TrafficFilter's
     * ScreenState.ON picks such traffic and OFF the traffic without savings.
     */
    private void recordNow(int uid, CarrierType connectionType, Category category, boolean foreground, long rxBytes, long txBytes, long otherBytes) {
        CarrierTypes.TrafficPolicy policy = carrierTypeMonitor.getCurrentPolicy();
        boolean saving = connectionType.isPrimary() ? policy.primaryFlag() : policy.secondaryFlag();
        int flags = saving ? 0x3 : 0;
        AppTrafficRecord record = new AppTrafficRecord(uid, connectionType, category, foreground, flags,
                rxBytes, txBytes, otherBytes);
        SortedMap<Long, List<AppTrafficRecord>> map = new TreeMap<Long, List<AppTrafficRecord>>();
        List<AppTrafficRecord> list = new ArrayList<AppTrafficRecord>();
        list.add(record);
        map.put(TimeSpan.now(), list);
        addRecords(null, map);
    }

    /** Usage the VPN counted for a package: bytes in foreground and in background, no savings. */
    public void recordPackageUsage(String packageName, long foregroundBytes, long backgroundBytes) {
        recordExtendedPackageUsage(packageName, foregroundBytes, foregroundBytes + backgroundBytes, backgroundBytes);
    }

    /**
     * As recordPackageUsage, with totalBytes the size before savings: what it exceeds the used
     * bytes by is the saving, counted to the foreground.
     */
    public void recordExtendedPackageUsage(String packageName, long foregroundBytes, long totalBytes, long backgroundBytes) {
        ApplicationManager.AppInfo app = ApplicationManager.getInstance(context).findApp(packageName, 0);
        if (app == null)
            return;
        long saved = Math.max(0, totalBytes - foregroundBytes - backgroundBytes);
        CarrierTypes.TrafficPolicy policy = carrierTypeMonitor.getCurrentPolicy();
        if (foregroundBytes > 0 || saved > 0)
            recordNow(app.getUid(), policy.connectionType, policy.category, true, foregroundBytes, foregroundBytes + saved, 0);
        if (backgroundBytes > 0)
            recordNow(app.getUid(), policy.connectionType, policy.category, false, backgroundBytes, backgroundBytes, 0);
    }

    /**
     * Mobile bytes the device counted beyond what the VPN saw, kept under the unknown uid in the
     * roaming state they were counted in. A forced sample is written to the store at once.
     */
    public void recordMobileTraffic(RoamingMonitor.RoamingState state, boolean force, long rxBytes, long txBytes) {
        recordNow(ApplicationManager.UID_UNKNOWN, CarrierType.CARRIER_CELLULAR, Category.from(state), false, rxBytes, rxBytes, txBytes);
        if (force)
            flush();
    }

    /** Writes the records held in memory to the database. */
    public synchronized void flush() {
        handler.removeCallbacks(flushTask);
        if (pending.isEmpty())
            return;
        Map<Long, List<TrafficRecord>> toWrite = pending;
        pending = new TreeMap<Long, List<TrafficRecord>>();
        transferStore.recordTransfers(toWrite);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (List<TrafficRecord> list : toWrite.values()) {
                for (TrafficRecord record : list) {
                    ContentValues values = new ContentValues();
                    values.put("start", record.getStartTime());
                    values.put("end", record.getEndTime());
                    values.put("uid", record.info.getUid());
                    values.put("conn", record.info.getConnectionType().name());
                    values.put("category", record.info.getCategory().name());
                    values.put("foreground", AppTrafficRecord.toInt(record.info.isMetered()));
                    values.put("flags", AppTrafficRecord.toInt(record.info.isFlagOne()) | (AppTrafficRecord.toInt(record.info.isFlagTwo()) << 1));
                    values.put("rx", record.info.getRxBytes());
                    values.put("tx", record.info.getTxBytes());
                    values.put("other", record.info.getOtherBytes());
                    db.insert(TABLE, null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // ---- reading ----

    /** The stored and pending records whose end lies in the span and that pass the filter. */
    private synchronized Map<Long, List<TrafficRecord>> load(TimeSpan span, TrafficFilter filter) {
        Map<Long, List<TrafficRecord>> result = new HashMap<Long, List<TrafficRecord>>();
        long start = span != null ? span.getStart() : Long.MIN_VALUE;
        long end = span != null ? span.getEnd() : Long.MAX_VALUE;
        Cursor c = dbHelper.getReadableDatabase().query(TABLE,
                new String[] {"start", "end", "uid", "conn", "category", "foreground", "flags", "rx", "tx", "other"},
                "end >= ? AND end < ?", new String[] {String.valueOf(start), String.valueOf(end)}, null, null, "end");
        try {
            while (c.moveToNext()) {
                AppTrafficRecord info = new AppTrafficRecord(c.getInt(2), CarrierType.valueOf(c.getString(3)),
                        Category.valueOf(c.getString(4)), c.getInt(5) != 0, c.getInt(6), c.getLong(7), c.getLong(8), c.getLong(9));
                add(result, new TrafficRecord(c.getLong(0), c.getLong(1), info, false), span, filter);
            }
        } finally {
            c.close();
        }
        for (List<TrafficRecord> list : pending.values()) {
            for (TrafficRecord record : list)
                add(result, record, span, filter);
        }
        return result;
    }

    private static void add(Map<Long, List<TrafficRecord>> map, TrafficRecord record, TimeSpan span, TrafficFilter filter) {
        if ((span == null || span.contains(record.getEndTime())) && TrafficFilter.allows(filter, record))
            record.insert(map, record.getEndTime());
    }

    /**
     * The stored policies of the span by time. A policy read back carries the current operator
     * when it was made under it, the default for no co-branding, else an operator of the stored
     * hash and name (the archive of a former operator is not kept).
     */
    private synchronized List<CarrierTypes.TrafficPolicy> loadPolicies(TimeSpan span) {
        List<CarrierTypes.TrafficPolicy> result = new ArrayList<CarrierTypes.TrafficPolicy>();
        long start = span != null ? span.getStart() : Long.MIN_VALUE;
        long end = span != null ? span.getEnd() : Long.MAX_VALUE;
        OperatorInfo operator = CoBrandingManager.getOperatorInfo(context);
        Cursor c = dbHelper.getReadableDatabase().query(POLICY_TABLE,
                new String[] {"time", "conn", "category", "primary_flag", "secondary_flag", "operator", "operator_name"},
                "time >= ? AND time < ?", new String[] {String.valueOf(start), String.valueOf(end)}, null, null, "time");
        try {
            while (c.moveToNext()) {
                String hash = c.getString(5);
                Properties properties = new Properties();
                if (c.getString(6) != null)
                    properties.setProperty(OperatorInfo.KEY_NAME, c.getString(6));
                OperatorInfo recorded = hash == null ? CoBrandingManager.getDefault()
                        : hash.equals(operator.getHash()) ? operator : new OperatorInfo(hash, properties, null);
                result.add(new CarrierTypes.TrafficPolicy(c.getLong(0), CarrierType.valueOf(c.getString(1)),
                        Category.valueOf(c.getString(2)), recorded, c.getInt(3) != 0, c.getInt(4) != 0));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** A monitor without a handler is read once and gets no updates. */
    private synchronized void register(Monitor monitor, MonitorHandler handler) {
        if (handler != null)
            monitors.register(monitor, handler);
    }

    /** Stops the monitor's updates; Monitor.close() calls this. */
    public synchronized void unregister(Monitor monitor) {
        monitors.unregister(monitor);
    }

    /** Totals of the span's traffic that passes the filter. */
    public TotalMonitor createTotalMonitor(TimeSpan span, TrafficFilter filter, MonitorHandler handler) {
        TotalMonitor monitor = new TotalMonitor(span, filter);
        synchronized (this) {
            ByteCounts totals = ByteCounts.zero();
            for (List<TrafficRecord> list : load(span, filter).values()) {
                for (TrafficRecord record : list)
                    totals.addFrom(record.info);
            }
            monitor.setTotals(totals);
            register(monitor, handler);
        }
        return monitor;
    }

    /** Bytes per uid of the span's traffic that passes the filter. */
    public AppTrafficMonitor createAppTrafficMonitor(TimeSpan span, TrafficFilter filter, MonitorHandler handler) {
        AppTrafficMonitor monitor = new AppTrafficMonitor(span, filter);
        synchronized (this) {
            SparseArray<UidUsage> byUid = new SparseArray<UidUsage>();
            for (List<TrafficRecord> list : load(span, filter).values()) {
                for (TrafficRecord record : list) {
                    UidUsage usage = byUid.get(record.info.getUid());
                    if (usage == null)
                        byUid.put(record.info.getUid(), new UidUsage(record.info.getUid(), record.info.getRxBytes(), record.info.getTxBytes(), record.info.getOtherBytes()));
                    else
                        usage.addFrom(record.info);
                }
            }
            monitor.load(byUid, loadPolicies(span));
            register(monitor, handler);
        }
        return monitor;
    }

    /** The span's records by time, for the timelines. */
    public SnapshotMonitor createSnapshotMonitor(TimeSpan span, TrafficFilter filter, MonitorHandler handler) {
        SnapshotMonitor monitor = new SnapshotMonitor(span, filter);
        synchronized (this) {
            monitor.load(load(span, filter), loadPolicies(span));
            register(monitor, handler);
        }
        return monitor;
    }

    /** Received bytes of the span weighted by each app's average savings. */
    public ThresholdMonitor createThresholdMonitor(TimeSpan span, TrafficFilter filter, MonitorHandler handler) {
        ThresholdMonitor monitor = new ThresholdMonitor(span, filter);
        synchronized (this) {
            SnapshotMonitor snapshot = new SnapshotMonitor(span, filter);
            snapshot.load(load(span, filter), new ArrayList());
            monitor.applySnapshot(snapshot);
            register(monitor, handler);
        }
        return monitor;
    }

    /** Cellular bytes recorded from now on. */
    public CellularMonitor createCellularMonitor(MonitorHandler handler) {
        CellularMonitor monitor = new CellularMonitor();
        register(monitor, handler);
        return monitor;
    }
}
