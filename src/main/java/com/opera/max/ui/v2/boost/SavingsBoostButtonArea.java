/*
 * A frame view with a boost button, a dial gauge and two messages that reflect the savings timer
 * for mobile or Wi-Fi, as chosen by initMode. While the view is shown, listeners on the timer, VPN
 * state, connectivity and settings call refresh, which rereads the state flags and redraws the
 * views unless the view is hidden or a refill is running. A click plays the click animation, then
 * startRefill either sends the user to settings or the update screen, waits for a VPN preparation,
 * or runs the dial down and back up. After that, doRefill resets the timer, turns savings on and
 * opens ResultActivity. Gauge progress drives the colors reported to the ColorListener, and a hide
 * timer replays the idle animation after a delay that depends on the timer level.
 */
package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.RefillTimer;
import com.opera.max.boost.SavingsTimer;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.ForceUpdateActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.BitFlags;
import com.opera.max.util.ColorMapper;
import com.opera.max.util.ColorSchemes;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

import java.util.HashMap;
import java.util.Map;

public class SavingsBoostButtonArea extends FrameLayout implements VisibilityAware {

    protected ElasticImageButton boostButton;
    protected BoostDialView gauge;
    protected TextView mainMessage;
    protected TextView extraMessage;

    private boolean mobileMode;
    private boolean visible;
    /**
     * Set from the first click or refill call until stopRefill runs. While it is true, updateState
     * does nothing, further clicks and refill calls are ignored, and each delayed step of the
     * animation checks it before going on.
     */
    private boolean refilling;
    /**
     * Tracks whether hideTimer is posted, so startHideTimer never posts it twice and stopHideTimer
     * only cancels a task that is pending.
     */
    private boolean autoHideScheduled;
    /**
     * Set when a VPN preparation was started instead of the animation. It is consumed on the next
     * SHOW event.
     */
    private boolean startPending;
    private boolean vpnActive;
    private boolean disconnected;
    private boolean savingsDisabled;

    /**
     * When true, the savings-off state shows the add-time icon and title instead of the
     * start-saving ones.
     */
    protected boolean addTimeAvailable;

    /**
     * Resource ids last applied to the views. The setters compare against them to skip reloading
     * the same drawable or string; zero means nothing is set.
     */
    private int buttonIconRes;
    private int buttonTitleRes;
    private int mainMessageRes;
    private int extraMessageRes;

    private ColorListener colorListener;

    /**
     * Unless a refill is running, plays the idle animation and calls updateVisibilityTimer again.
     * In states with a nonzero delay the idle animation therefore repeats at that interval, using
     * the flags cached by the last updateState.
     */
    private final HandlerTask hideTimer = new HandlerTask() {
        @Override
        protected void execute() {
            autoHideScheduled = false;
            if (!refilling) {
                boostButton.playIdleAnimation();
                updateVisibilityTimer(false);
            }
        }
    };

