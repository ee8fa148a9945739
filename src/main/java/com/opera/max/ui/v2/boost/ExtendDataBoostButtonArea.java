/*
 * Drives the boost button, dial and messages for either the mobile or the Wi-Fi data meter that
 * initMode picks, and initMode must run before anything reads meter. While the view is shown,
 * changes from the meter, the data saver state and connectivity all call updateState. updateState
 * recomputes the connected and disconnected flags and then redraws the dial, button and messages
 * and re-arms the timers from them. Two HandlerTasks keep the display moving: refreshTimer re-runs
 * updateState at each whole minute since the last boost, and boostTimer replays the button
 * animation after a level-dependent delay, guarded by delayPending. Pressing the button while this
 * mode's network is down sends the user to system settings instead of boosting.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.boost.BoostController;
import com.opera.max.boost.BoostMeter;
import com.opera.max.boost.MeterId;
import com.opera.max.boost.Meters;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;

import java.util.HashMap;
import java.util.Map;

public class ExtendDataBoostButtonArea extends BoostButtonArea {
    /**
     * Set by initMode to the mobile or Wi-Fi meter and null until then; every override here
     * dereferences it.
     */
    protected BoostController meter;

    public ExtendDataBoostButtonArea(Context context) {
        super(context);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendDataBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Picks the meter and limits both message views to two lines. It must be called before the
     * view is shown or started, because getConnectDataMode, the listeners and every refresh read
     * meter.
     */
    public void initMode(boolean mobile) {
        if (mobile) {
            meter = Meters.getInstance().getMobileDataMeter();
        } else {
            meter = Meters.getInstance().getWifiDataMeter();
        }

        primaryMessage.setMaxLines(2);
        secondaryMessage.setMaxLines(2);
    }

    @Override
    protected void onStartBoost() {
        // Prefetches the result cards for this meter and network, shows the boosting text with no
        // secondary line, then records the analytics event.
        CardFactory.prefetchCards(getContext(), meter.getMeterId(), meter.getNetwork());
        setPrimaryMessage(getContext().getString(R.string.v2_boosting));
        setSecondaryMessage(null);
        handleVpnPreparation();
    }

    /**
     * Only sends a UI analytics event: BOOST_MOBILE for the mobile meter and BOOST_WIFI for any
     * other. The launch context dimension is attached only when the view carries an
     * R.id.launch_context tag; otherwise maps stays null.
     */
    private void handleVpnPreparation() {
        AnalyticsTracker.AnalyticsEvent event = (meter.getMeterId() == MeterId.MobileDataMeter)
                ? AnalyticsTracker.AnalyticsEvent.BOOST_MOBILE
                : AnalyticsTracker.AnalyticsEvent.BOOST_WIFI;
        Map maps = null;
        if (getTag(R.id.launch_context) != null) {
            maps = new HashMap<>();
            maps.put(AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }
        AnalyticsTracker.trackUiEventWithMaps(getContext(), event, maps, AnalyticsTracker.cache);
    }

    @Override
    protected TimelineDataMode getConnectDataMode() {
        return meter.getNetwork();
    }

    @Override
    protected void doBoost() {
        // Boosts the meter first, then opens the result screen for its meter id and network.
        meter.boost();
        ResultActivity.start(getContext(), meter.getMeterId(), meter.getNetwork());
    }

    @Override
    protected void startBoost() {
        // disconnected holds the value from the last updateState. Wifi mode shows a toast and
        // opens Wi-Fi settings, Mobile mode opens the general settings screen, and any other mode
        // only stops the boost.
        if (disconnected) {
            stopBoost();
            if (getConnectDataMode() == TimelineDataMode.Wifi) {
                Toast.makeText(getContext(), getResources().getString(R.string.v2_connect_to_wifi), Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (getConnectDataMode() == TimelineDataMode.Mobile) {
                Toast.makeText(getContext(), getResources().getString(R.string.v2_connect_to_mobile_network), Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        } else {
            super.startBoost();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // When boostTimer is pending and the view goes from not visible to visible, the timer is
        // replaced by one with a fixed 1000 ms delay, so the animation plays shortly after the
        // view reappears.
        if (delayPending && visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
            stopDelayTimer();
            startDelayTimer(1000);
        }
        super.setVisibility(visibility);
    }

    private final BoostController.BoostListener meterListener = new BoostController.BoostListener() {
        @Override
        public void onBoostChanged(BoostController meter) {
            animateDialToZero();
        }
    };

    private final BoostMeter.MeterListener meterLevelListener = new BoostMeter.MeterListener() {
        @Override
        public void onMeterLevelChanged(BoostMeter meter) {
            animateDialToZero();
        }
    };

    @Override
    protected void setColors(int primary, int dark) {
        // While disconnected, the passed colours are replaced: blue for Mobile mode, and teal for
        // Wifi or any other mode.
        if (disconnected) {
            if (getConnectDataMode() == TimelineDataMode.Mobile) {
                primary = ContextCompat.getColor(getContext(), R.color.v2_material_blue_primary);
                dark = ContextCompat.getColor(getContext(), R.color.v2_material_blue_primary_dark);
            } else {
                primary = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary);
                dark = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary_dark);
            }
        }
        super.setColors(primary, dark);
    }

    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() {
            animateDialToZero();
        }
    };

    private final HandlerTask boostTimer = new HandlerTask() {
        @Override
        protected void execute() {
            // Clears the flag first so that scheduleRefresh below can post again. While a boost is
            // running nothing is replayed, and the cycle waits for the next updateState.
            delayPending = false;
            if (!isBoosting()) {
                boostButton.playAnimation();
                scheduleRefresh(false);
            }
        }
    };

    /**
     * True while boostTimer is posted; startDelayTimer and stopDelayTimer keep it in step with the
     * task.
     */
    private boolean delayPending;
    /**
     * Whether the data saver was enabled at the last updateState.
     */
    private boolean connected;
    /**
     * Whether the network for this meter's mode was down at the last updateState.
     */
    private boolean disconnected;

    private final DataSaverState.VpnListener dataListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            animateDialToZero();
        }
    };

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo ni) {
            animateDialToZero();
        }
    };

    private void animateDialToZero() {
        updateState(false);
    }

    private void updateState(boolean initializing) {
        // Does nothing while hidden or mid-boost, so listener callbacks and timers that fire then
        // leave the display as it is.
        if (!isVisible() || isBoosting()) return;

        // Both flags are refreshed before the three calls below, because all three read them.
        connected = DataSaverState.getInstance(getContext()).isEnabled();
        disconnected = !isConnectedForMode();

        animateDialToFull();
        updateDisplay();
        scheduleRefresh(initializing);
    }

    private void animateDialToFull() {
        // The elapsed-time line appears only when the meter reports a boost and neither flag is
        // set. Under one minute it reads just boosted; otherwise it shows the formatted elapsed
        // time, and a refresh is posted for the next minute.
        if (meter.isBoosting() && !connected && !disconnected) {
            final long time = meter.getBoostedElapsed();
            if (time < 60 * 1000L) {
                setSecondaryMessage(getResources().getString(R.string.v2_just_boosted));
            } else {
                final String durationString = DurationFormatter.formatDuration(getContext(), time, false, false, true);
                setSecondaryMessage(String.format(getResources().getString(R.string.v2_time_since_boost), durationString));
            }
            boostAfterDelay(time);
        } else {
            setSecondaryMessage(null);
        }
    }

    private boolean isConnectedForMode() {
        final ConnectivityMonitor cm = ConnectivityMonitor.getInstance(getContext());
        boolean connected;
        // Modes other than Mobile and Wifi count as not connected, which makes updateState treat
        // the view as disconnected.
        switch (getConnectDataMode()) {
            case Mobile:
                connected = cm.isMobileConnected();
                break;
            case Wifi:
                connected = cm.isWifiConnected();
                break;
            default:
                connected = false;
                break;
        }
        return connected;
    }

    private void boostAfterDelay(long elapsed) {
        // Delay to the next whole minute since the boost, so the minute count changes on time. For
        // example, elapsed 150000 ms gives 150000 % 60000 = 30000, then 60000 - 30000 = 30000 ms.
        long refreshTime = 60 * 1000L - elapsed % (60 * 1000L);
        refreshTimer.postDelayed(refreshTime);
    }

    private void updateDisplay() {
        // The dial reads 0 whenever the data saver is on or the network is down; otherwise it
        // shows the meter level.
        int progress = (connected || disconnected) ? 0 : meter.getLevel();
        dial.setProgress(progress);

        if (disconnected) {
            boostButton.setIcon(ContextCompat.getDrawable(getContext(), getConnectDataMode() == TimelineDataMode.Mobile ?
                    R.drawable.ic_boost_mobile_off_64 : R.drawable.ic_wifi_off_64x64));
            boostButton.setTitle(getContext().getString(R.string.v2_connect));
        } else {
            boostButton.setIcon(ContextCompat.getDrawable(getContext(), getConnectDataMode() == TimelineDataMode.Mobile ?
                    R.drawable.ic_boost_mobile_white_64 : R.drawable.ic_boost_wifi_white_64x64));
            boostButton.setTitle(getContext().getString(R.string.v2_boost_button_boost));
        }

        if (disconnected) {
            setPrimaryMessage(getContext().getString(R.string.v2_connect_to_boost));
        } else if (connected) {
            setPrimaryMessage(BoostMessages.getBoostAppsMessage(getContext()));
        } else {
            // An apps-count text is requested only below 100; at 100, or when that call yields
            // null, the optimal message is shown instead.
            CharSequence appsCount = progress != 100 ?
                    BoostMessages.getAppsCountText(getContext(), meter.getCurrentApps(true).size(), false)
                    : null;
            setPrimaryMessage((appsCount != null) ? appsCount : BoostMessages.getOptimalMessage(getContext()));
        }
    }

    private void scheduleRefresh(boolean initializing) {
        long refreshDelay = 0;

        final BoostMeter.MeterLevel level = BoostMeter.MeterLevel.fromPercent(meter.getLevel());

        if (!disconnected) {
            // With the data saver on or a HIGH level, the delay is 1000 ms on the first pass from
            // SHOW and 2000 ms on later passes. MEDIUM gives 1000 ms then 4000 ms, and any other
            // level, or being disconnected, gives 0, which cancels the replay. So a HIGH meter
            // replays the animation every 2 s while shown.
            if (connected || level == BoostMeter.MeterLevel.HIGH) {
                refreshDelay = 1000;

                if (!initializing) {
                    refreshDelay += 1000;
                }
            } else if (level == BoostMeter.MeterLevel.MEDIUM) {
                refreshDelay = 1000;

                if (!initializing) {
                    refreshDelay += 3000;
                }
            }
        }

        applyRefreshDelay(refreshDelay);
    }

    private void applyRefreshDelay(long delay) {
        if (delay > 0) {
            startDelayTimer(delay);
        } else {
            stopDelayTimer();
        }
    }

    private void startDelayTimer(long delay) {
        // Ignored while a task is already pending, so a second request neither doubles the task
        // nor moves its time.
        if (!delayPending) {
            delayPending = true;
            boostTimer.postDelayed(delay);
        }
    }

    private void stopDelayTimer() {
        if (delayPending) {
            delayPending = false;
            boostTimer.cancel2();
        }
    }

    @Override
    public void onVisibilityEvent(VisibilityAware.VisibilityState visibility) {
        super.onVisibilityEvent(visibility);

        DataSaverState dataSaverState = DataSaverState.getInstance(getContext());
        ConnectivityMonitor cm = ConnectivityMonitor.getInstance(getContext());

        // SHOW registers four listeners and draws with initializing set, which gives the shorter
        // first delay. HIDE cancels both timers and removes the same four listeners, so no
        // callbacks arrive while hidden. Other states only reach the parent.
        switch (visibility) {
            case SHOW:
                meter.addListener(meterLevelListener);
                meter.addListener(meterListener);
                dataSaverState.addListener(dataListener);
                cm.addListener(connectivityListener);
                updateState(true);
                break;
            case HIDE:
                stopDelayTimer();
                refreshTimer.cancel2();
                cm.removeListener(connectivityListener);
                dataSaverState.removeListener(dataListener);
                meter.removeListener(meterLevelListener);
                meter.removeListener(meterListener);
                break;
        }
    }
}
