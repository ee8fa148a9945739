/*
 * Reads mobile byte counters from TrafficStats and records, through StatsManager, the part a
 * cellular usage monitor has not already counted. A counter snapshot is kept in SharedPreferences
 * with a boot id and an elapsed-realtime stamp. After a restart within the same boot, traffic
 * since that snapshot is exposed as rxDelta and txDelta. In MANAGED mode samples come only from
 * requestSample. In AUTO mode, connectivity, roaming and VPN changes and monitor updates also
 * trigger a background SampleTask.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;

import com.opera.max.ui.v2.BoostSettings;

class MobileTrafficTracker implements ConnectivityMonitor.ConnectivityListener, VpnStateManager.VpnStateListener, RoamingMonitor.RoamingListener {
    private WebUsageMonitors.CellularMonitor timeline;
    private static MobileTrafficTracker instance;

    private static String prefsName = "com.opera.boost.trafficadjuster";
    private static String KEY_BOOT = "lastboot";
    private static String KEY_TIMESTAMP = "lastts";
    private static String KEY_TX = "tx";
    private static String KEY_RX = "rx";

    /**
     * Snapshots older than this are not used to compute the startup deltas.
     */
    private static long MAX_AGE_MS = 24L * 60L * 60L * 1000L;
    /**
     * Delay before a refresh triggered by a monitor update; further updates during the wait are
     * coalesced by refreshPending.
     */
    private static int RESET_DELAY_MS = 60 * 1000;
    private static int POST_DELAY_MS = 500;

    private StatsManager dataStore;

    private final ConnectivityMonitor connectivityMonitor;
    private final VpnStateManager vpnStateManager;
    private final SharedPreferences prefs;
    private final SharedPreferences.Editor editor;

    private final Handler handler = new Handler();

    private final Runnable refreshRunnable;

    private NetworkInfo lastNetworkInfo;
    private RoamingMonitor.RoamingState lastCounters;
    private boolean lastVpnState;

    private boolean refreshPending = false;

    private long lastRx;
    private long lastTx;
    /**
     * Part of the difference from lastRx/lastTx that SampleTask has already processed. New traffic
     * is whatever the current difference adds beyond it.
     */
    private long rxBaseline = 0;
    private long txBaseline = 0;
    private long rxDelta;
    private long txDelta;

    private final int bootId;

    public enum ManagementMode {
        AUTO,
        MANAGED,
    }

    private ManagementMode mode = ManagementMode.MANAGED;

    private final RoamingMonitor adjuster;

    private MobileTrafficTracker(Context context) {
        lastRx = TrafficStats.getMobileRxBytes();
        lastTx = TrafficStats.getMobileTxBytes();

        bootId = BootIdProvider.getBootId(context);

        prefs = context.getSharedPreferences(prefsName, 0);
        editor = prefs.edit();

        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                MobileTrafficTracker.this.refreshNow();
            }
        };

        connectivityMonitor = ConnectivityMonitor.getInstance(context);
        adjuster = RoamingMonitor.getInstance(context);
        vpnStateManager = VpnStateManager.getInstance(context);

        lastNetworkInfo = connectivityMonitor.getActiveNetworkInfo();
        lastCounters = adjuster.getRoamingState();
        lastVpnState = isVpnConnected();

        restoreState(context);
    }

    public static synchronized MobileTrafficTracker getInstance(Context context) {
        if (instance == null) {
            instance = new MobileTrafficTracker(context);
            instance.startTimeline(context);
        }
        return instance;
    }

    private void startTimeline(Context context) {
        dataStore = StatsManager.getInstance(context);

        timeline = dataStore.createCellularMonitor(new WebUsageMonitors.MonitorHandler() {
            @Override
            public void onUpdate(WebUsageMonitors.Monitor monitor) {
                if (!isManaged() && !refreshPending) {
                    refreshPending = true;
                    handler.postDelayed(refreshRunnable, RESET_DELAY_MS);
                }
            }
        });

        timeline.setActive(true);
        timeline.reset();
    }

    private void saveSnapshot(long rx, long tx) {
        saveSnapshotAt(rx, tx, SystemClock.elapsedRealtime());
    }

    private void saveSnapshotAt(long rx, long tx, long elapsedRealtime) {
        editor.putLong(KEY_TIMESTAMP, elapsedRealtime);
        editor.putLong(KEY_RX, rx);
        editor.putLong(KEY_TX, tx);
        // Also commits anything else staged on the shared editor, which is how restoreState's boot
        // id is written together with the snapshot.
        editor.commit();
    }

    /**
     * A different boot id stores the new id and the current counters. Within the same boot,
     * missing or larger stored counters are adopted, clamped to 0, as lastRx/lastTx. Otherwise, a
     * snapshot under 24 hours old whose wall-clock time is after the current plan cycle start
     * yields the growth since it. For example, stored rx 1000 and current rx 5000 give rxDelta
     * 4000. The snapshot is then rewritten at the current time.
     */
    private void restoreState(Context context) {
        int storedBootId = prefs.getInt(KEY_BOOT, -1);
        if (storedBootId != bootId) {
            editor.putInt(KEY_BOOT, bootId);
            saveSnapshot(lastRx, lastTx);
        }
        else {
            long storedRx = prefs.getLong(KEY_RX, -1);
            long storedTx = prefs.getLong(KEY_TX, -1);

            if (storedRx < 0 || storedTx < 0 || lastRx < storedRx || lastTx < storedTx) {
                lastRx = Math.max(0, storedRx);
                lastTx = Math.max(0, storedTx);
            }
            else {
                long lastElapsed = prefs.getLong(KEY_TIMESTAMP, 0);
                long elapsedRealtime = SystemClock.elapsedRealtime();
                long ageMs = elapsedRealtime - lastElapsed;
                // Converts the snapshot's elapsed-realtime stamp to wall-clock time by subtracting
                // its age from now, so it can be compared with the plan cycle start.
                long realtime = System.currentTimeMillis() - ageMs;

                long planCycleStartMs = DataPlanCycle.getInstance(context).getCurrentCycleStart();

                if (elapsedRealtime - lastElapsed < MAX_AGE_MS
                        && realtime > planCycleStartMs) {
                    rxDelta = lastRx - storedRx;
                    txDelta = lastTx - storedTx;
                }
                saveSnapshotAt(lastRx, lastTx, elapsedRealtime);
            }
        }
    }

    public long getRxDelta() {
        return rxDelta;
    }

    public long getTxDelta() {
        return txDelta;
    }

    /**
     * Switching to MANAGED first flushes any pending refresh with an immediate sample, then stops
     * listening. Switching to AUTO starts listening and re-reads network, roaming and VPN state as
     * the new reference.
     */
    public void setMode(MobileTrafficTracker.ManagementMode mangementMode) {
        if (mode != mangementMode) {
            mode = mangementMode;
            if (isManaged()) {
                cancelAndRefresh();

                connectivityMonitor.removeListener(this);
                adjuster.removeListener(this);
                vpnStateManager.removeListener(this);
            }
            else {
                connectivityMonitor.addListener(this);
                adjuster.addListener(this);
                vpnStateManager.addListener(this);

                lastNetworkInfo = connectivityMonitor.getActiveNetworkInfo();
                lastCounters = adjuster.getRoamingState();
                lastVpnState = isVpnConnected();
            }
        }
    }

    private boolean isVpnConnected() {
        return vpnStateManager.isConnected();
    }

    /**
     * Waits POST_DELAY_MS before starting the background sample, which is recorded against the
     * caller's state and force flag.
     */
    public void requestSample(final RoamingMonitor.RoamingState state, final boolean force) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new SampleTask().execute(new SampleRequest(state, force));
            }
        }, POST_DELAY_MS);
    }

    @Override
    public void onRoamingChanged() {
        assert !isManaged();

        cancelAndRefresh();
    }

    @Override
    public void onVpnStateChanged(boolean connected, boolean vpnEverBeenStarted) {
        assert !isManaged();

        if (lastVpnState != isVpnConnected()) {
            cancelAndRefresh();
        }
    }

    @Override
    public void onConnectivityChanged(NetworkInfo info) {
        assert !isManaged();

        NetworkInfo newNetworkInfo = connectivityMonitor.getActiveNetworkInfo();
        if (newNetworkInfo == null)
            return;

        // A null active network is ignored and the old reference kept. Only the first known
        // network or a change of network type triggers a sample.
        if (lastNetworkInfo == null || lastNetworkInfo.getType() != newNetworkInfo.getType()) {
            lastNetworkInfo = newNetworkInfo;
            cancelAndRefresh();
        }
    }

    private void cancelAndRefresh() {
        if (refreshPending) {
            handler.removeCallbacks(refreshRunnable);
        }
        refreshNow();
    }

    /**
     * Records the sample with the roaming state and VPN flag held before this call, then replaces
     * them with freshly read values, so each sample carries the conditions that held until now.
     */
    private void refreshNow() {
        refreshPending = false;
        RoamingMonitor.RoamingState newCounters = adjuster.getRoamingState();
        boolean newVpnState = isVpnConnected();

        new SampleTask().execute(new SampleRequest(lastCounters, lastVpnState));

        lastCounters = newCounters;
        lastVpnState = newVpnState;
    }

    private boolean isManaged() {
        return mode == ManagementMode.MANAGED;
    }

    private static class SampleRequest {
        final public RoamingMonitor.RoamingState state;
        final public boolean force;

        public SampleRequest(RoamingMonitor.RoamingState state, boolean force) {
            this.state = state;
            this.force = force;
        }
    }

    private class SampleTask extends AsyncTask<SampleRequest, Void, Void> {
        @Override
        protected Void doInBackground(SampleRequest... params) {
            SampleRequest sampleRequest = params[0];

            long rx = TrafficStats.getMobileRxBytes();
            long tx = TrafficStats.getMobileTxBytes();

            // On API 21 with both reference counters at zero, the first nonzero reading becomes
            // the reference. The monitor's counters are reset, a snapshot is saved, and nothing is
            // recorded for that run.
            if (BoostSettings.isApi21 && lastRx == 0 && lastTx == 0) {
                // No counters known yet: take the first non-zero values as the starting point
                if (rx > 0 || tx > 0) {
                    lastRx = rx;
                    lastTx = tx;
                    timeline.resetCounters();
                    saveSnapshot(rx, tx);
                }

                return null;
            }

            long rxDiff = rx - lastRx;
            long txDiff = tx - lastTx;

            // Example: lastRx 10000, rx 15000 and rxBaseline 3000 give rxDiff 5000 and rxRest
            // 2000, so there is new traffic. If the monitor reports 4500 rx bytes, the recorded
            // rxDelta is 500 and rxBaseline becomes 5000.
            long rxRest = rxDiff - rxBaseline;
            long txRest = txDiff - txBaseline;
            // Taken on every run that reaches this point, even when nothing new is recorded.
            WebUsageMonitors.ByteCounts counters = timeline.takeCounters();

            if (rxRest > 0 || txRest > 0) {
                long rxDelta = rxDiff - counters.getRxBytes();
                // Transmit is compared with the monitor's other-bytes count. Negative results are
                // clamped to zero, so a larger monitor count never records negative traffic.
                long txDelta = txDiff - counters.getOtherBytes();

                if (rxDelta < 0) {
                    rxDelta = 0;
                }
                if (txDelta < 0) {
                    txDelta = 0;
                }

                if (rxDelta > 0 || txDelta > 0) {
                    dataStore.recordMobileTraffic(sampleRequest.state, sampleRequest.force, rxDelta, txDelta);
                }

                rxBaseline = rxDiff;
                txBaseline = txDiff;

                saveSnapshot(rx, tx);
            }

            return null;
        }
    }
}