    /**
     * Posted with the delay that comes with the formatted remaining time, so the countdown text is
     * redrawn when it next changes.
     */
    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() {
            refresh();
        }
    };

    private final DataSaverState.VpnListener vpnStateListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            refresh();
        }
    };

    private final ConnectivityMonitor.ConnectivityListener connectivityListener = new ConnectivityMonitor.ConnectivityListener() {
        @Override
        public void onConnectivityChanged(NetworkInfo gprs) {
            refresh();
        }
    };

    /**
     * Reacts only to the savings switch for this view's mode; changes to any other setting are
     * ignored.
     */
    private final BoostSettings.NoOpListener savingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean newValue) {
            if ((mobileMode && setting == BoostSettings.BooleanSetting.MOBILE_SAVINGS)
                    || (!mobileMode && setting == BoostSettings.BooleanSetting.WIFI_SAVINGS)) {
                refresh();
            }
        }
    };

    private final RefillTimer.RefillTimerListener boostListener = new RefillTimer.RefillTimerListener() {
        @Override
        public void onTimerChanged(RefillTimer timer) {
            refresh();
        }
    };

    /**
     * Map gauge progress to colors. stopRefill resets them to the defaults, and onStartRefill
     * swaps in schemes for the current level, so a refill animation keeps the colors of the level
     * it started at.
     */
    private ColorMapper startColors = ColorSchemes.getScheme(false);
    private ColorMapper endColors = ColorSchemes.getScheme(true);

    /**
     * Last colors reported. setColors compares against them so the listener only hears real
     * changes.
     */
    private int color = 0;
    private int darkColor = 0;

    public SavingsBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SavingsBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SavingsBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SavingsBoostButtonArea(Context context) {
        super(context);
        init();
    }

    /**
     * Called from every constructor. It splits a boost into two steps: the click only sets
     * refilling and plays the click animation, and the refill itself starts from the
     * animation-finished callback.
     */
    protected void init() {
        addView(inflate(getContext(), R.layout.v2_boost_button, null));

        boostButton = (ElasticImageButton) findViewById(R.id.v2_boost_button);
        gauge = (BoostDialView) findViewById(R.id.v2_boost_gauge);
        mainMessage = (TextView) findViewById(R.id.v2_boost_message_primary);
        extraMessage = (TextView) findViewById(R.id.v2_boost_message_secondary);

        gauge.setProgressChangeListener(new BoostDialView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                setColors(startColors.map(progress), endColors.map(progress));
            }
        });

        boostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!refilling) {
                    refilling = true;
                    boostButton.playClickAnimation();
                }
            }
        });

        boostButton.setButtonAnimatorListener(new ElasticImageButton.ButtonAnimatorListener() {
            @Override
            public void onAnimationFinished() {
                if (refilling) {
                    startRefill();
                }
            }
        });
    }

    /**
     * Without this call, mobileMode stays false and the view uses the Wi-Fi network, setting and
     * message variants.
     */
    public void initMode(boolean mobileMode) {
        this.mobileMode = mobileMode;

        mainMessage.setMaxLines(1);
        extraMessage.setMaxLines(2);
    }

    public void refill() {
        refill(0);
    }

    /**
     * Starts a refill from code, skipping the click animation. It is ignored if a refill is
     * already running, and a delay of zero or less starts it at once.
     */
    public void refill(long delayMillis) {
        if (!refilling) {
            refilling = true;
            scheduleRefill(delayMillis);
        }
    }

    public void setColorListener(ColorListener listener) {
        this.colorListener = listener;
    }

    public int getColor() {
        return color;
    }

    public int getDarkColor() {
        return darkColor;
    }

    /**
     * Returns true only when it hands off to a VPN connection. That requires nonzero
     * DataSaverState flags, flag value 4 absent, and a host activity implementing
     * VpnPreparationActivity; in every other case it returns false and the caller animates at
     * once. The user-disconnected setting is cleared and the VPN state refreshed before any of
     * these checks.
     */
    private boolean startVpnPreparation() {
        Context context = getContext();

        VpnSettings.setDisconnectedByUser(context, false);
        VpnStateManager.refresh();

        DataSaverState dataSaverState = DataSaverState.getInstance(context);
        int reason = dataSaverState.getFlags();
        if (reason == 0) {
            return false;
        }

        if (BitFlags.hasFlag(reason, 4)) {
            return false;
        }

        Activity activity = UiUtils.getActivity(context);
        if (activity == null
                || !(activity instanceof VpnStateManagerUtils.VpnPreparationActivity)) {
            return false;
        }

        VpnStateManagerUtils.VpnPreparationActivity preparationActivity = (VpnStateManagerUtils.VpnPreparationActivity) activity;

        dataSaverState.connect(preparationActivity, preparationActivity,
                mobileMode ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);

        return true;
    }

    /**
     * The delayed runnable rechecks refilling, so a stopRefill before the delay ends (for example
     * on HIDE) cancels the start without removing the callback.
     */
    private void scheduleRefill(long delayMillis) {
        if (delayMillis <= 0) {
            startRefill();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (refilling) {
                        startRefill();
                    }
                }
            }, delayMillis);
        }
    }

    /**
     * Four outcomes: when disconnected, cancel and open the network settings. When boost is
     * switched off (a forced update), cancel and show the update screen. When a VPN preparation
     * starts, wait for it. Otherwise run the animation.
     */
    protected void startRefill() {
        if (disconnected) {
            stopRefill();
            if (mobileMode) {
                Toast.makeText(getContext(), getResources().getString(R.string.v2_connect_to_mobile_network), Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(Settings.ACTION_SETTINGS));
            } else {
                Toast.makeText(getContext(), getResources().getString(R.string.v2_connect_to_wifi), Toast.LENGTH_LONG).show();
                getContext().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        } else if (!VpnSettings.isBoostEnabled()) {
            stopRefill();
            ForceUpdateActivity.startIfRequired(getContext());
        } else if (startVpnPreparation()) {
            startPending = true;
        } else {
            onStartRefill();
        }
    }

    /**
     * Does not undo the gauge or button animations; the next SHOW event resets those. Clearing the
     * launch_context tag keeps it from being logged with a later boost.
     */
    protected void stopRefill() {
        startColors = ColorSchemes.getScheme(false);
        endColors = ColorSchemes.getScheme(true);
        refilling = false;

        setTag(R.id.launch_context, null);
    }

    /**
     * Picks the progress message with the same savings-off test used in updateViews, logs the
     * boost and fixes the colors for the current level. It then shrinks the button to zero over
     * 200 ms and starts the dial.
     */
    protected void onStartRefill() {
        CardFactory.prefetchCards(getContext(), Meters.getInstance().getSavingsTimerMeter().getType(), mobileMode ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);

        if (vpnActive || savingsDisabled || Meters.getInstance().getSavingsTimerMeter().getLevel() == RefillTimer.TimerLevel.OFF) {
            setMainMessage(R.string.v2_turning_on_savings_progress);
        } else {
            setMainMessage(R.string.v2_adding_time_progress);
        }
        setExtraMessage(0);

        logBoostEvent();

        int level = gauge.getProgress();
        startColors = ColorSchemes.getSchemeForLevel(level, false);
        endColors = ColorSchemes.getSchemeForLevel(level, true);

        gauge.fadeInNeedleWithDuraton(200);
        ViewPropertyAnimator buttonAnimator = boostButton.animate();
        buttonAnimator.scaleX(0).scaleY(0).setDuration(200).start();

        if (canAnimateDown()) {
            animateDialDown();
        } else {
            animateDialUp();
        }
    }

    /**
     * The dial runs down first only when it shows some progress; at 0 it goes straight up.
     */
    protected boolean canAnimateDown() {
        return gauge.getProgress() > 0;
    }

    private void animateDialDown() {
        // The duration is 10 ms per progress point, so a dial at 60 takes 600 ms to reach 0 before
        // animateDialUp runs.
        long duration = gauge.getProgress() * 1000 / 100;
        gauge.animTo(0, 0, duration, new BoostDialView.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                animateDialUp();
            }
        });
    }

    /**
     * Returns without animating if the refill was stopped in the meantime. The climb to 100 takes
     * 2 s, then there is a 200 ms pause, and doRefill runs only if refilling is still set.
     */
    private void animateDialUp() {
        if (refilling) {
            gauge.animTo(100, 0, 2000, new BoostDialView.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (refilling) {
                                doRefill();
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Adds the launch-context dimension only when the launch_context tag was set on this view;
     * otherwise the dimensions map is null.
     */
    private void logBoostEvent() {
        Map<AnalyticsTracker.CustomDimension, String> dimensions = null;
        if (getTag(R.id.launch_context) != null) {
            dimensions = new HashMap<>();
            dimensions.put(AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent.BOOST_SAVINGS, dimensions, AnalyticsTracker.cache);
    }

    /**
     * Resets without penalty only at HIGH level when the meter allows a refill; every other case
     * uses the plain reset. refilling stays true afterwards, so the refresh set off by the
     * settings change below is skipped until HIDE calls stopRefill.
     */
    protected void doRefill() {
        SavingsTimer meter = Meters.getInstance().getSavingsTimerMeter();
        if (meter.getLevel() == RefillTimer.TimerLevel.HIGH && meter.canRefill()) {
            meter.resetTimerNoPenalty();
        } else {
            meter.resetTimer();
        }

        VpnSettings.getSettingsStore().setBooleanSetting(
                mobileMode ? BoostSettings.BooleanSetting.MOBILE_SAVINGS : BoostSettings.BooleanSetting.WIFI_SAVINGS,
                true);

        ResultActivity.start(getContext(), Meters.getInstance().getSavingsTimerMeter().getType(), mobileMode ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);
    }

    @Override
    public void setVisibility(int visibility) {
        //restart hide timer if delayed
        if (autoHideScheduled && visibility == View.VISIBLE && getVisibility() != View.VISIBLE) {
            // Becoming visible again restarts a pending hide with a fresh 1 s delay rather than
            // whatever was left of the old one.
            stopHideTimer();
            startHideTimer(1000);
        }

        super.setVisibility(visibility);
    }

    /**
     * While disconnected, the gauge colors are replaced by fixed blue colors for mobile or teal
     * colors for Wi-Fi.
     */
    protected void setColors(int color, int dark) {
        if (disconnected) {
            if (mobileMode) {
                color = ContextCompat.getColor(getContext(), R.color.v2_material_blue_primary);
                dark = ContextCompat.getColor(getContext(), R.color.v2_material_blue_primary_dark);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary);
                dark = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary_dark);
            }
        }

        if (this.color != color || this.darkColor != dark) {
            this.color = color;
            this.darkColor = dark;

            if (colorListener != null) {
                colorListener.onColorsChanged(color, dark);
            }
        }
    }

    private void refresh() {
        updateState(false);
    }

    /**
     * immediate is true only when called from the SHOW event, and it shortens the hide delays.
     */
    private void updateState(boolean immediate) {
        if (!visible || refilling) {
            return;
        }

        // Set while savings' VPN is not active: the views show savings off for it.
        vpnActive = !DataSaverState.getInstance(getContext()).isVpnActive();
        disconnected = !UiUtils.isModeNetworkConnected(getContext(), mobileMode ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);
        savingsDisabled = !VpnSettings.getSettingsStore().getBooleanSetting(
                mobileMode ? BoostSettings.BooleanSetting.MOBILE_SAVINGS : BoostSettings.BooleanSetting.WIFI_SAVINGS);

        updateViews();
        updateVisibilityTimer(immediate);
    }

    /**
     * Chooses one of four states in priority order: disconnected; savings off (VPN flag, switch
     * off or timer OFF); refillable (LOW, MEDIUM, or HIGH with canRefill); and running.
     */
    private void updateViews() {
        SavingsTimer meter = Meters.getInstance().getSavingsTimerMeter();
        RefillTimer.TimerLevel timerLevel = meter.getLevel();
        long timeLeft = meter.getRemainingTime();

        int progress = 0;
        if (!vpnActive && !disconnected && !savingsDisabled && timerLevel != RefillTimer.TimerLevel.OFF) {
            // Remaining time as a percentage of the maximum, truncated; for example, 30 of 120
            // minutes gives 25. Multiplying before dividing keeps the integer math from rounding
            // down to 0.
            progress = (int) (timeLeft * 100 / meter.getMaxTime());
        }

        gauge.setProgress(progress);

        int iconRes;
        int titleRes;
        int primaryRes = 0;
        int secondaryRes = 0;
        CharSequence primaryText = null;

        if (disconnected) {
            iconRes = mobileMode
                    ? R.drawable.ic_boost_mobile_off_64
                    : R.drawable.ic_wifi_off_64x64;
            titleRes = R.string.v2_connect;
            primaryRes = R.string.v2_connect_for_savings;
            secondaryRes = R.string.v2_network_disconnected;
        } else if (vpnActive || savingsDisabled || timerLevel == RefillTimer.TimerLevel.OFF) {
            iconRes = addTimeAvailable
                    ? R.drawable.ic_add_64x64
                    : (mobileMode
                    ? R.drawable.ic_boost_mobile_white_64
                    : R.drawable.ic_boost_wifi_white_64x64);
            titleRes = addTimeAvailable
                    ? R.string.v2_add_time
                    : R.string.v2_start_saving;
            primaryRes = R.string.v2_savings_off_upper_case;
            secondaryRes = R.string.v2_touch_to_turn_on_savings;
        } else if (
                timerLevel == RefillTimer.TimerLevel.LOW
                        || timerLevel == RefillTimer.TimerLevel.MEDIUM
                        || (timerLevel == RefillTimer.TimerLevel.HIGH && Meters.getInstance().getSavingsTimerMeter().canRefill())) {
            iconRes = R.drawable.ic_add_64x64;
            titleRes = R.string.v2_add_time;

            // A countdown text also schedules refreshTimer for the moment the text next changes; a
            // null result falls back to the savings-on string.
            TimeFormatter.FormattedTime reduced = meter.getTimeLeftFormatted(true);
            if (reduced != null) {
                primaryText = reduced.text;
                refreshTimer.postDelayed(reduced.delay);
            } else {
                primaryRes = R.string.v2_savings_on_upper_case;
            }

            secondaryRes = R.string.v2_touch_to_add_time;
        } else {
            // HIGH level without a refill available: no add-time offer, only the remaining time.
            iconRes = mobileMode
                    ? R.drawable.ic_boost_mobile_white_64
                    : R.drawable.ic_boost_wifi_white_64x64;
            titleRes = R.string.v2_savings_on_upper_case;

            TimeFormatter.FormattedTime reduced = meter.getTimeLeftFormatted(true);
            if (reduced != null) {
                primaryText = reduced.text;
                refreshTimer.postDelayed(reduced.delay);
            } else {
                primaryRes = R.string.v2_savings_on_upper_case;
            }

            secondaryRes = R.string.v2_remaining_time_lower_case;
        }

        setButtonIcon(iconRes);
        setButtonTitle(titleRes);
        if (primaryText != null) {
            setMainMessage(primaryText);
        } else {
            setMainMessage(primaryRes);
        }
        setExtraMessage(secondaryRes);
    }

    private void setButtonIcon(int resId) {
        if (buttonIconRes != resId) {
            buttonIconRes = resId;
            boostButton.setIcon(resId == 0 ? null : ContextCompat.getDrawable(getContext(), resId));
        }
    }

    private void setButtonTitle(int resId) {
        if (buttonTitleRes != resId) {
            buttonTitleRes = resId;
            boostButton.setTitle(resId == 0 ? null : getContext().getString(resId));
        }
    }

    /**
     * Clears the cached id so a later setMainMessage(int) always reapplies its string over this
     * text.
     */
    private void setMainMessage(CharSequence text) {
        mainMessageRes = 0;
        mainMessage.setText(text);
    }

    /**
     * An id of zero is always applied and clears the text; any other id is applied only when it
     * changes.
     */
    private void setMainMessage(int resId) {
        if (mainMessageRes != resId || resId == 0) {
            mainMessageRes = resId;
            mainMessage.setText(resId == 0 ? null : getContext().getString(resId));
        }
    }

    private void setExtraMessage(int resId) {
        if (extraMessageRes != resId || resId == 0) {
            extraMessageRes = resId;
            extraMessage.setText(resId == 0 ? null : getContext().getString(resId));
        }
    }

    /**
     * Disconnected, and any level not listed below, cancels the auto-hide. Savings off or LOW
     * waits 2 s and MEDIUM waits 4 s, both shortened to 1 s when immediate is true.
     */
    private void updateVisibilityTimer(boolean immediate) {
        SavingsTimer meter = Meters.getInstance().getSavingsTimerMeter();
        RefillTimer.TimerLevel timerLevel = meter.getLevel();
        long delay;

        if (disconnected) {
            delay = 0;
        } else if (vpnActive || savingsDisabled || timerLevel == RefillTimer.TimerLevel.OFF || timerLevel == RefillTimer.TimerLevel.LOW) {
            delay = immediate ? 1000 : 1000 * 2;
        } else if (timerLevel == RefillTimer.TimerLevel.MEDIUM) {
            delay = immediate ? 1000 : 1000 * 4;
        } else {
            delay = 0;
        }

        setVisibilityDelay(delay);
    }

    private void setVisibilityDelay(long delay) {
        if (delay > 0) {
            startHideTimer(delay);
        } else {
            stopHideTimer();
        }
    }

    /**
     * Ignored if a hide is already scheduled, so a pending delay is never replaced here.
     */
    private void startHideTimer(long delay) {
        if (!autoHideScheduled) {
            autoHideScheduled = true;

            hideTimer.postDelayed(delay);
        }
    }

    private void stopHideTimer() {
        if (autoHideScheduled) {
            autoHideScheduled = false;

            hideTimer.cancel2();
        }
    }

    /**
     * SHOW resets the button after its shrink animation, registers the four listeners and
     * refreshes using the immediate delays. HIDE stops any refill and both timers and removes the
     * same listeners, so the listeners are attached only while the view is shown.
     */
    @Override
    public void onVisibilityEvent(VisibilityState state) {
        DataSaverState dataSaverState = DataSaverState.getInstance(getContext());
        ConnectivityMonitor connectivityMonitor = ConnectivityMonitor.getInstance(getContext());

        switch (state) {
            case SHOW:
                visible = true;
                gauge.setShowNeedle(false);
                boostButton.clearAnimation();
                boostButton.animate().cancel();
                boostButton.setScaleX(1);
                boostButton.setScaleY(1);

                // Retries a refill left waiting on a VPN preparation after 1 s, but only while
                // DataSaverState reports the VPN as not active. Because refill sets refilling
                // first, the updateState call below then does nothing.
                if (startPending) {
                    startPending = false;
                    if (!DataSaverState.getInstance(getContext()).isVpnActive()) {
                        refill(1000);
                    }
                }

                Meters.getInstance().getSavingsTimerMeter().addListener(boostListener);
                dataSaverState.addListener(vpnStateListener);
                connectivityMonitor.addListener(connectivityListener);
                VpnSettings.getSettingsStore().addListener(savingsListener);

                updateState(true);
                break;

            case HIDE:
                visible = false;

                stopRefill();
                stopHideTimer();
                refreshTimer.cancel2();

                VpnSettings.getSettingsStore().removeListener(savingsListener);
                connectivityMonitor.removeListener(connectivityListener);
                dataSaverState.removeListener(vpnStateListener);
                Meters.getInstance().getSavingsTimerMeter().removeListener(boostListener);
                break;

            default:
                break;
        }
    }

}
