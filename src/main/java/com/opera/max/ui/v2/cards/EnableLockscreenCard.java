/*
 * Shows a card that asks the user to turn on the lockscreen feature, offered only on phones, only
 * for the savings timer meter, and only while that setting is off. The static provider scores the
 * card for the feed. init fills the shared card layout and wires the button to open the lockscreen
 * preference. The CardLifecycle callbacks let the card remove itself: onCreate stores the host,
 * and each onResume asks that host to drop the card once the setting is on.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;

public class EnableLockscreenCard extends CardBase implements CardLifecycle {
    /**
     * Scores 0.5 only when all three checks pass and 0 otherwise, so a tablet resource
     * configuration never gets this card. bindView leaves the view exactly as init built it.
     */
    public static CardFactory.CardProvider cardRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelineMode) {
            if (meterId == MeterId.SavingsTimerMeter
                    && !context.getResources().getBoolean(R.bool.v2_isTablet)
                    && !BoostSettings.getInstance(context).lockscreenEnabled.get())
                return 0.5f;
            return 0.0f;
        }

        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timelineMode) {
        }
    };

    /**
     * Set by onCreate and null until then; while it is null, requestRemoval does nothing.
     */
    private Object host;

    @Keep
    public EnableLockscreenCard(Context context) {
        super(context);
    }

    public EnableLockscreenCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnableLockscreenCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public EnableLockscreenCard(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.winder);
        imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        titleView.setText(R.string.v2_enable_lockscreen_card_title);
        messageView.setText(R.string.v2_enable_lockscreen_card_message);
        primaryButton.setText(R.string.v2_turn_on);
        secondaryButton.setVisibility(GONE);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesActivity.startAtPreference(getContext(),
                        "v2_pref_lockscreen_recharge");
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsTracker.AnalyticsEvent.CARD_ENABLE_LOCKSCREEN_CLICKED);
            }
        });

        // Each init call records the prompt as shown and logs a display event, whether or not the
        // button is ever clicked.
        PromptTracker.getInstance().markShown(PromptTracker.PromptType.ENABLE_LOCKSCREEN_CARD);
        AnalyticsTracker.trackUiEvent(getContext(),
                AnalyticsTracker.AnalyticsEvent.CARD_ENABLE_LOCKSCREEN_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        // Re-checked on every resume, so a user who comes back from the preferences screen with
        // the setting turned on sees the card go away.
        if (BoostSettings.getExistingInstance().lockscreenEnabled.get())
            requestRemoval();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Removal needs a host that implements CardHost, and a null or other host leaves the card in
     * place. The request is posted so it runs after the current callback returns rather than
     * inside it.
     */
    private void requestRemoval() {
        if (host instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(EnableLockscreenCard.this);
                }
            });
        }
    }
}
