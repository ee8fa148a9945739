/*
 * Process-wide singleton that switches the lock-screen feature on or off from settings, device
 * type and boost mode. While active, it listens for screen, power and battery broadcasts. Power
 * connect, or screen off while charging, starts LockscreenActivity. Battery changes feed a
 * BatteryChargeTracker, whose estimate getEstimatedMillis returns. It also pauses the savings
 * timer while the device charges with data saver off, and resumes the timer otherwise or when the
 * feature is inactive. Nothing is registered until enable() is called.
 */
package com.opera.max.ui.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.opera.max.BoostApplication;
import com.opera.max.R;
import com.opera.max.boost.BoostMode;
import com.opera.max.boost.Meters;
import com.opera.max.boost.RefillTimer;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.web.DataSaverState;

public class LockscreenManager {

    private static LockscreenManager instance;
    private boolean enabled;
    private Context context;
    private BoostSettings cardManager;
    private DataSaverState webTracker;
    private RefillTimer boostController;
    /**
     * Power state kept from power broadcasts and isPluggedIn; separate from the tracker's own
     * charging flag.
     */
    private boolean charging;
    private BroadcastReceiver receiver;
    /**
     * Created with the singleton, so saved charge history is read once, at that point.
     */
    private BatteryChargeTracker chargeTracker = new BatteryChargeTracker();

    public synchronized static LockscreenManager getInstance() {
        if (instance == null) {
            instance = new LockscreenManager();
        }
        return instance;
    }

    private LockscreenManager() {
        context = BoostApplication.getAppContext();
        cardManager = BoostSettings.getInstance(context);
        // Re-evaluates activation whenever the lock-screen setting or the boost mode key changes;
        // before enable() this only takes the inactive branch.
        cardManager.addListener(new BoostSettings.NoOpListener() {
            @Override
            public void onStringChanged(String key) {
                if (cardManager.lockscreenEnabled.matches(key) || cardManager.boostMode.matches(key))
                    update();
            }
        });
        webTracker = DataSaverState.getInstance(context);
        charging = isPluggedIn();
        boostController = Meters.getInstance().getSavingsTimerMeter();
    }

    public void enable() {
        if (!enabled) {
            enabled = true;
            update();
        }
    }

    private void update() {
        // Active only when enabled, the setting is on, the device is not a tablet and the boost
        // mode is TIME_LIMITED. Plug state is read again because power broadcasts may have been
        // missed while inactive.
        if (enabled && cardManager.lockscreenEnabled.get()
                && !context.getResources().getBoolean(R.bool.v2_isTablet)
                && BoostMode.current() == BoostMode.TIME_LIMITED) {
            registerReceivers();
            webTracker.addListener(refreshListener);
            charging = isPluggedIn();
            updateChargingState();
        } else {
            webTracker.removeListener(refreshListener);
            unregisterReceivers();
            // The timer is resumed whenever the feature is inactive, so a pause set while charging
            // is not left in place.
            boostController.resumeTimer();
        }
    }

    private void registerReceivers() {
        // The null check keeps repeated update calls from registering a second receiver.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            // Battery-changed is a sticky broadcast, so the current status is delivered right
            // after registration and the tracker sees the state at once.
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            receiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        onBatteryChanged(intent);
                    } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                        onScreenOn();
                    } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        onScreenOff();
                    } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        onPowerConnected();
                    } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                        onPowerDisconnected();
                    }
                }
            };
            context.registerReceiver(receiver, filter);
        }
    }

    private void onBatteryChanged(Intent batteryChanged) {
        chargeTracker.onBatteryChanged(batteryChanged);
    }

    private void onScreenOn() {
    }

    private void onScreenOff() {
        if (charging) {
            LockscreenActivity.start(context);
        }
    }

    private void onPowerConnected() {
        charging = true;
        updateChargingState();
        LockscreenActivity.start(context);
    }

    private void updateChargingState() {
        // Pause only while charging with data saver off; each branch acts only when the timer's
        // state differs, e.g. charging with data saver on and timer paused → resume.
        boolean chargeBoostOn = charging && !webTracker.isEnabled();
        boolean paused = boostController.isPaused();
        if (chargeBoostOn && !paused) {
            boostController.pauseTimer();
        } else if (!chargeBoostOn && paused) {
            boostController.resumeTimer();
        }
    }

    private void onPowerDisconnected() {
        charging = false;
        updateChargingState();
    }

    private boolean isPluggedIn() {
        boolean pluggedIn = false;
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver just returns the last sticky battery intent, without
        // registering anything.
        Intent intent = context.registerReceiver(null, ifilter);
        if (intent != null) {
            int pluggedState = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Either any plug type or a charging status counts as plugged in.
            if (pluggedState != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING)
                pluggedIn = true;
        }
        return pluggedIn;
    }

    private final DataSaverState.VpnListener refreshListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            // Toggling data saver changes whether charging should pause the timer.
            updateChargingState();
        }
    };

    private void unregisterReceivers() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // in millis
    public long getEstimatedMillis() {
        // Returns -1 when the tracker has no estimate.
        return chargeTracker.estimateFullChargeMillis();
    }

}
