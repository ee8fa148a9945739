/*
 * Shows the box as a ListView of cards. load shows the spinner, arms a 15-second timeout and asks
 * AdPreloader for the default ads; the answers come back as EventBus events on the main thread. An
 * AdListEvent sets the title from the first placement or shows the empty view. An AdLoadResult
 * rebuilds the cards from AdPreloader's groups for that request plus the host's native ads,
 * reports newly shown entries in one batch and hides the spinner. bindCard fills each card view
 * and routes clicks to reporting, the host callback and a view intent.
 */
package com.qihoo.security.lib.appbox.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestManager;
import com.meldabex.adv.base.BaseActivity;
import com.meldabex.adv.help.entity.AdvData;
import com.qihoo.security.lib.appbox.R;
import com.qihoo.security.lib.appbox.card.CardMapUtil;
import com.qihoo.security.lib.appbox.card.CardType;
import com.qihoo.security.lib.appbox.data.d.AdPreloader;
import com.qihoo.security.lib.appbox.data.d.AdReporter;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.d.b.AdGroup;
import com.qihoo.security.lib.appbox.data.d.b.PlacementRequest;
import com.qihoo.security.lib.appbox.data.d.c.AdListEvent;
import com.qihoo.security.lib.appbox.data.d.c.AdLoadResult;
import com.qihoo.security.lib.appbox.ui.card.AdCardData;
import com.qihoo.security.lib.appbox.ui.card.AppBoxAdCard;
import com.qihoo.security.lib.appbox.ui.card.CardFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The app box: asks for the box menu, shows the groups of its first placement as cards (plus the
 * ad SDK's Google native ads), reports what was shown and clicked, and opens a clicked ad.
 */
public class AppBoxActivity extends BaseActivity implements CardBinder {
    /**
     * Arrives in onMessage after LOAD_TIMEOUT_MS. If no card has arrived by then, the empty view
     * is shown.
     */
    private static final int MSG_LOAD_TIMEOUT = 1;
    private static final long LOAD_TIMEOUT_MS = 15000;

    /**
     * Rows of the list, rebuilt in full on each AdLoadResult.
     */
    private final List<CardType> cards = new ArrayList<>();
    /**
     * Distinct card view types, in order of first appearance. The adapter reports a card's index
     * here as its item view type, so types run from 0 to n-1, and n must not exceed
     * getViewTypeCount, which is 7.
     */
    private final List<Integer> viewTypes = new ArrayList<>();
    /**
     * Ids already used for cards, kept by CardMapUtil and cleared on every rebuild.
     */
    private final HashMap<Integer, List<String>> shownCardIds = new HashMap<>();
    /**
     * Entries already reported as shown, by placement, group and entry id: a reload of the same
     * placement brings new entry objects for the same ads.
     */
    private final HashSet<String> reportedEntries = new HashSet<>();
    private View loadingView;
    private View emptyView;
    private TextView titleView;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.appbox_activity_layout);
        titleView = (TextView) findViewById(R.id.appbox_action_title);
        loadingView = findViewById(R.id.appbox_type_loadding_view);
        emptyView = findViewById(R.id.appbox_type_empty_view);
        findViewById(R.id.appbox_action_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.appbox_retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load();
            }
        });
        adapter = new CardAdapter();
        ((ListView) findViewById(R.id.appbox_load_more_list_view)).setAdapter(adapter);
        // Registered before load so that an event posted during the load is not missed.
        EventBus.getDefault().register(this);
        load();
    }

    @Override
    protected void onDestroy() {
        // Removes the event registration and the native ad view registrations made in bindCard
        // before the activity goes away.
        EventBus.getDefault().unregister(this);
        NativeAdRegistry.InstanceHolder.INSTANCE.unregisterAds(this);
        super.onDestroy();
    }

    private void load() {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // Each call arms its own timeout. showEmpty and a non-empty result cancel all pending
        // ones, since removeMessages removes every message with that what.
        handler.sendEmptyMessageDelayed(MSG_LOAD_TIMEOUT, LOAD_TIMEOUT_MS);
        AdPreloader.getInstance().loadDefaultAds();
    }

    @Override
    protected void onMessage(Message message) {
        // A timeout that arrives after cards exist does nothing.
        if (message.what == MSG_LOAD_TIMEOUT && cards.isEmpty()) {
            showEmpty();
        }
    }

    private void showEmpty() {
        handler.removeMessages(MSG_LOAD_TIMEOUT);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AdListEvent event) {
        // A missing or empty menu ends the wait at once. Otherwise only the title is set, and the
        // cards wait for the AdLoadResult.
        if (event.groups == null || event.groups.isEmpty()) {
            showEmpty();
        } else {
            titleView.setText(((PlacementRequest) event.groups.get(0)).title);
        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(AdLoadResult result) {
        // The cards come from AdPreloader's list for the request, not from the groups the event
        // carries.
        List groups = AdPreloader.getInstance().getAdList(result.request);
        cards.clear();
        CardMapUtil.clearAll(shownCardIds);
        List shownEntries = new ArrayList();
        if (groups != null) {
            for (Object obj : groups) {
                AdGroup group = (AdGroup) obj;
                // A group with a title gets a header row above its ad card.
                if (!TextUtils.isEmpty(group.title)) {
                    cards.add(new CardType.IconTitleType(group.title, group.iconUrl));
                }
                List<AdCardData> datas = new ArrayList<>();
                for (Object obj2 : group.entries) {
                    AdEntry entry = (AdEntry) obj2;
                    datas.add(CardFactory.create(entry));
                    // The key joins placement, group and entry id, e.g. 4/12/30. add returns false
                    // for a key seen in an earlier load, so only first-time entries go into the
                    // shown batch.
                    if (reportedEntries.add(entry.placement.module.id + "/" + entry.placement.id + "/" + entry.id)) {
                        shownEntries.add(entry);
                    }
                }
                // Even a group without entries gets a card: an empty list falls to the
                // side-by-side icon type with no items.
                cards.add(cardTypeFor(datas));
            }
        }
        for (Object ad : AppBoxSdk.getInstance().getNativeAds()) {
            AdCardData data = new AdCardData();
            data.advData = (AdvData) ad;
            // Host ads are keyed by their own key, so CardMapUtil can check them against the ids
            // already used.
            data.id = data.advData.getKey();
            if (!CardMapUtil.addUnique(shownCardIds, data)) {
                cards.add(new CardType.AdvGpCardType(data));
            }
        }
        viewTypes.clear();
        for (CardType card : cards) {
            if (!viewTypes.contains(card.getViewType())) {
                viewTypes.add(card.getViewType());
            }
        }
        adapter.notifyDataSetChanged();
        // With no rows, the empty view replaces the spinner and nothing is reported. Otherwise the
        // spinner and the timeout go, and the batch of first-time entries is reported once.
        if (cards.isEmpty()) {
            showEmpty();
        } else {
            handler.removeMessages(MSG_LOAD_TIMEOUT);
            loadingView.setVisibility(View.GONE);
            AdReporter.reportBatch(shownEntries);
        }
    }

    /**
     * One ad: a picture card when it has a cover, else an icon card; up to three: icons side by
     * side; more: a gallery.
     */
    private static CardType cardTypeFor(List<AdCardData> datas) {
        if (datas.size() == 1) {
            CardType.AdCardType type = TextUtils.isEmpty(datas.get(0).coverUrl)
                    ? new CardType.HorizontalIconCardType() : new CardType.CreativesCardType();
            type.adCard = datas.get(0);
            return type;
        }
        CardType.ListCardType type = datas.size() <= 3
                ? new CardType.VerticalIconCardsType() : new CardType.ViewPagerCardsType();
        type.items.addAll(datas);
        return type;
    }

    @Override
    public void bindCard(final AdCardData data, AppBoxAdCard card) {
        // Each card layout has only some of these views, so every one is checked for null.
        if (card.titleView != null) {
            card.titleView.setText(data.title);
        }
        if (card.descView != null) {
            card.descView.setText(data.description);
        }
        if (card.iconView != null) {
            card.iconView.setImageUrl(data.iconUrl, RequestManager.getImageLoader());
        }
        if (card.creativesView != null) {
            card.creativesView.setImageUrl(data.coverUrl, RequestManager.getImageLoader());
        }
        if (card.ratingBar != null) {
            card.ratingBar.setRating(data.rating);
        }
        if (card.btnView != null) {
            // An empty call-to-action falls back to the install string.
            card.btnView.setText(TextUtils.isEmpty(data.callToAction) ? getString(R.string.install) : data.callToAction);
        }
        // When the layout has a click mask, the mask takes clicks for the whole card.
        View clickView = card.clickMask != null ? card.clickMask : card;
        if (data.adEntry != null && data.adEntry.fbItem != null && data.adEntry.fbItem.nativeAd != null) {
            // The network's own view registration opens the ad; the click is reported here too.
            NativeAdRegistry.InstanceHolder.INSTANCE.registerAd(this, data.adEntry.fbItem.nativeAd, clickView);
        }
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks that ClickGuard.isRapidClick flags are dropped before any report or
                // callback.
                if (!ClickGuard.isRapidClick()) {
                    onCardClicked(data);
                }
            }
        });
    }

    /**
     * Runs in order: report the entry's click, tell the host, then open clickUrl. A card without
     * adEntry skips the report. An empty clickUrl stops after the callback. When no app handles
     * the view intent, a toast is shown instead of a crash.
     */
    private void onCardClicked(AdCardData data) {
        if (data.adEntry != null) {
            AdReporter.reportSingle(data.adEntry);
        }
        AppBoxSdk.getInstance().onAdClicked(data);
        if (!TextUtils.isEmpty(data.clickUrl)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.clickUrl)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.appbox_toast_no_browser_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class CardAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object getItem(int position) {
            return cards.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Upper bound of distinct view types. Every value getItemViewType returns must stay
            // below it.
            return 7;
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the index in viewTypes, not the raw view type, so the numbers stay within
            // the fixed count.
            return viewTypes.indexOf(cards.get(position).getViewType());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CardType card = cards.get(position);
            // A recycled view comes from a card of the same item view type, so it is rebound
            // rather than recreated.
            View view = convertView != null ? convertView : card.createView(AppBoxActivity.this, 0);
            card.bindView(view, AppBoxActivity.this);
            return view;
        }
    }
}
