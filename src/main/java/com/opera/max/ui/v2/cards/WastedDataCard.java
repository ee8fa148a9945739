/*
 * Card warning that data may be wasted while the turbo setting for mobile or Wi-Fi is off; setMode
 * picks which of the two. While the card is attached and its window has focus, it listens for
 * usage changes and settings changes. Each event refreshes the title with the amount used and the
 * message with the time since the setting last changed. While the setting stays off, a handler
 * task repeats the refresh on each whole second of that elapsed time. Losing focus or detaching
 * unregisters the listeners and cancels the task.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.TimeFormatter;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.HandlerTask;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.DataUsageTracker;
import com.opera.max.web.LaunchIntents;

public class WastedDataCard extends CardBase {

    /**
     * Set by setMode, where false means Wi-Fi; every listener and refresh reads the settings and
     * usage that match it.
     */
    private boolean mobileMode;
    /**
     * Tracks whether the listeners are registered, so registering and unregistering happen once
     * per change.
     */
    private boolean visible;

    private final DataUsageTracker.UsageListener dataListener = new DataUsageTracker.UsageListener() {
        @Override
        public void onUsageChanged(boolean mobile) {
            // Usage changes for the other network type are ignored.
            if (mobile == mobileMode)
                refresh();
        }
    };

    private final BoostSettings.NoOpListener appListener = new BoostSettings.NoOpListener() {
        @Override
        public void onStringChanged(String name) {
            BoostSettings store = VpnSettings.getSettingsStore();
            // && binds tighter than ||, so only the change-time key of the current mode triggers a
            // refresh.
            if (mobileMode && store.turboForMobileChangeTime.matches(name) || !mobileMode && store.turboForWifiChangeTime.matches(name))
                refresh();
        }
    };

    private final HandlerTask refreshTimer = new HandlerTask() {
        @Override
        protected void execute() { refresh(); }
    };


    public WastedDataCard(Context context) { super(context); }

    public WastedDataCard(Context context, AttributeSet attrs) { super(context, attrs); }

    public WastedDataCard(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public WastedDataCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.ic_waste_56x56);
        imageView.setBackgroundResource(R.drawable.v2_card_start_boost_red);

        titleView.setText(R.string.v2_data_may_be_wasted);
        messageView.setText(R.string.v2_message_data_wasted);

        primaryButton.setText(R.string.v2_turn_on_savings);
        secondaryButton.setVisibility(GONE);

        // The mode is read at click time, so it follows the latest setMode call.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = v.getContext();
                context.startActivity(mobileMode ? LaunchIntents.createMadIntent17(context) :
                                                   LaunchIntents.createMadIntent18(context));
            }
        }, false);
    }

    /**
     * Does not refresh on its own; the new mode shows at the next refresh.
     */
    public void setMode(TimelineDataMode mode) {
        mobileMode = mode == TimelineDataMode.Mobile;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setVisibility(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setVisibility(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setVisibility(hasWindowFocus);
    }

    /**
     * An overload taking a boolean, separate from View.setVisibility(int): it does not hide the
     * view, it only starts or stops listening. Becoming visible refreshes at once, and becoming
     * hidden cancels any pending timer tick.
     */
    private void setVisibility(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            if (visible) {
                DataUsageTracker.getInstance().addListener(dataListener);
                VpnSettings.getSettingsStore().addListener(appListener);
                refresh();
            } else {
                refreshTimer.cancel2();
                VpnSettings.getSettingsStore().removeListener(appListener);
                DataUsageTracker.getInstance().removeListener(dataListener);
            }
        }
    }

    private void refresh() {
        if (visible) {
            // Check wasted data
            BoostSettings store = VpnSettings.getSettingsStore();
            long stopTime;
            long wastedBytes;
            boolean on;
            if (mobileMode) {
                on = store.turboForMobile.get();
                stopTime = store.turboForMobileChangeTime.get();
                wastedBytes = DataUsageTracker.getInstance().getMobileUsage();
            } else {
                on = store.turboForWifi.get();
                stopTime = store.turboForWifiChangeTime.get();
                wastedBytes = DataUsageTracker.getInstance().getWifiUsage();
            }


            CharSequence title;
            // Amounts under 1024 bytes keep the generic title; from 1024 bytes on, the formatted
            // size replaces %1$s in the amount string.
            if (wastedBytes >= 1024) {
                CharSequence data = DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(wastedBytes));
                SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(R.string.v2_amount_of_data_wasted));
                title = builder;
                StringUtils.replacePlaceholder(builder, "%1$s", data, new StyleSpan(1), new ForegroundColorSpan(-3790808));
            } else {
                title = getContext().getString(R.string.v2_data_may_be_wasted);
            }

            // Text is set only when the content differs, so repeated ticks leave an unchanged
            // title alone.
            if (!StringUtils.contentEquals(title, titleView.getText()))
                titleView.setText(title);

            // Negative when the stored change time lies later than now.
            long timeSpan = TimeSpan.now() - stopTime;

            CharSequence message;
            // The time is shown only while the setting is off, a change time is stored
            // (non-negative) and that time lies in the past.
            if (!on && stopTime >= 0 && timeSpan > 0) {
                CharSequence timeString = TimeFormatter.formatTime(timeSpan);
                SpannableStringBuilder builder = new SpannableStringBuilder(getContext().getString(R.string.v2_message_data_wasted_with_time));
                message = builder;
                StringUtils.replacePlaceholder(builder, "%1$s", timeString, new StyleSpan(1));
            } else {
                message = getContext().getString(R.string.v2_message_data_wasted);
            }

            if (!StringUtils.contentEquals(message, messageView.getText()))
                messageView.setText(message);

            if (!on && stopTime >= 0) {
                // Refresh again at the next whole second of elapsed time
                long nextTick = (timeSpan >= 0) ? 1000 - timeSpan % 1000 : -timeSpan;
                // Example: 2350 ms elapsed waits 650 ms to reach 3000; exactly 2000 waits 1000; a
                // change time 400 ms in the future waits 400 ms, until the elapsed time reaches
                // zero.
                refreshTimer.postDelayed(nextTick);
            } else {
                // With the setting on or no change time stored, the message holds no time, so no
                // further ticks are needed.
                refreshTimer.cancel2();
            }
        }

    }
}
