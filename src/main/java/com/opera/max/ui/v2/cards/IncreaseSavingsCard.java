/*
 * Shows a card that urges the user to raise savings when, for the current timeline mode, savings
 * are off or any of the image, video or audio quality settings is not 3. The provider scores the
 * card with that check and passes the mode to setMode in bindView. The card keeps that mode and
 * the host given in onCreate. On each onResume it repeats the check for the stored mode and asks
 * the host to remove the card once nothing is incomplete. The button opens the preferences screen.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.BoostSettings.BooleanSetting;
import com.opera.max.ui.v2.BoostSettings.IntSetting;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;

public class IncreaseSavingsCard extends CardBase implements CardLifecycle {
    public static CardFactory.CardProvider visibilityRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelineMode) {
            // Scores 0.5 when savings are incomplete for the mode and 0 otherwise. Any mode other
            // than Mobile is checked against the Wi-Fi settings.
            return !isSavingsIncomplete(context, timelineMode == TimelineDataMode.Mobile) ? 0.0f
                    : 0.5f;
        }

        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timelineMode) {
            ((IncreaseSavingsCard) view).setMode(timelineMode);
        }
    };

    /**
     * True if the savings switch is off or any of the three quality values differs from 3. For
     * example, mobile savings on with image 3, video 2 and audio 3 gives true. The check stops at
     * the first setting that fails.
     */
    private static boolean isSavingsIncomplete(Context context, boolean isMobile) {
        BoostSettings settings = BoostSettings.getInstance(context);
        if (isMobile) {
            return !settings.getBooleanSetting(BooleanSetting.MOBILE_SAVINGS)
                    || settings.getIntSetting(IntSetting.IMAGE_QUALITY_ON_MOBILE) != 3
                    || settings.getIntSetting(IntSetting.VIDEO_QUALITY_ON_MOBILE) != 3
                    || settings.getIntSetting(IntSetting.AUDIO_QUALITY_ON_MOBILE) != 3;
        } else {
            return !settings.getBooleanSetting(BooleanSetting.WIFI_SAVINGS)
                    || settings.getIntSetting(IntSetting.IMAGE_QUALITY_ON_WIFI) != 3
                    || settings.getIntSetting(IntSetting.VIDEO_QUALITY_ON_WIFI) != 3
                    || settings.getIntSetting(IntSetting.AUDIO_QUALITY_ON_WIFI) != 3;
        }
    }

    /**
     * Defaults to Mobile until setMode runs, so a card resumed before it is bound checks the
     * mobile settings.
     */
    private TimelineDataMode mode = TimelineDataMode.Mobile;
    /**
     * Null until onCreate runs; requestRemoval acts only if this is a CardHost.
     */
    private Object host;

    @Keep
    public IncreaseSavingsCard(Context context) {
        super(context);
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public IncreaseSavingsCard(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    void setMode(TimelineDataMode mode) {
        this.mode = mode;
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.ic_leaf_white_40x40);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_increase_savings_card_title);
        messageView.setText(R.string.v2_increase_savings_card_message);
        primaryButton.setText(R.string.v2_label_settings);
        secondaryButton.setVisibility(GONE);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the general preferences screen, not one preference. The card itself is
                // removed only at a later onResume, once the check passes.
                PreferencesActivity.start(getContext());
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsTracker.AnalyticsEvent.CARD_INCREASE_SAVINGS_SETTINGS_CLICKED);
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.INCREASE_SAVINGS_CARD);
        AnalyticsTracker.trackUiEvent(getContext(),
                AnalyticsTracker.AnalyticsEvent.CARD_INCREASE_SAVINGS_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        // Uses the stored mode, so this result matches the provider's score only if setMode
        // received the same mode.
        if (!isSavingsIncomplete(getContext(), mode == TimelineDataMode.Mobile))
            requestRemoval();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    /**
     * A host that is null or not a CardHost leaves the card shown. The runnable is posted, so it
     * runs after onResume returns and the host is not asked to remove a card during its own resume
     * call.
     */
    private void requestRemoval() {
        if (host instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(IncreaseSavingsCard.this);
                }
            });
        }
    }
}
