/*
 * Shows an all-time view of usage from the earliest recorded start up to now. It combines a
 * summary card driven by a SummaryCardPresenter, share and rate buttons, a card counting apps that
 * have traffic, and a top-savers card. onCreate reads the mode and fixes startTime, and
 * onCreateView builds the presenter, views and app traffic monitor. onResume and onPause attach or
 * detach the summary card and switch the monitor on or off, and onDestroyView undoes every
 * registration. Changes to the data saver state or to either direct-mode setting re-pick the
 * summary card's display variant.
 */
package com.opera.max.ui.v2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.cards.SummaryCard;
import com.opera.max.ui.v2.cards.SummaryCardPresenter;
import com.opera.max.ui.v2.cards.TopSaversCard;
import com.opera.max.ui.v2.dialogs.RateUsDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.StatsManager;
import com.opera.max.web.TimeManager;
import com.opera.max.web.TimelineSubscriptionManager;
import com.opera.max.web.WebUsageMonitors;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AllTimeFragment extends Fragment {

    /**
     * Defaults to Mobile until onCreate reads the mode from the arguments.
     */
    TimelineDataMode mode;
    private SummaryCard summaryCard;
    private View topUsageCard;
    private TextView topUsageMessage;
    private TextView topUsageCounter;
    private WebUsageMonitors.AppTrafficMonitor usageLoader;
    private TopSaversCard topSaversCard;
    /**
     * Cards that receive lifecycle callbacks from this fragment; only the top-savers card is
     * added, and onDestroyView clears the list so a rebuilt view starts empty.
     */
    private List<CardLifecycle> cards;
    private AppIconCache iconCache;

    private SummaryCardPresenter cardHost;

    /**
     * Rounded-down start in milliseconds, set in onCreate; onCreateView relies on it for the
     * presenter span and the traffic monitor.
     */
    private long startTime;

    /**
     * Capacity handed to the AppIconCache built in onCreateView.
     */
    private static int iconCacheSize = 15;
    private StatsManager webManager;

    public AllTimeFragment() {
        mode = TimelineDataMode.Mobile;
        startTime = 0L;
        refreshListener = new DataSaverState.VpnListener() {
            @Override
            public void onStateChanged() {
                updateDisplayProps();
            }
        };
        vpnListener = new BoostSettings.NoOpListener() {
            @Override
            public void onBooleanChanged(BoostSettings.BooleanSetting setting, boolean value) {
                // Only the two direct-mode settings are handled, because updateDisplayProps reads
                // nothing else from BoostSettings.
                if (setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE || setting == BoostSettings.BooleanSetting.VPN_DIRECT_MODE_ON_WIFI) {
                    updateDisplayProps();
                }
            }
        };
        cards = new ArrayList<>();
        timeListener = new TimeManager.TimeManagerListener() {

            public void onTimeChanged() {
                // Start stays fixed and only the end moves: with startTime S and now rounding up
                // to N, the span is S with length N - S. Passing timeListener again keeps this
                // callback attached to the new span.
                cardHost.setTimeSpan(new TimeSpan(startTime, TimeSpan.roundUp(TimeSpan.now()) - startTime), timeListener);
            }

        };
    }

    public static AllTimeFragment newInstance(TimelineDataMode mode1) {
        AllTimeFragment allTimeFragment;
        allTimeFragment = new AllTimeFragment();
        // The mode travels in the arguments so a recreated fragment gets it back in onCreate.
        allTimeFragment.setArguments(mode1.toBundle());
        return allTimeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or unreadable arguments fall back to Mobile.
        mode = TimelineDataMode.readFromBundle(getArguments(), TimelineDataMode.Mobile);
        webManager = StatsManager.getInstance(getActivity());
        // Must run before onCreateView, which uses startTime straight away.
        startTime = computeStartTime();
    }

    // Earliest of the first install time and the stats start time, rounded down
    final long computeStartTime() {
        long installTime = BoostSettings.getInstance(getActivity()).getFirstInstallTime();
        long l = StatsManager.getInstance(getActivity()).getStartTime();
        // A non-positive stats start counts as none, so the install time alone is used; for
        // example, install 1000 and stats 500 gives 500, while stats 0 gives 1000.
        long start = l <= 0L ? installTime : Math.min(installTime, l);
        return TimeSpan.roundDown(start);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cardHost = new SummaryCardPresenter();
        cardHost.setDataMode(mode);
        // The presenter is not limited to a single time slot.
        cardHost.setTimeSlot(ApplicationManager.UID_NONE);
        cardHost.setTimeSpan(new TimeSpan(startTime, TimeSpan.roundUp(TimeSpan.now()) - startTime), timeListener);
        iconCache = new AppIconCache(getActivity(), iconCacheSize);
        View root = inflater.inflate(R.layout.v2_all_time_fragment, container, false);
        initSummaryCard(root);
        initShareButtons(root);
        initTopUsageCard(root);
        initTopSaversCard(root);
        // Runs after initTopSaversCard so the card is in the list when onCreate is forwarded.
        for (CardLifecycle card : cards)
            card.onCreate(this);

        // Must follow initTopUsageCard, since monitor updates write to the top-usage views.
        loadUsage();
        // Both listeners are removed again in onDestroyView; the add and remove calls must stay
        // paired.
        DataSaverState.getInstance(getContext()).addListener(refreshListener);
        BoostSettings.getInstance(getContext()).addListener(vpnListener);
        return root;
    }

    public void onResume() {
        super.onResume();
        for (CardLifecycle card : cards)
            card.onResume();

        summaryCard.checkUsageAccess();
        cardHost.setVisible(true);
        // The summary card is attached to the presenter only while resumed; onPause removes it.
        cardHost.setCard(summaryCard);
        startLoading();
    }

    public void onPause() {
        super.onPause();
        for (CardLifecycle card : cards)
            card.onPause();

        // Mirrors onResume in reverse: the card is detached before the presenter is hidden.
        cardHost.removeCard(summaryCard);
        cardHost.setVisible(false);
        stopLoading();
    }

    public void onDestroyView() {
        super.onDestroyView();
        for (CardLifecycle card : cards)
            card.onDestroy();

        cards.clear();
        DataSaverState.getInstance(getContext()).removeListener(refreshListener);
        BoostSettings.getInstance(getContext()).removeListener(vpnListener);
        // Nulls the monitor; the next onCreateView creates a fresh one through loadUsage.
        releaseLoader();
        cardHost.reset();
        iconCache.release();
        iconCache = null;
    }

    private void initSummaryCard(View root) {
        summaryCard = (SummaryCard) root.findViewById(R.id.v2_card_summary);
        summaryCard.setAllTimeSpanFormat(true);
        // Sets the starting variant before the listener is installed, so this first call is not
        // reported to the presenter.
        updateDisplayProps();
        summaryCard.setListener(new SummaryCard.DisplayPropsListener() {

            public void onDisplayPropsChanged(DataUsageUtils.DisplayVariant displayVariant, DataUsageUtils.DisplayFormat displayFormat) {
                // Any change of variant or format makes the presenter apply the new display.
                cardHost.applyDisplayChange(true);
            }

        });
    }

    /**
     * USAGE_AND_SAVINGS is used only when the data saver is on and direct mode is off for this
     * mode; otherwise WASTED_DATA. The card's current format is kept.
     */
    private void updateDisplayProps() {
        boolean isVpnOn = DataSaverState.getInstance(getContext()).isEnabled();
        boolean isVpnMode = isVpnOn;
        // Any mode other than Mobile reads the Wi-Fi direct-mode setting.
        boolean isDirectMode = mode == TimelineDataMode.Mobile ? VpnSettings.isDirectModeOnMobile(getContext()) : VpnSettings.isDirectModeOnWifi(getContext());
        DataUsageUtils.DisplayVariant displayVariant = isVpnMode && !isDirectMode ? DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS : DataUsageUtils.DisplayVariant.WASTED_DATA;
        summaryCard.setDisplayProps(displayVariant, summaryCard.getDisplayFormat());
    }

    private void initShareButtons(View root) {
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.trackUiEventWithDimension(getActivity(), AnalyticsTracker.AnalyticsEvent.ALL_TIME_SHARE_CLICKED,
                        AnalyticsTracker.CustomDimension.MODE, mode.toString());
                // The shared figure always comes from the mobile timeline, clamped by
                // clampBillableSize, whatever this fragment's mode is.
                long webTotal = DataUsageUtils.clampBillableSize(
                        TimelineSubscriptionManager.getInstance(getActivity()).getMobileTimeline());
                ShareDialog.show(getActivity(), webTotal);
            }
        };

        PreinstallHandler preinsHandler = PreinstallHandler.getInstance(getActivity());
        // For a preinstalled build whose config is share-only, the combined rate-and-share row is
        // hidden and the single share button shown; otherwise the reverse. Only the visible
        // buttons get click listeners.
        if (preinsHandler.isPreinstalled() && preinsHandler.getConfig().shareOnly) {
            root.findViewById(R.id.v2_rate_and_share).setVisibility(View.GONE);
            View shareSingle = root.findViewById(R.id.v2_share_single);
            shareSingle.setVisibility(View.VISIBLE);
            shareSingle.setOnClickListener(shareClickListener);
        } else {
            root.findViewById(R.id.v2_rate_and_share).setVisibility(View.VISIBLE);
            root.findViewById(R.id.v2_share_single).setVisibility(View.GONE);
            root.findViewById(R.id.v2_share).setOnClickListener(shareClickListener);
            root.findViewById(R.id.v2_rate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AnalyticsTracker.trackUiEventWithDimension(getActivity(),
                            AnalyticsTracker.AnalyticsEvent.ALL_TIME_RATE_CLICKED,
                            AnalyticsTracker.CustomDimension.MODE, mode.toString());
                    RateUsDialog.showRateUsDialog(getActivity());
                }
            });
        }
    }

    private void initTopUsageCard(View root) {
        topUsageCard = root.findViewById(R.id.v2_top_usage_card);
        root.findViewById(R.id.v2_see_details_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AnalyticsTracker.trackUiEventWithDimension(getActivity(), AnalyticsTracker.AnalyticsEvent.ALL_TIME_TOP_APPS_SEE_DETAILS_CLICKED,
                        AnalyticsTracker.CustomDimension.MODE, mode.toString());
                AppsUsageActivity.startAppUsage(getActivity(), mode);
            }

        });

        topUsageMessage = (TextView) root.findViewById(R.id.v2_all_time_top_usage_msg);
        topUsageCounter = (TextView) root.findViewById(R.id.v2_all_time_top_usage_counter);
    }

    private void updateTopUsageText(List bwStats) {
        // With no entries the card is hidden and the text is left unchanged.
        if (bwStats.size() == 0) {
            topUsageCard.setVisibility(View.GONE);
            return;
        }
        topUsageCard.setVisibility(View.VISIBLE);
        // Count formatted for the default locale; for example, 1234 becomes "1,234" under a US
        // locale.
        NumberFormat littleSign = NumberFormat.getInstance();
        String count = littleSign.format(bwStats.size());
        java.text.DateFormat formatDate = DateFormat.getDateFormat(getActivity());
        String timeStr = formatDate.format(new Date(startTime));
        // The string resource takes the count first and the date second; the date is startTime in
        // the user's date format.
        String fmtMsg = String.format(getString(R.string.v2_all_time_apps_usage_card_text), count, timeStr);
        topUsageMessage.setText(fmtMsg);
        topUsageCounter.setText(count);
    }

    private void initTopSaversCard(View root) {
        topSaversCard = (TopSaversCard) root.findViewById(R.id.v2_top_savers_card);
        topSaversCard.setMinListSize(2);
        topSaversCard.setDataMode(mode);
        cards.add(topSaversCard);
    }

    private void loadUsage() {
        // Open-ended span: a length of Long.MAX_VALUE - startTime makes the end exactly
        // Long.MAX_VALUE without overflowing for a non-negative start.
        TimeSpan loadUsageTimeSpan = new TimeSpan(startTime, Long.MAX_VALUE - startTime);
        // Traffic is limited to the connection types of the mode's carriers, and every update
        // re-renders the top-usage card.
        usageLoader = webManager.createAppTrafficMonitor(loadUsageTimeSpan,
                WebUsageMonitors.TrafficFilter.ofConnectionTypes(mode.getCarriers()),
                new WebUsageMonitors.MonitorHandler() {

                    public void onUpdate(WebUsageMonitors.Monitor monitor) {
                        refreshTopUsage();
                    }

                });
    }

    public void stopLoading() {
        // Expects the monitor created in onCreateView; onPause calls this.
        usageLoader.setActive(false);
    }

    public void startLoading() {
        usageLoader.setActive(true);
        // If the monitor already has data, refresh now instead of waiting for its next update.
        if (usageLoader.isStarted())
            refreshTopUsage();
    }

    public void releaseLoader() {
        usageLoader.close();
        usageLoader = null;
    }

    private void refreshTopUsage() {
        View root = getView();
        // Updates can arrive after the view is gone, and then they are skipped.
        if (root != null) {
            // Only the size of the snapshot is used, as the app count.
            List rankedTrafficStats = usageLoader.snapshot(false);
            updateTopUsageText(rankedTrafficStats);
        }
    }

    /**
     * Assigned in the constructor and kept as fields so the same instances can be unregistered in
     * onDestroyView.
     */
    private DataSaverState.VpnListener refreshListener;
    private BoostSettings.NoOpListener vpnListener;
    TimeManager.TimeManagerListener timeListener;
}
