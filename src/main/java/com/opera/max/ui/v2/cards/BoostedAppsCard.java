/*
 * Card listing up to three apps from the last boost, ranked by data saved or data used depending
 * on the boost result, with a button to the full list when more apps qualify. scoreProvider and
 * bindView both look up the stored result for the meter. A DataSaved, AppsBoosted or DataUsed
 * result scores 2 and bindView then calls bind(); a missing result scores 0 and is not bound.
 * bind() picks the meter, copies and sorts its previous apps, trims them to apps with a nonzero
 * value and hands them to a TopAppsAdapter backed by an icon cache that onDestroy releases.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterId;
import com.opera.max.boost.Meters;
import com.opera.max.ui.v2.AppDetailsActivity;
import com.opera.max.ui.v2.FixedElemCountListView;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.AppComparator;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BoostedAppsCard extends LinearLayout implements CardLifecycle {

    public static CardFactory.CardProvider scoreProvider = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timeline) {
            float score = 0f;
            ResultActivity.BoostResult result = findResult(context, meterId);
            if (result != null)
                switch (result.type) {
                    case DataSaved:
                    case AppsBoosted:
                    case DataUsed:
                        score = 2f;
                        break;
                }
            return score;
        }

        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timeline) {
            ResultActivity.BoostResult result = findResult(view.getContext(), meterId);
            if (result != null) {
                ((BoostedAppsCard) view).bind(meterId, timeline, result.type);
            }
        }

        @Override
        public List<CardFactory.CardType> getRelatedTypes() {
            return Arrays.asList(CardFactory.CardType.TopSavers);
        }

        private ResultActivity.BoostResult findResult(Context context, MeterId meterId) {
            return ResultActivity.getResult(context, meterId);
        }
    };

    private TimelineDataMode timeline;
    /**
     * Created in setup with room for maxApps icons, then released and set to null in onDestroy.
     */
    private AppIconCache appsAdapter;
    /**
     * Number of rows shown; the see-more button appears only when the adapter holds more apps than
     * this.
     */
    private final int maxApps = 3;
    private Button seeMoreButton;

    @Keep
    public BoostedAppsCard(Context context) {
        super(context);
        setup();
    }

    public BoostedAppsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public BoostedAppsCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    private void setup() {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_top_savers, this, true);

        seeMoreButton = (Button) findViewById(R.id.v2_card_primary_button);
        seeMoreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filter of the opened screen: 0 for both networks, 21 for mobile, 22 otherwise.
                int action = timeline != null && timeline != TimelineDataMode.Both
                        ? timeline == TimelineDataMode.Mobile ? 21 : 22 : 0;
                // action is also 0 while timeline is still null, that is, before any bind call.
                UiUtils.startActivityBackward(getContext(), LaunchIntents.createMadIntent(BoostedAppsCard.this.getContext(), action));
                AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_BOOSTED_APPS_SEE_MORE_CLICKED);
            }
        });

        appsAdapter = new AppIconCache(getContext(), maxApps);
        // Marked shown and tracked at construction rather than at bind, so a card that is built
        // but never bound still counts as displayed.
        PromptTracker.getInstance().markShown(PromptTracker.PromptType.BOOSTED_APPS_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_BOOSTED_APPS_DISPLAYED);
    }

    public void bind(MeterId meterId, TimelineDataMode timelineDataMode, ResultActivity.ResultType resultType) {
        // Stays null for meters other than mobile and Wi-Fi, which leaves the adapter without
        // items.
        BoostController meter = null;
        TopAppsAdapter.Mode mode;
        if (resultType == ResultActivity.ResultType.DataUsed)
            mode = TopAppsAdapter.Mode.Usage;
        else
            mode = TopAppsAdapter.Mode.Savings;

        this.timeline = timelineDataMode;

        // Each bind builds a fresh adapter that replaces the earlier list, while the icon cache is
        // kept across binds.
        final TopAppsAdapter adapter = new TopAppsAdapter(getContext(), appsAdapter, mode, timelineDataMode);
        final FixedElemCountListView listView = (FixedElemCountListView) findViewById(R.id.v2_top_savers_list);
        // The list caps its visible rows at 3, the same number as maxApps.
        listView.setMaxElemCount(3);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.v2_card_overlay);

        switch (meterId) {
            case MobileDataMeter:
                meter = Meters.getInstance().getMobileDataMeter();
                break;
            case WiFiDataMeter:
                meter = Meters.getInstance().getWifiDataMeter();
                break;
        }
        if (meter != null) {
            // Copied into an ArrayList, so sorting and trimming work on this card's own list.
            List<WebUsageMonitors.UidUsage> list = new ArrayList<>(meter.getPreviousApps(true));
            Collections.sort(list, new AppComparator(getContext(), (mode == TopAppsAdapter.Mode.Savings) ? AppComparator.SortOrder.BY_FREE : AppComparator.SortOrder.BY_USAGE));
            // The list is sorted, so cut it at the first app without savings or usage.
            for (int i = 0; i < list.size(); i++) {
                WebUsageMonitors.UidUsage u = list.get(i);
                if (((mode == TopAppsAdapter.Mode.Savings) ? u.getSavedBytes() : u.getUsedBytes()) == 0) {
                    // Example: savings of 500, 200, 0 and 0 bytes keep the first two apps; if the
                    // first app already shows 0, the list becomes empty.
                    list = list.subList(0, i);
                    break;
                }
            }
            adapter.setItems(list);
        }
        // Example: five qualifying apps show three rows plus the button. With three or fewer, the
        // button is hidden and both the last divider and the overscroll footer are suppressed.
        if (adapter.getCount() <= maxApps) {
            listView.drawDividerAfterLastItem(false);
            seeMoreButton.setVisibility(GONE);
            listView.setOverscrollFooter(new ColorDrawable(getResources().getColor(R.color.transparent)));
        } else {
            listView.drawDividerAfterLastItem(true);
            seeMoreButton.setVisibility(VISIBLE);
        }

        // -1 means no type matched, and the header then keeps its layout text.
        int titleRes = -1;
        switch (resultType) {
            case DataSaved:
                titleRes = R.string.v2_savings;
                break;
            case AppsBoosted:
                titleRes = R.string.v2_apps_boosted;
                break;
            case DataUsed:
                titleRes = R.string.v2_see_timeline_card_title;
                break;
        }
        if (titleRes != -1) {
            TextView headerView = (TextView) findViewById(R.id.v2_top_savers_header);
            headerView.setText(titleRes);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the adapter from the list at click time, which is the one set by the
                // latest bind.
                TopAppsAdapter adapter = (TopAppsAdapter) listView.getAdapter();
                WebUsageMonitors.UidUsage data = adapter.getAppUsage(position);
                // Opens the app's details for the card's timeline, starting at the default time
                // span.
                AppDetailsActivity.launch(getContext(), timeline, DataUsageUtils.DisplayVariant.USAGE_AND_SAVINGS,
                        DataUsageUtils.DisplayFormat.BYTES, data.getUid(), TimeSpan.getDefault().getStart(), true);
            }
        });
    }

    @Override
    public void onCreate(Object host) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // The cache was created in setup for this card only, so it is released together with the
        // card.
        appsAdapter.release();
        appsAdapter = null;
    }
}
