/*
 * Card that invites the user to turn on background usage alerts; its single button opens the
 * preferences screen at that setting. The score is 0 once alerts are on, lower for a day after the
 * card was last shown, and higher otherwise. Building the card marks it shown, which starts that
 * one-day period. On each resume the card asks its host to remove it once alerts are on.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;

public class BgDataAlertOptInCard extends CardBase implements CardLifecycle {

    public static CardFactory.CardProvider scoreProvider = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timeline) {
            // Example: last shown 10 hours ago gives 0.25, because last-shown plus one day is
            // still in the future; last shown 30 hours ago gives 0.5; alerts on gives 0 whatever
            // the time.
            float score;
            if (VpnSettings.isBackgroundUsageAlertsOn(context))
                score = 0f;
            else if (PromptTracker.getInstance().getLastShownTime(PromptTracker.PromptType.BG_DATA_ALERT_OPT_IN_CARD) + DateUtils.DAY_IN_MILLIS > System.currentTimeMillis())
                score = 0.25f;
            else
                score = 0.5f;
            return score;
        }
    };

    /**
     * Held from onCreate for requestRemoval, which acts only when this is a CardHost.
     */
    private Object host;

    @Keep
    public BgDataAlertOptInCard(Context context) {
        super(context);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BgDataAlertOptInCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        imageView.setImageResource(R.drawable.v2_background_usage_56);
        imageView.setBackgroundResource(R.drawable.v2_card_gray_start);
        titleView.setText(R.string.v2_bg_data_alert_opt_in_card_title);
        messageView.setText(R.string.v2_bg_data_alert_opt_in_card_message);
        primaryButton.setText(R.string.v2_turn_on);
        // Only the primary button is used on this card.
        secondaryButton.setVisibility(GONE);
        // The one-argument form uses the overlay, so a tap anywhere on the card opens the setting
        // after CardBase's delay.
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesActivity.startAtPreference(getContext(), "v2_pref_background_usage_alerts");
                AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_BG_DATA_ALERT_OPT_IN_TURN_ON_CLICKED);
            }
        });
        // Runs from the constructor through init, so every card built refreshes the last-shown
        // time that the score reads.
        PromptTracker.getInstance().markShown(PromptTracker.PromptType.BG_DATA_ALERT_OPT_IN_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_BG_DATA_ALERT_OPT_IN_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        // Catches the user coming back from the preferences screen with alerts now turned on.
        if (VpnSettings.isBackgroundUsageAlertsOn(getContext())) {
            requestRemoval();
        }
    }

    private void requestRemoval() {
        if (host instanceof CardHost)
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(BgDataAlertOptInCard.this);
                }
            });
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
