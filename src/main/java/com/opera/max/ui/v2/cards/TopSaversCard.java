/*
 * Shows the apps with the most saved data since the earliest known start of usage records, and
 * decides when that card is worth showing. The view holds one app traffic monitor covering
 * everything from that start time onward. onCreate creates the monitor, onResume activates it and
 * refreshes the list, onPause deactivates it, and onDestroy closes it and releases the icon cache.
 * Each update sorts a snapshot, keeps apps with at least 1 MB saved and hands them to the adapter,
 * whose change observer toggles the button and the card's visibility. The static provider scores
 * the card from a per-network settings flag, which its prefetch sets in the background.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.AppsUsageActivity;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.FixedElemCountListView;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TopSaversCard extends FrameLayout implements CardLifecycle {
    /**
     * Number of rows the list view shows and the size of the icon cache; the primary button
     * appears only when the adapter holds more items than this.
     */
    private final int maxElemCount = 3;

    private TopAppsAdapter adapter;
    private AppIconCache loader;
    private TimelineDataMode dataMode = TimelineDataMode.Both;
    private WebUsageMonitors.AppTrafficMonitor usageSubscription;
    private long startTime;
    /**
     * The card hides itself while the adapter has fewer items than this; the default of 0 never
     * hides it.
     */
    private int minListSize;
    private Button primaryButton;

    @Keep
    public TopSaversCard(Context context) {
        super(context);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public TopSaversCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        minListSize = 0;

        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_top_savers, this, true);
        primaryButton = (Button) findViewById(R.id.v2_card_primary_button);

        // The overlay catches taps on the whole card; after 250 ms it opens the top savings screen
        // for the current data mode and records the click.
        findViewById(R.id.v2_card_top_savers_overlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppsUsageActivity.startTopSavings(getContext(), dataMode);
                        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_TOP_SAVERS_SEE_MORE_CLICKED);
                    }
                }, 250);
            }
        });

        // Computed once at construction; later data mode changes reuse the same start time.
        startTime = computeStartTime(getContext());
        loader = new AppIconCache(getContext(), maxElemCount);
        adapter = new TopAppsAdapter(getContext(), loader, TopAppsAdapter.Mode.Savings, dataMode);
        final FixedElemCountListView listView = (FixedElemCountListView) findViewById(R.id.v2_top_savers_list);
        listView.setMaxElemCount(maxElemCount);
        listView.setAdapter(adapter);
        // Example with maxElemCount 3: three items hide the button and the trailing divider, while
        // four items show both. Visibility against minListSize is rechecked on every change.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (adapter.getCount() <= maxElemCount) {
                    listView.drawDividerAfterLastItem(false);
                    primaryButton.setVisibility(GONE);
                } else {
                    listView.drawDividerAfterLastItem(true);
                    primaryButton.setVisibility(VISIBLE);
                }
                updateVisibility();
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.TOP_SAVERS_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_TOP_SAVERS_DISPLAYED);
    }

    /**
     * Before onCreate there is no subscription, so only the field changes and onCreate later
     * subscribes with it. Otherwise the monitor is rebuilt for the new carriers and takes over the
     * old monitor's active state, refreshing the list at once if the new monitor has already
     * started.
     */
    public void setDataMode(TimelineDataMode mode) {
        dataMode = mode;
        if (usageSubscription != null) {
            boolean visible = usageSubscription.isActive();
            subscribe();
            if (visible) {
                usageSubscription.setActive(true);
                if (usageSubscription.isStarted()) {
                    updateList();
                }
            }
        }
    }

    private static long computeStartTime(Context context) {
        long appStart = BoostSettings.getInstance(context).getFirstLaunchTime();
        long logStart = StatsManager.getInstance(context).getStartTime();

        // A log start of zero or less is treated as missing. Example: first launch 5000 and log
        // start 3000 give 3000, while log start 0 gives 5000; the result is then rounded down by
        // TimeSpan.roundDown.
        long result = (logStart > 0) ? Math.min(appStart, logStart) : appStart;
        return TimeSpan.roundDown(result);
    }

    @Override
    public void onCreate(Object host) {
        subscribe();
    }

    @Override
    public void onResume() {
        refreshUsage();
    }

    /**
     * Needs onCreate to have run, since usageSubscription is used without a null check. The list
     * is filled here only once the monitor reports that it has started; otherwise the monitor's
     * handler fills it later.
     */
    private void refreshUsage() {
        usageSubscription.setActive(true);
        if (usageSubscription.isStarted())
            updateList();
    }

    @Override
    public void onPause() {
        usageSubscription.setActive(false);
    }

    @Override
    public void onDestroy() {
        unsubscribe();
        loader.release();
        loader = null;
    }

    private void subscribe() {
        // Closing any previous monitor first keeps at most one monitor per card.
        unsubscribe();

        // The length is chosen so that startTime plus it equals exactly Long.MAX_VALUE, which
        // covers everything from startTime onward without overflow.
        TimeSpan timeSpan = new TimeSpan(startTime, Long.MAX_VALUE - startTime);
        usageSubscription = StatsManager.getInstance(getContext()).createAppTrafficMonitor(
            timeSpan,
            WebUsageMonitors.TrafficFilter.ofConnectionTypes(dataMode.getCarriers()),
            new WebUsageMonitors.MonitorHandler() {
                @Override
                public void onUpdate(WebUsageMonitors.Monitor monitor) {
                    updateList();
                }
            });
    }

    private void unsubscribe() {
        if (usageSubscription != null) {
            usageSubscription.close();
            usageSubscription = null;
        }
    }

    private void updateList() {
        // The snapshot is sorted in place, and the 1 MB cut below relies on that order.
        List<WebUsageMonitors.UidUsage> list = usageSubscription.snapshot(false);

        Collections.sort(list, new AppComparator(getContext(), AppComparator.SortOrder.BY_FREE));

        // Drop the sorted tail of apps below 1 MB
        for (int i = 0; i < list.size(); i++) {
            WebUsageMonitors.UidUsage usage = list.get(i);

            // Example: saved values of 3 MB, 1.5 MB and 900 KB after sorting give subList(0, 2). A
            // first entry under 1048576 bytes empties the list, and no entry under it keeps the
            // list whole.
            if (usage.getSavedBytes() < 1048576L) {
                list = list.subList(0, i);
                break;
            }
        }

        adapter.setItems(list);
    }

    /**
     * Can be set at any time; the card's visibility is rechecked at once against the current
     * adapter count.
     */
    public void setMinListSize(int minListSize) {
        this.minListSize = minListSize;
        updateVisibility();
    }

    private void updateVisibility() {
        if (adapter != null) {
            if (adapter.getCount() < minListSize)
                setVisibility(GONE);
            else
                setVisibility(VISIBLE);
        }
    }

    public static CardFactory.CardProvider provider = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode dataMode) {
            // A fixed 0.5 when the flag for this data mode is set, otherwise 0, which keeps the
            // card out of selection.
            return isTopSaversFlagSet(context, dataMode) ? 0.5f : 0;
        }

        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode dataMode) {
            TopSaversCard card = (TopSaversCard) view;
            card.setDataMode(dataMode);
        }

        private boolean isTopSaversFlagSet(Context context, TimelineDataMode dataMode) {
            // Mobile reads the mobile flag; every other mode, including Both, reads the wifi flag.
            return (dataMode == TimelineDataMode.Mobile ? BoostSettings.getInstance(context).topSaversHasMobile
                : BoostSettings.getInstance(context).topSaversHasWifi).get();
        }

        @Override
        public void prefetch(final Context context, MeterId meterId, final TimelineDataMode dataMode) {
            final Context appContext = context.getApplicationContext();
            // Runs only while the flag is still unset; once set, the flag is never cleared here,
            // so later calls skip the background work.
            if (!isTopSaversFlagSet(appContext, dataMode)) {
                // The check runs off the main thread on AsyncTask's thread pool, so a score call
                // made straight after prefetch may still see the flag unset.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        long startTime = computeStartTime(appContext);
                        TimeSpan timeSpan = new TimeSpan(startTime, Long.MAX_VALUE - startTime);
                        // A null handler is enough because the monitor is read once with snapshot
                        // and then closed right away.
                        WebUsageMonitors.AppTrafficMonitor monitor = StatsManager.getInstance(appContext).createAppTrafficMonitor(
                            timeSpan,
                            WebUsageMonitors.TrafficFilter.ofConnectionTypes(dataMode.getCarriers()), null);

                        List<WebUsageMonitors.UidUsage> list = monitor.snapshot(false);
                        monitor.close();
                        for (WebUsageMonitors.UidUsage usage : list) {
                            // Any single app with at least 1 MB saved sets the flag; the list is
                            // not sorted here, so every entry may need to be checked.
                            if (usage.getSavedBytes() >= 1048576L) {
                                (dataMode == TimelineDataMode.Mobile ? BoostSettings.getInstance(appContext).topSaversHasMobile
                                    : BoostSettings.getInstance(appContext).topSaversHasWifi).set(true);
                                break;
                            }
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        public List<CardFactory.CardType> getRelatedTypes() {
            // When this card is listed, selectCards drops a BoostedApps card from the list.
            return Arrays.asList(CardFactory.CardType.BoostedApps);
        }
    };
}
