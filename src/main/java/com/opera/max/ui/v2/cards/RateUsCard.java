/*
 * Shows a card asking the user to rate the app. The provider gives 0.75 only after every gate
 * passes: the app is not yet rated, no preinstall config hides the card, the main screen has been
 * shown at least five times, at least 72 hours have passed since the card was last shown, and the
 * stored feedback version differs from the current app version. The primary button opens the
 * app-store page for this package. While resumed, the card asks its host to remove it once the
 * rated flag is set or the feedback version matches.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.BitFlags;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.PreinstallHandler;

import java.util.Arrays;
import java.util.List;

public class RateUsCard extends CardBase implements CardLifecycle {

    public static CardFactory.CardProvider rateUsRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelinePeriod) {
            if (BoostSettings.getInstance(context).rated.get()) return 0f;
            if (!isNotPreinstalled(context)) return 0f;

            PromptTracker tracker = PromptTracker.getInstance();

            // the main screen should have been shown at least 5 times
            if (tracker.getShowCount(PromptTracker.PromptType.MAIN_SCREEN) < 5) return 0f;

            // if card was displayed before, we should wait 72 hrs before showing next time
            long cardRepeatDelay = 72 * 60 * 60 * 1000L;

            // For example, a card last shown 48 hours ago still has shown time plus 72 hours in
            // the future, so it scores 0; after 73 hours this test passes. A card that was never
            // shown skips the time test.
            if (tracker.wasShown(PromptTracker.PromptType.RATE_US_CARD) &&
                    System.currentTimeMillis() < tracker.getLastShownTime(PromptTracker.PromptType.RATE_US_CARD) + cardRepeatDelay) return 0f;

            // skip when the stored version matches the current one
            int currentVersion = BitFlags.getAppVersion();
            // The stored value is narrowed to int before it is compared with the current version.
            int feedbackVersion = (int) BoostSettings.getInstance(context).feedbackVersion.get();
            if (currentVersion == feedbackVersion) return 0f;

            return 0.75f;
        }

        @Override
        public List<CardFactory.CardType> getRelatedTypes() {
            return Arrays.asList(CardFactory.CardType.Share);
        }
    };

    /**
     * True when the app is not preinstalled, or when it is preinstalled but the config does not
     * set hideRateUs.
     */
    private static boolean isNotPreinstalled(Context context) {
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(context);
        return !preinstallHandler.isPreinstalled() || !preinstallHandler.getConfig().hideRateUs;
    }

    private Object listener;

    @Keep
    public RateUsCard(Context context) {
        super(context);
    }

    public RateUsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateUsCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RateUsCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.ic_rate_us_52x110);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_rate_us_card_title);
        messageView.setText(R.string.v2_rate_us_card_message);
        primaryButton.setText(R.string.v2_rate_5_stars);
        secondaryButton.setVisibility(GONE);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareHelper.openAppStore(getContext(), getContext().getPackageName());

                AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_RATE_US_RATE_5_STARS_CLICKED);
            }
        });

        // Marking the card shown at construction starts the 72-hour wait that the provider checks.
        PromptTracker.getInstance().markShown(PromptTracker.PromptType.RATE_US_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_RATE_US_DISPLAYED);
    }

    @Override
    public void onCreate(Object listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        // Repeats two of the provider's gates, so the card is removed on the next resume once
        // either becomes true while it is on screen.
        if (BoostSettings.getInstance(getContext()).rated.get() ||
                BitFlags.getAppVersion() == (int) BoostSettings.getInstance(getContext()).feedbackVersion.get()) {
            requestRemovalIfRated();
        }
    }

    /**
     * Acts only when the host is a CardHost. Posting makes the removal run after onResume returns.
     */
    private void requestRemovalIfRated() {
        if (listener instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost)listener).requestCardRemoval(RateUsCard.this);
                }
            });
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }
}
