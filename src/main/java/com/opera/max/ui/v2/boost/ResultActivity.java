/*
 * Builds the boost result screen: start packs a meter id and data mode into the intent, and
 * onCreate reads them back, fills the header from getResult and adds the cards CardFactory
 * returns. Cards are kept in the cards list, and each one implementing CardLifecycle follows the
 * activity through resume, pause and destroy, while requestCardRemoval lets a card take itself out
 * early. getResult is static and public and needs only a context and a meter id or meter.
 */
package com.opera.max.ui.v2.boost;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.BoostController;
import com.opera.max.boost.MeterId;
import com.opera.max.boost.Meters;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.cards.CardFactory;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.WebUsageMonitors;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen shown after a boost: what the boost did for the meter, then the cards CardFactory picks
 * for it.
 */
public class ResultActivity extends BoostBaseActivity implements CardHost {

    /**
     * Listed in the order getResult tests them; Optimal is the fallback when none of the three
     * messages applies.
     */
    public enum ResultType {DataSaved, AppsBoosted, DataUsed, Optimal}

    /**
     * What the last boost of a meter covered: its apps and their saved and used bytes.
     */
    public static class BoostResult {
        public final ResultType type;
        public final int appCount;
        public final long savedBytes;
        public final long usedBytes;

        BoostResult(ResultType type, int appCount, long savedBytes, long usedBytes) {
            this.type = type;
            this.appCount = appCount;
            this.savedBytes = savedBytes;
            this.usedBytes = usedBytes;
        }
    }

    /**
     * Upper bound handed to CardFactory.selectCards; fewer views can end up on screen, since null
     * entries are skipped.
     */
    private static final int MAX_CARDS = 3;

    /**
     * Cards currently shown, in the order they were added; the lifecycle methods walk it and
     * requestCardRemoval takes cards out of it.
     */
    private final List<View> cards = new ArrayList<>();
    private ViewGroup cardContainer;

    public static void start(Context context, MeterId meterId, TimelineDataMode dataMode) {
        Intent intent = new Intent(context, ResultActivity.class);
        meterId.putInIntent(intent);
        dataMode.writeToIntent(intent);
        UiUtils.startActivityForward(context, intent);
    }

    /** Only the mobile and Wi-Fi meters have results. Other ids give null. */
    public static BoostResult getResult(Context context, MeterId meterId) {
        BoostController meter = null;
        // The switch has no default, so every other id leaves meter null and the method returns
        // null.
        switch (meterId) {
            case MobileDataMeter:
                meter = Meters.getInstance().getMobileDataMeter();
                break;
            case WiFiDataMeter:
                meter = Meters.getInstance().getWifiDataMeter();
                break;
        }
        return meter != null ? getResult(context, meter) : null;
    }

    /**
     * Sums the apps of the meter's last boost window. The type is the first BoostMessages text
     * the sums reach: data saved, apps boosted, data used; otherwise all apps were optimal.
     */
    public static BoostResult getResult(Context context, BoostController meter) {
        List<WebUsageMonitors.UidUsage> apps = meter.getPreviousApps(true);
        long saved = 0;
        long used = 0;
        // An empty list leaves both sums at 0 and appCount at 0.
        for (WebUsageMonitors.UidUsage app : apps) {
            saved += app.getSavedBytes();
            used += app.getUsedBytes();
        }
        ResultType type;
        // The type is the first BoostMessages text that comes back non-null, so showHeader can
        // later ask for the same text again with the same arguments.
        if (BoostMessages.getDataSavedText(context, saved) != null)
            type = ResultType.DataSaved;
        else if (BoostMessages.getBoostedAppsText(context, saved, apps.size()) != null)
            type = ResultType.AppsBoosted;
        else if (BoostMessages.getDataUsedText(context, used) != null)
            type = ResultType.DataUsed;
        else
            type = ResultType.Optimal;
        return new BoostResult(type, apps.size(), saved, used);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_boost_result);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);

        // Without a meter in the intent the default SavingsTimerMeter is used, for which getResult
        // returns null; the header then shows the optimal message and hides the message line.
        MeterId meterId = MeterId.fromIntent(getIntent(), MeterId.SavingsTimerMeter);
        TimelineDataMode dataMode = TimelineDataMode.readFromIntent(getIntent(), TimelineDataMode.Mobile);
        UiUtils.applyTimelineColors(this, dataMode);

        showHeader(meterId);

        cardContainer = (ViewGroup) findViewById(R.id.v2_boost_result_cards);
        // Each kept card is added to the container and to the list before its onCreate runs, so it
        // can already call requestCardRemoval from there.
        for (View card : CardFactory.selectCards(this, meterId, dataMode, MAX_CARDS)) {
            if (card == null)
                continue;
            cardContainer.addView(card);
            cards.add(card);
            if (card instanceof CardLifecycle)
                ((CardLifecycle) card).onCreate(this);
        }
    }

    private void showHeader(MeterId meterId) {
        TextView title = (TextView) findViewById(R.id.v2_boost_result_title);
        TextView message = (TextView) findViewById(R.id.v2_boost_result_message);
        BoostResult result = getResult(this, meterId);
        CharSequence text = null;
        if (result != null) {
            // Optimal has no case and leaves text null, so the title falls back to the optimal
            // message.
            switch (result.type) {
                case DataSaved:
                    text = BoostMessages.getDataSavedText(this, result.savedBytes);
                    break;
                case AppsBoosted:
                    text = BoostMessages.getBoostedAppsText(this, result.savedBytes, result.appCount);
                    break;
                case DataUsed:
                    text = BoostMessages.getDataUsedText(this, result.usedBytes);
                    break;
            }
        }
        // The message line below is skipped for AppsBoosted, whose title text was already given
        // the app count.
        title.setText(text != null ? text : BoostMessages.getOptimalMessage(this));
        // The count of apps the boost covered, when there were any.
        if (result != null && result.appCount > 0 && result.type != ResultType.AppsBoosted)
            message.setText(BoostMessages.getAppsCountText(this, result.appCount, true));
        else
            message.setVisibility(View.GONE);
    }

    @Override
    public void requestCardRemoval(View card) {
        // remove returns false for a card that is not listed, whether already removed or cleared
        // by onDestroy, so a repeated request does nothing; a listed card is paused, then
        // destroyed.
        if (cards.remove(card)) {
            if (card instanceof CardLifecycle) {
                ((CardLifecycle) card).onPause();
                ((CardLifecycle) card).onDestroy();
            }
            cardContainer.removeView(card);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Walks a copy, so a card that calls requestCardRemoval from its callback does not change
        // the list being iterated.
        for (View card : new ArrayList<>(cards))
            if (card instanceof CardLifecycle)
                ((CardLifecycle) card).onResume();
    }

    @Override
    protected void onPause() {
        // Cards pause before super.onPause, the reverse of onResume, where super runs first.
        for (View card : new ArrayList<>(cards))
            if (card instanceof CardLifecycle)
                ((CardLifecycle) card).onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        for (View card : new ArrayList<>(cards))
            if (card instanceof CardLifecycle)
                ((CardLifecycle) card).onDestroy();
        // After clearing, later removal requests find nothing and do nothing.
        cards.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
