/*
 * Shows a live debug readout for the mobile-data boost meter, the Wi-Fi boost meter and the Wi-Fi
 * protect meter, each in its own TextView. Each meter event triggers a full re-capture into that
 * meter's snapshot object, whose toString() becomes the text. Between events, a self-reposting
 * one-second timer only updates the elapsed-time field of those snapshots. Listeners are added in
 * onCreate and removed in onDestroy, and polling runs only between onResume and onPause. The
 * buttons pause a boost meter or unprotect the protect meter, then redraw at once.
 */
package com.opera.max.boost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MeterDebugActivity extends BoostBaseActivity {

    /**
     * Each meter has one snapshot holding its last captured values. The one-second refresh can
     * then rewrite the text with a new elapsed time without querying every other value again.
     */
    private final BoostMeterSnapshot mobileSnapshot = new BoostMeterSnapshot();
    private final BoostMeterSnapshot wifiSnapshot = new BoostMeterSnapshot();
    private final ProtectMeterSnapshot protectSnapshot = new ProtectMeterSnapshot();
    private TextView mobileMeterText;
    private TextView wifiMeterText;
    private TextView protectWifiMeterText;

    /**
     * Shared by all three meters, including the protect meter in registerProtectMeter;
     * updateDisplay picks the matching snapshot by meter id.
     */
    private final BoostMeter.MeterListener meterListener = new BoostMeter.MeterListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            updateDisplay(meter);
        }
    };

    /**
     * A boost change on either boost controller leads to the same full re-capture as a level
     * change.
     */
    private final BoostController.BoostListener boostMeterListener = new BoostController.BoostListener() {
        @Override
        public void onBoostChanged(BoostController meter) {
            updateDisplay(meter);
        }
    };

    /**
     * The protect meter also reports through a state listener and a list listener; both just
     * re-capture and redraw.
     */
    private final ProtectMeter.StateListener protectMeterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
            updateDisplay(meter);
        }
    };

    private final ProtectMeter.ListListener protectMeterStateListener = new ProtectMeter.ListListener() {
        @Override
        public void onChanged(ProtectMeter meter) {
            updateDisplay(meter);
        }
    };

    /**
     * Each run calls getActivityName, which refreshes elapsed times and posts this task again
     * after 1000 ms. Once started, it repeats every second until setPolling(false) cancels it.
     */
    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() {
            MeterDebugActivity.this.getActivityName();
        }
    };

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MeterDebugActivity.class));
        UiUtils.slideInEndToStart(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_meter_debug);
        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);

        mobileMeterText = (TextView) findViewById(R.id.mobile_meter_text);
        findViewById(R.id.mobile_meter_unboost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mobile "unboost" button pauses the mobile meter and redraws; see
                // boostAndRefresh.
                boostAndRefresh(Meters.getInstance().getMobileDataMeter());
            }
        });

        wifiMeterText = (TextView) findViewById(R.id.wifi_meter_text);
        findViewById(R.id.wifi_meter_unboost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boostAndRefresh(Meters.getInstance().getWifiDataMeter());
            }
        });

        protectWifiMeterText = (TextView) findViewById(R.id.protect_wifi_meter_text);
        findViewById(R.id.protect_wifi_meter_unprotect).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        protectAndRefresh(Meters.getInstance().getWifiProtectMeter());
                    }
                });

        // Registering also draws each meter once, so the text is filled before any listener event
        // arrives.
        registerBoostMeter(Meters.getInstance().getMobileDataMeter(), true);
        registerBoostMeter(Meters.getInstance().getWifiDataMeter(), true);
        registerProtectMeter(Meters.getInstance().getWifiProtectMeter(), true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listeners added in onCreate, so the meters from Meters.getInstance() stop
        // calling into this destroyed activity.
        registerProtectMeter(Meters.getInstance().getWifiProtectMeter(), false);
        registerBoostMeter(Meters.getInstance().getMobileDataMeter(), false);
        registerBoostMeter(Meters.getInstance().getWifiDataMeter(), false);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit uses no transition, pairing with the slide-in
        // used by start().
        UiUtils.noTransition(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        // The toolbar's home button closes the screen. Every other item, or a null item, goes to
        // the base class.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts with an immediate refresh here and is cancelled in onPause, so the timer
        // only runs while the activity is resumed.
        setPolling(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setPolling(false);
    }

    /**
     * Holds the protect meter's last captured values. capture() reads all of them, while
     * updateElapsed() re-reads only the state duration.
     */
    private static class ProtectMeterSnapshot {
        private boolean debugMode;
        private boolean boosted;
        private int level;
        private List usage = new ArrayList<>();
        private long timeSinceChange;
        private String networkState;

        public void capture(ProtectMeter meter) {
            debugMode = meter.isDebugMode();
            boosted = meter.isBoosting();
            level = meter.getLevel();
            networkState = meter.getState().name();
            timeSinceChange = meter.getStateDuration();
            // The protected-app list is kept as returned; toString() sums its totals for the
            // "State usage" line.
            usage = meter.getProtectedApps();
        }

        public void updateElapsed(ProtectMeter meter) {
            timeSinceChange = meter.getStateDuration();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mode: ").append(debugMode ? "DEBUG" : "NORMAL");
            builder.append("; was boosted: ").append(boosted ? "YES" : "NO").append("\n\n");

            builder.append("Current level: ").append(level).append(" / 100\n");
            builder.append("Network state: ").append(networkState).append("\n");
            builder.append("Time since state change: ").append(
                    formatDuration(timeSinceChange)).append("\n");
            builder.append("State usage: ").append(DataUsageUtils.formatSizeWithUnit(
                    WebUsageMonitors.sumTotals(usage)));

            return builder.toString();
        }

        /**
         * Splits milliseconds into hours, leftover minutes and leftover seconds, each subtraction
         * removing what the larger unit already counted. For example, 3,723,000 ms gives 1 h, 62 -
         * 60 = 2 min and 3723 - 3720 = 3 s, shown as "01:02:03". Hours are not wrapped, so 100 h
         * or more prints with three digits.
         */
        private static String formatDuration(long duration) {
            String hms = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(duration)));
            return hms;
        }
    }

    /**
     * Unlike the protect snapshot, this also keeps the previous level and both the current and
     * previous app lists.
     */
    private static class BoostMeterSnapshot {
        private boolean debugMode;
        private boolean boosted;
        private int level;
        private int previousLevel;
        private String networkState;
        private long timeSinceBoost;
        private List currentUsage = new ArrayList<>();
        private List previousUsage = new ArrayList<>();

        public void capture(BoostController meter) {
            debugMode = meter.isDebugMode();
            boosted = meter.isBoosting();
            level = meter.getLevel();
            previousLevel = meter.getPreviousLevel();
            // The urgency text is printed on its own line in toString(), with no label.
            networkState = meter.getUrgency().toString();
            timeSinceBoost = meter.getBoostedElapsed();
            currentUsage = meter.getCurrentApps(true);
            previousUsage = meter.getPreviousApps(true);
        }

        /**
         * Takes the base BoostMeter type because refreshDisplay passes meters uncast; only the
         * boosted elapsed time is re-read.
         */
        public void updateElapsed(BoostMeter meter) {
            timeSinceBoost = meter.getBoostedElapsed();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("mode: ").append(debugMode ? "DEBUG" : "NORMAL");
            builder.append("; was boosted: ").append(boosted ? "YES" : "NO").append("\n\n");

            builder.append("Current level: ").append(level).append(" / 100\n");
            builder.append("Previous level: ").append(previousLevel).append(" / 100\n");
            builder.append(networkState).append("\n");
            builder.append("Time since boost: ").append(formatDuration(timeSinceBoost)).append(
                    "\n");
            // Each usage line shows the app count, summed totals as "used" and summed excesses as
            // "saved".
            builder.append("Curr. usage: ").append(currentUsage.size()).append(" apps, ")
                    .append(DataUsageUtils.formatSizeWithUnit(
                            WebUsageMonitors.sumTotals(currentUsage))).append(" used, ")
                    .append(DataUsageUtils.formatSizeWithUnit(
                            WebUsageMonitors.sumExcesses(currentUsage)))
                    .append(" saved\n");
            builder.append("Prev. usage: ").append(previousUsage.size()).append(" apps, ")
                    .append(DataUsageUtils.formatSizeWithUnit(
                            WebUsageMonitors.sumTotals(previousUsage))).append(" used, ")
                    .append(DataUsageUtils.formatSizeWithUnit(
                            WebUsageMonitors.sumExcesses(previousUsage)))
                    .append(" saved");

            return builder.toString();
        }

        /**
         * Same hours/minutes/seconds split as ProtectMeterSnapshot.formatDuration.
         */
        private static String formatDuration(long duration) {
            String hms = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(duration),
                    TimeUnit.MILLISECONDS.toMinutes(duration) -
                            TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                    TimeUnit.MILLISECONDS.toSeconds(duration) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes(duration)));
            return hms;
        }

    }

    /**
     * Adds both listeners, then draws once. Removal undoes them in reverse order, and either event
     * type leads to the same full re-capture.
     */
    private void registerBoostMeter(BoostController meter, boolean listen) {
        if (listen) {
            meter.addListener(meterListener);
            meter.addListener(boostMeterListener);
            updateDisplay(meter);
        } else {
            meter.removeListener(boostMeterListener);
            meter.removeListener(meterListener);
        }
    }

    /**
     * Besides the state and list listeners, the protect meter also gets the shared meterListener;
     * all three end in updateDisplay.
     */
    private void registerProtectMeter(ProtectMeter meter, boolean listen) {
        if (listen) {
            meter.addListener(meterListener);
            meter.addStateListener(protectMeterListener);
            meter.addListener(protectMeterStateListener);
            updateDisplay(meter);
        } else {
            meter.removeListener(protectMeterStateListener);
            meter.removeStateListener(protectMeterListener);
            meter.removeListener(meterListener);
        }
    }

    /**
     * setPolling(true) runs a refresh immediately, and that refresh schedules the next one.
     * setPolling(false) cancels any pending run.
     */
    private void setPolling(boolean poll) {
        if (poll) {
            getActivityName();
        } else {
            refreshTimer.cancel2();
        }
    }

    /**
     * Body of the polling loop. It updates the elapsed time of all three cached snapshots and
     * re-posts the timer for one second later.
     */
    private void getActivityName() {
        refreshDisplay(Meters.getInstance().getMobileDataMeter());
        refreshDisplay(Meters.getInstance().getWifiDataMeter());
        refreshDisplay(Meters.getInstance().getWifiProtectMeter());

        refreshTimer.postDelayed(1000);
    }

    /**
     * Run by both "unboost" buttons. The meter is paused, the text redrawn at once and a refresh
     * posted for one second later; any listener events from pause() may redraw again.
     */
    private void boostAndRefresh(BoostController meter) {
        meter.pause();
        updateDisplay(meter);
        refreshTimer.postDelayed(1000);
    }

    /**
     * Same pattern as boostAndRefresh, but for the protect meter's unprotect action.
     */
    private void protectAndRefresh(ProtectMeter meter) {
        meter.unprotect();
        updateDisplay(meter);
        refreshTimer.postDelayed(1000);
    }

    /**
     * Picks the snapshot and TextView by meter id. The casts rely on the mobile and Wi-Fi ids
     * belonging to BoostController instances and the protect id to a ProtectMeter. An id not
     * listed leaves every view unchanged.
     */
    private void updateDisplay(BoostMeter meter) {
        switch (meter.getMeterId()) {
            case MobileDataMeter:
                mobileSnapshot.capture((BoostController) meter);
                mobileMeterText.setText(mobileSnapshot.toString());
                break;
            case WiFiDataMeter:
                wifiSnapshot.capture((BoostController) meter);
                wifiMeterText.setText(wifiSnapshot.toString());
                break;
            case WiFiProtectMeter:
                protectSnapshot.capture((ProtectMeter) meter);
                protectWifiMeterText.setText(protectSnapshot.toString());
                break;
        }
    }

    /**
     * Unlike updateDisplay, this re-reads only the elapsed time; every other line keeps the values
     * from the last full capture.
     */
    private void refreshDisplay(BoostMeter meter) {
        switch (meter.getMeterId()) {
            case MobileDataMeter:
                mobileSnapshot.updateElapsed(meter);
                mobileMeterText.setText(mobileSnapshot.toString());
                break;
            case WiFiDataMeter:
                wifiSnapshot.updateElapsed(meter);
                wifiMeterText.setText(wifiSnapshot.toString());
                break;
            case WiFiProtectMeter:
                protectSnapshot.updateElapsed((ProtectMeter) meter);
                protectWifiMeterText.setText(protectSnapshot.toString());
                break;
        }
    }
}
