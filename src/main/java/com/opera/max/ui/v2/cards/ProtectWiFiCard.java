/*
 * Shows a card that prompts the user to protect Wi-Fi traffic. The provider scores it from the
 * Wi-Fi protect meter's state: public unprotected networks rank above secure unprotected ones, and
 * every other state gives 0. Init fills the shared card views and hides the secondary button; the
 * primary button opens the protection screen through a launch intent and records the click.
 * Building the card also marks it shown and logs the display.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.boost.Meters;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.LaunchIntents;

public class ProtectWiFiCard extends CardBase {
    public static CardFactory.CardProvider protectWifiRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelinePeriod) {
            // Reads the meter's current state each time the card is scored, so the score follows
            // state changes without caching.
            ProtectMeter.ProtectState wifiState = Meters.getInstance().getWifiProtectMeter().getState();
            switch (wifiState) {
                // public unprotected Wi-Fi gets the highest score
                case PUBLIC_UNPROTECTED:
                    return 0.75f;

                case SECURE_UNPROTECTED:
                    return 0.5f;

                // in all other states, nothing to do
                default:
                    return 0f;
            }
        }
    };

    @Keep
    public ProtectWiFiCard(Context context) {
        super(context);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ProtectWiFiCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // Called first so the base views exist before they are configured below.
        super.init();

        imageView.setImageResource(R.drawable.ic_protect_wifi_48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        titleView.setText(R.string.v2_protect_wifi_card_title);
        messageView.setText(R.string.v2_protect_wifi_card_message);
        primaryButton.setText(R.string.v2_protect_data);
        secondaryButton.setVisibility(GONE);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the activity with the backward transition, then logs the click.
                UiUtils.startActivityBackward(v.getContext(), LaunchIntents.createMadIntent19(v.getContext()));
                AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_PROTECT_WIFI_PROTECT_DATA_CLICKED);
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.PROTECT_WIFI_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_PROTECT_WIFI_DISPLAYED);
    }
}
