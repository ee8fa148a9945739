/*
 * Shows the Wi-Fi protection state of the protect meter as a boost button. The dial, icon, title
 * and two messages are redrawn from the meter's ProtectState, the network name with the time spent
 * in that state, and the data total of the protected apps. While the view is shown, the meter's
 * state and list listeners both call updateState. updateState posts refreshTimer to tick the
 * elapsed-time line once a second and arms boostTimer to replay the button animation in the
 * unprotected states. Pressing the button opens Wi-Fi connection when offline, the result screen
 * when already protected, and otherwise the base boost, which ends in doBoost.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.StringUtils;
import com.opera.max.web.SyncManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ProtectWifiBoostButtonArea extends BoostButtonArea {
    /**
     * Assigned in init after super.init(); isProtected returns false while it is still null.
     */
    private ProtectMeter meter;

    /**
     * Teal pair cached once in init and swapped in by setColors while offline.
     */
    private int primaryColor;
    private int darkColor;

    public ProtectWifiBoostButtonArea(Context context) {
        super(context);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ProtectWifiBoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // Teal colors used while Wi-Fi is offline
        primaryColor = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary);
        darkColor = ContextCompat.getColor(getContext(), R.color.v2_material_teal_primary_dark);

        super.init();

        boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));

        meter = Meters.getInstance().getWifiProtectMeter();
        setGaugeVisiblity(false);
    }

    @Override
    protected void startBoost() {
        ProtectMeter.ProtectState state = meter.getState();

        // Offline: the boost is cancelled, the Wi-Fi connect screen is opened and a sync is requested.
        // Already protected: there is no boost, and the view goes straight to the result screen.
        if (state.isOffline()) {
            stopBoost();
            Toast.makeText(getContext(), getResources().getString(R.string.v2_connect_to_wifi), Toast.LENGTH_LONG).show();
            getContext().startActivity(new Intent(getContext(), WifiConnectActivity.class));

            SyncManager.getInstance(getContext()).requestSync();
        } else if (state.isProtected()) {
            stopBoost();
            ResultActivity.start(getContext(), meter.getMeterId(), meter.getNetwork());
        } else {
            super.startBoost();
        }
    }

    @Override
    protected void onStartBoost() {
        CardFactory.prefetchCards(getContext(), meter.getMeterId(), meter.getNetwork());
        // The leading newline pushes the progress text down one line.
        setPrimaryMessage("\n" + getContext().getString(R.string.v2_protecting_your_connection_progress));
        setSecondaryMessage(null);
        handleVpnPreparation();
    }

    @Override
    protected boolean canAnimateDown() {
        return false;
    }

    private void handleVpnPreparation() {
        // Records BOOST_PROTECT_WIFI, adding the launch context dimension only when the view has
        // an R.id.launch_context tag.
        Map maps = null;
        if (getTag(R.id.launch_context) != null) {
            maps = new HashMap<>();
            maps.put(AnalyticsTracker.CustomDimension.LAUNCH_CONTEXT, getTag(R.id.launch_context).toString());
        }
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent.BOOST_PROTECT_WIFI, maps, AnalyticsTracker.cache);
    }

    @Override
    protected void setColors(int primary, int dark) {
        // The teal override applies only when not boosting and offline, so a running boost keeps
        // the colours passed in.
        if (!isBoosting() && meter.getState().isOffline()) {
            primary = primaryColor;
            dark = darkColor;
        }
        super.setColors(primary, dark);
    }

    @Override
    protected TimelineDataMode getConnectDataMode() {
        // No data mode is reported; offline handling goes through the meter's ProtectState in
        // startBoost instead.
        return null;
    }

    @Override
    protected void doBoost() {
        meter.boost();
        ResultActivity.start(getContext(), meter.getMeterId(), meter.getNetwork());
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
            // Clears the flag before scheduleRefresh so it can post again; the replay loop
            // continues only while not boosting.
            delayPending = false;
            if (!isBoosting()) {
                boostButton.playAnimation();
                scheduleRefresh(false);
            }
        }
    };

    private boolean delayPending;

    private final ProtectMeter.StateListener meterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter meter) {
            animateDialToZero();
        }
    };

    private final ProtectMeter.ListListener meterStateListener = new ProtectMeter.ListListener() {
        @Override
        public void onChanged(ProtectMeter meter) {
            animateDialToZero();
        }
    };

    private void animateDialToZero() {
        updateState(false);
    }

    private void updateState(boolean initializing) {
        // Skipped while hidden or mid-boost.
        if (!isVisible() || isBoosting()) return;

        CharSequence primaryMessage = null;
        CharSequence secondaryMessage = null;

        final Context context = getContext();

        ProtectMeter.ProtectState state = meter.getState();
        // Dial value by state: OFFLINE and PUBLIC_UNPROTECTED give 0, SECURE_UNPROTECTED gives 50,
        // and PROTECTED gives 100. Only OFFLINE switches to the Wi-Fi-off icon and the connect
        // title.
        switch (state) {
            case OFFLINE:
                dial.setProgress(0);
                boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_off_64x64));
                boostButton.setTitle(context.getString(R.string.v2_connect_wifi));
                break;
            case PUBLIC_UNPROTECTED:
                dial.setProgress(0);
                boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                boostButton.setTitle(context.getString(R.string.v2_protect_wifi));
                break;
            case SECURE_UNPROTECTED:
                dial.setProgress(50);
                boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                boostButton.setTitle(context.getString(R.string.v2_protect_wifi));
                break;
            case PROTECTED:
                dial.setProgress(100);
                boostButton.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.ic_protect_white_64x64));
                boostButton.setTitle(context.getString(R.string.v2_protected));
                break;
        }

        // Small screens drop the blank separator lines.
        final boolean smallScreen = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;

        // Not protected and not online shows the Wi-Fi off title plus the connect-and-protect
        // line, after two newlines on larger screens. The else branch shows protection on or off
        // with the network time line and the data total.
        if (!state.isProtected() && !state.isOnline()) {
            primaryMessage = context.getString(R.string.v2_wifi_off);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!smallScreen) {
                sb.append("\n").append("\n");
            }
            sb.append(getConnectAndProtectMessage());
            secondaryMessage = sb;
        } else {
            boolean protection = state.isProtected();
            primaryMessage = context.getString(protection ? R.string.v2_protection_on : R.string.v2_protection_off);

            SpannableStringBuilder sb = new SpannableStringBuilder();
            if (!smallScreen) {
                sb.append("\n");
            }

            final long stateDuration = meter.getStateDuration();
            final CharSequence timeMessage = buildTimeMessage(stateDuration);
            // The time line and the once-a-second refresh exist only when a network name is known;
            // without one, the text waits for the next listener call.
            if (timeMessage != null) {
                if (!smallScreen) {
                    sb.append("\n");
                }
                sb.append(timeMessage);
                boostAfterDelay(stateDuration);
            }

            long secureTotal = WebUsageMonitors.sumTotals(meter.getProtectedApps());
            // The stats line appears only when the protected apps' sum is above 0; the formatted
            // size replaces %1$s in the protected or unprotected stats string.
            if (secureTotal > 0) {
                String secureString = DataUsageUtils.formatSizeWithUnit(secureTotal);
                CharSequence secureStringSpan = DataUsageUtils.formatWithSpan(true, secureString);
                SpannableStringBuilder statsString = new SpannableStringBuilder(
                        context.getString(protection ? R.string.v2_protected_stats : R.string.v2_unprotected_stats));
                StringUtils.replacePlaceholder(statsString, "%1$s", secureStringSpan, null);

                sb.append("\n").append(statsString);
            }
            secondaryMessage = sb;
        }

        setPrimaryMessage(primaryMessage);
        setSecondaryMessage(secondaryMessage);
        scheduleRefresh(initializing);
    }

    private void boostAfterDelay(long elapsed) {
        // Delay to the next whole second of the state duration: 2300 ms gives 1000 - 300 = 700 ms.
        long refreshTime = 1000L - elapsed % 1000L;
        refreshTimer.postDelayed(refreshTime);
    }

    private void scheduleRefresh(boolean initializing) {
        long refreshDelay = 0;

        // PUBLIC_UNPROTECTED replays the animation after 1000 ms on the first pass and 2000 ms
        // later. SECURE_UNPROTECTED uses 1000 ms then 4000 ms. OFFLINE and PROTECTED get 0, which
        // cancels any pending replay.
        if (meter.getState().isPublicUnprotected()) {
            refreshDelay = 1000 * 1;

            if (!initializing) {
                refreshDelay += 1000;
            }
        } else if (meter.getState().isSecureUnprotected()) {
            refreshDelay = 1000 * 1;

            if (!initializing) {
                refreshDelay += 3000;
            }
        }

        applyRefreshDelay(refreshDelay);
    }

    private void applyRefreshDelay(long delay) {
        if (delay > 0) {
            startDelayTimer(delay);
        } else {
            animateDialToFull();
        }
    }

    private void startDelayTimer(long delay) {
        // Ignored while a replay is already posted, so the first scheduled time holds.
        if (!delayPending) {
            delayPending = true;
            boostTimer.postDelayed(delay);
        }
    }

    private void animateDialToFull() {
        // Cancels a pending boostTimer and clears its flag; runs for a delay of 0 and on HIDE.
        if (delayPending) {
            delayPending = false;
            boostTimer.cancel2();
        }
    }

    private CharSequence buildTimeMessage(long elapsed) {
        CharSequence message = null;

        final String networkId = meter.getNetworkId();
        // Returns null when there is no network id, or when the id is empty once quotes are
        // removed; for example, "Home" in quotes becomes Home.
        if (networkId != null) {
            final String networkName = networkId.replace("\"", "");
            if (!StringUtils.isEmpty(networkName)) {
                SpannableStringBuilder timeMessage = new SpannableStringBuilder(networkName);
                // Elapsed milliseconds become whole seconds before formatting, and the whole text
                // gets the big secondary style before the Wi-Fi icon is inserted.
                timeMessage.append(" (")
                        .append(DurationFormatter.formatElapsed(Locale.US, elapsed / 1000L))
                        .append(")");

                timeMessage.setSpan(getSecondaryBigStyle(), 0, timeMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The icon is a new drawable from the resource's constant state, sized to a square
                // of the secondary-big icon dimension.
                Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_small).getConstantState().newDrawable(getResources());
                int sz = getResources().getDimensionPixelSize(R.dimen.v2_icon_size_boost_message_secondary_big);
                drawable.setBounds(0, 0, sz, sz);

                StringUtils.insertDrawable(timeMessage, drawable);
                message = timeMessage;
            }
        }

        return message;
    }

    private CharSequence getConnectAndProtectMessage() {
        SpannableStringBuilder timeMessage = new SpannableStringBuilder(getContext().getString(R.string.v2_connect_and_protect));
        timeMessage.setSpan(getSecondaryBigStyle(), 0, timeMessage.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_wifi_off_small).getConstantState().newDrawable(getResources());
        int sz = getResources().getDimensionPixelSize(R.dimen.v2_icon_size_boost_message_secondary_big);
        drawable.setBounds(0, 0, sz, sz);
        StringUtils.insertDrawable(timeMessage, drawable);

        return timeMessage;
    }

    private TextAppearanceSpan getSecondaryBigStyle() {
        return new TextAppearanceSpan(getContext(), R.style.v2_text_boost_message_secondary_big);
    }

    @Override
    public void onVisibilityEvent(VisibilityAware.VisibilityState visibility) {
        super.onVisibilityEvent(visibility);
        // SHOW registers both meter listeners and draws with initializing set, which gives the
        // shorter first delay. HIDE cancels both timers and removes the same listeners.
        switch (visibility) {
            case SHOW:
                meter.addStateListener(meterListener);
                meter.addListener(meterStateListener);
                updateState(true);
                break;
            case HIDE:
                animateDialToFull();
                refreshTimer.cancel2();
                meter.removeListener(meterStateListener);
                meter.removeStateListener(meterListener);
                break;
        }
    }

    public boolean isProtected() {
        // False until init has assigned meter.
        return meter != null && meter.getState().isProtected();
    }
}
