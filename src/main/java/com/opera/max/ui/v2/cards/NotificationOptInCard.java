/*
 * Shows a card that invites the user to pin the status notification; tapping its overlay opens the
 * preference screen at that setting after a short delay. The provider gives 0 once the
 * notification is pinned, or when the app is preinstalled and its config hides the opt-in.
 * Otherwise the score is lowered for 24 hours after the card was last shown. Construction marks
 * the card shown, so each display restarts that window. While resumed, the card asks its host to
 * remove it once the notification becomes pinned.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.PreferencesActivity;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.PreinstallHandler;

public class NotificationOptInCard extends FrameLayout implements CardLifecycle {
    public static CardFactory.CardProvider optInRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelinePeriod) {
            if (!VpnSettings.getNotificationState().isPinned()) {
                PreinstallHandler preinstall = PreinstallHandler.getInstance(context);
                if (!preinstall.isPreinstalled() || !preinstall.getConfig().hideNotificationOptIn) {
                    final long showInterval = 24 * 60 * 60 * 1000L;
                    long lastShown = PromptTracker.getInstance().getLastShownTime(
                            PromptTracker.PromptType.NOTIFICATION_OPT_IN_CARD);
                    return lastShown + showInterval > System.currentTimeMillis() ? 0.25f : 0.5f;
                }
            }
            return 0f;
        }
    };

    private Object listener;

    @Keep
    public NotificationOptInCard(Context context) {
        super(context);
        initViews();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public NotificationOptInCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_notification_opt_in, this, true);

        findViewById(R.id.v2_card_notification_opt_in_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Waits 250 ms before opening the preference screen and logging the click.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PreferencesActivity.startAtPreference(getContext(), "v2_pref_persistent_notification");
                        AnalyticsTracker.trackUiEvent(getContext(),
                                AnalyticsTracker.AnalyticsEvent.CARD_NOTIFICATION_OPT_IN_CLICKED);
                    }
                }, 250);
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.NOTIFICATION_OPT_IN_CARD);
        AnalyticsTracker.trackUiEvent(getContext(),
                AnalyticsTracker.AnalyticsEvent.CARD_NOTIFICATION_OPT_IN_DISPLAYED);
    }

    /**
     * Keeps the object the card framework passes in; removal requests go through it.
     */
    @Override
    public void onCreate(Object listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        // Checked on each resume, so pinning the notification in settings and then returning
        // removes the card.
        if (VpnSettings.getNotificationState().isPinned()) {
            requestRemovalIfOptedIn();
        }
    }

    /**
     * Does nothing unless the listener is a CardHost. The request is posted, so it runs after the
     * current lifecycle call returns instead of inside it.
     */
    private void requestRemovalIfOptedIn() {
        if (listener instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost)listener).requestCardRemoval(NotificationOptInCard.this);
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
