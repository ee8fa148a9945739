/*
 * Shows the outcome of a savings timer boost, using one of three states: an amount saved, an
 * amount used, or "all apps optimal". The card starts in the optimal state from init. The
 * placement provider then stores the meter and data mode, and onCreate starts an app-traffic
 * monitor over the savings timer meter's refill window, filtered by the data mode's carriers. The
 * first update after the monitor has started is summed into saved and used totals, which pick the
 * state, and the monitor is then closed, so the card updates at most once. onDestroy closes a
 * monitor that never reported.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.AppsUsageActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.ui.v2.cards.CardFactory.DefaultCardProvider;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;
import com.opera.max.web.WebUsageMonitors.AppTrafficMonitor;
import com.opera.max.web.WebUsageMonitors.Monitor;
import com.opera.max.web.WebUsageMonitors.MonitorHandler;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.util.List;

public class ResultCard extends CardBase implements CardLifecycle {
    /**
     * Scores 2 for the savings timer meter and 0 for every other meter. bindView must run before
     * onCreate, because startRequest reads the boostMode stored here.
     */
    public static CardProvider placement = new DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId boostMode, TimelineDataMode dataMode) {
            if (boostMode == MeterId.SavingsTimerMeter)
                return 2f;

            return 0f;
        }

        @Override
        public void bindView(View view, MeterId boostMode, TimelineDataMode dataMode) {
            ((ResultCard) view).init(boostMode, dataMode);
        }
    };

    /**
     * Non-null only while a monitor is open. updateFromRequest and cancelRequest set it back to
     * null, which stops any later update from reaching the card.
     */
    private AppTrafficMonitor request;
    private MeterId boostMode;
    private boolean mobile;

    /**
     * Fires on every monitor update, but updateFromRequest acts only once the monitor has started,
     * and then closes it.
     */
    private final MonitorHandler requestListener = new MonitorHandler() {
        @Override
        public void onUpdate(Monitor monitor) {
            updateFromRequest();
        }
    };

    @Keep
    public ResultCard(Context context) {
        super(context);
    }

    public ResultCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResultCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ResultCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        // hide secondary button
        secondaryButton.setVisibility(View.GONE);
        // The optimal state is the default, so the card shows something sensible if no request is
        // made or the traffic is too small to report.
        showOptimal();

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.BOOST_RESULT_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsEvent.CARD_BOOST_RESULT_DISPLAYED);
    }

    /**
     * Any data mode other than Mobile is stored as not mobile, and getDataMode later maps that to
     * Wifi.
     */
    public void init(MeterId boostMode, TimelineDataMode dataMode) {
        this.boostMode = boostMode;
        mobile = (dataMode == TimelineDataMode.Mobile);
    }

    @Override
    public void onCreate(Object state) {
        // Assumes init(boostMode, dataMode) has already run. If boostMode is still null,
        // startRequest only cancels and the card stays in the optimal state.
        startRequest();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Closes the monitor if it never delivered a started snapshot, so its listener does not
        // outlive the card.
        cancelRequest();
    }

    private TimelineDataMode getDataMode() {
        return (mobile) ? TimelineDataMode.Mobile : TimelineDataMode.Wifi;
    }

    /**
     * Closes any earlier monitor first, so calling this twice never leaves two open. It calls
     * updateFromRequest straight away in case the monitor has already started; otherwise the
     * listener calls it later.
     */
    private void startRequest() {
        cancelRequest();
        if (boostMode == MeterId.SavingsTimerMeter) {
            TrafficFilter filter = TrafficFilter.ofConnectionTypes(getDataMode().getCarriers());
            request = StatsManager.getInstance(getContext())
                    .createAppTrafficMonitor(Meters.getInstance().getSavingsTimerMeter().getRefillWindow(), filter, requestListener);

            request.setActive(true);
            updateFromRequest();
        }
    }

    private void updateFromRequest() {
        // A monitor that has not started is ignored and left open. Once started, one snapshot over
        // the tracker's time span drives the display and the monitor is closed, making this a
        // one-shot read.
        if (request != null && request.isStarted()) {
            updateFromUsage(request.tracker, request.snapshot(false));
            cancelRequest();
        }
    }

    private void cancelRequest() {
        if (request != null) {
            request.close();
            request = null;
        }
    }

    /**
     * Savings take priority over usage. With the threshold 5120: saved 5120 shows savings, since
     * the test is >=; saved 100 with used 5120 shows optimal, since the usage test is strict >;
     * and saved 100 with used 5121 shows usage.
     */
    private void updateFromUsage(TimeSpan timeSpan, List usages) {
        long totalSaved = WebUsageMonitors.sumExcesses(usages);
        long totalUsed = WebUsageMonitors.sumTotals(usages);
        int appCount = usages.size();

        if (totalSaved >= 5120L) {
            showSavings(totalSaved, timeSpan);
        } else if (totalUsed > 5120L) {
            showUsage(totalUsed, appCount, timeSpan);
        } else {
            showOptimal();
        }
    }

    /**
     * Fills in the green leaf state. The formatted saved amount replaces %1$s in the title and in
     * the message.
     */
    private void showSavings(long totalSaved, final TimeSpan timeSpan) {
        int imageResId = R.drawable.ic_leaf_white_48x48;
        int titleResId = R.string.v2_amount_saved;

        imageView.setImageResource(imageResId);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        SpannableStringBuilder title = new SpannableStringBuilder(getContext().getString(titleResId));
        StringUtils.replaceSpan(title, "%1$s",
                DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalSaved)),
                null);
        titleView.setText(title);

        // The time-based message is used only for a non-null span whose duration is at least 60000
        // and below 864000000. Outside that range, or with no span, the plain message without %2$s
        // is used.
        if (timeSpan != null && timeSpan.getDuration() >= 60000L
                && timeSpan.getDuration() < 864000000L) {
            int messageResId = (mobile) ?
                    R.string.v2_result_card_message_saved_mobile_with_time
                    : R.string.v2_result_card_message_saved_wifi_with_time;
            SpannableStringBuilder message = new SpannableStringBuilder(getContext().getString(messageResId));
            StringUtils.replaceSpan(message, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalSaved)),
                    null);
            StringUtils.replaceSpan(message, "%2$s",
                    DurationFormatter.format(getContext(), timeSpan.getDuration(), false, false, true),
                    null);
            messageView.setText(message);
        } else {
            int messageResId = (mobile) ?
                    R.string.v2_result_card_message_saved_mobile
                    : R.string.v2_result_card_message_saved_wifi;
            SpannableStringBuilder message = new SpannableStringBuilder(getContext().getString(messageResId));
            StringUtils.replaceSpan(message, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalSaved)),
                    null);
            messageView.setText(message);
        }
        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.v2_see_details);

        // The click opens top savings for the same data mode and time span that produced the
        // totals, so the details match what the card shows.
        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsEvent.CARD_BOOST_RESULT_SEE_DETAILS_CLICKED);
                AppsUsageActivity.launchTopSavings(view.getContext(), getDataMode(),
                        timeSpan, R.string.v2_app_savings);
            }
        });
    }

    /**
     * Mirrors showSavings for the used total: the icon and colour follow the data mode, with the
     * same duration rule for the message. Details open the app usage view instead.
     */
    private void showUsage(long totalUsed, int appCount, final TimeSpan timeSpan) {
        if (mobile) {
            imageView.setImageResource(R.drawable.ic_mobile_white_48);
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else {
            imageView.setImageResource(R.drawable.ic_wireless_white_48);
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }

        SpannableStringBuilder title = new SpannableStringBuilder(getContext().getString(R.string.v2_amount_used));
        StringUtils.replaceSpan(title, "%1$s",
                DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalUsed)),
                null);
        titleView.setText(title);

        if (timeSpan != null && timeSpan.getDuration() >= 60000L
                && timeSpan.getDuration() < 864000000L) {
            int messageResId = (mobile) ?
                    R.string.v2_result_card_message_used_mobile_with_time
                    : R.string.v2_result_card_message_used_wifi_with_time;
            SpannableStringBuilder message = new SpannableStringBuilder(getContext().getString(messageResId));
            StringUtils.replaceSpan(message, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalUsed)),
                    null);
            StringUtils.replaceSpan(message, "%2$s",
                    DurationFormatter.format(getContext(), timeSpan.getDuration(), false, false, true),
                    null);
            messageView.setText(message);
        } else {
            int messageResId = (mobile) ?
                    R.string.v2_result_card_message_used_mobile
                    : R.string.v2_result_card_message_used_wifi;
            SpannableStringBuilder message = new SpannableStringBuilder(getContext().getString(messageResId));
            StringUtils.replaceSpan(message, "%1$s",
                    DataUsageUtils.formatWithSpan(true, DataUsageUtils.formatSizeWithUnit(totalUsed)),
                    null);
            messageView.setText(message);
        }

        primaryButton.setVisibility(View.VISIBLE);
        primaryButton.setText(R.string.v2_see_details);

        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsEvent.CARD_BOOST_RESULT_SEE_DETAILS_CLICKED);
                AppsUsageActivity.launchAppUsage(view.getContext(), getDataMode(),
                        timeSpan, R.string.v2_app_usage);
            }
        });
    }

    /**
     * Hidden with INVISIBLE rather than GONE, so the button still takes up its space and the card
     * keeps the same height in every state.
     */
    private void showOptimal() {
        imageView.setImageResource(R.drawable.ic_check_box_41x41);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_all_apps_optimal);
        messageView.setText(R.string.v2_result_card_message_optimal);
        primaryButton.setVisibility(View.INVISIBLE);
    }
}
