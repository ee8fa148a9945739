/*
 * Prompt card that asks for usage access through ForegroundAppMonitor, shown only while the
 * monitor is supported and access is missing. Tapping the card waits 250 ms, records the click and
 * requests access. Each onResume checks again and, once access is granted, asks the host to remove
 * the card. A hand animation loops only while the card is attached and its window has focus.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.ForegroundAppMonitor;

public class UsageAccessCard extends FrameLayout implements CardLifecycle {
    /**
     * Set by onCreate, and used only if it is a CardHost.
     */
    private Object host;
    private AnimationDrawable handAnimation;

    @Keep
    public UsageAccessCard(Context context) {
        super(context);
        initView();
    }

    public UsageAccessCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UsageAccessCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @SuppressLint("NewApi")
    public UsageAccessCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_usage_access, this, true);
        ImageView handView = (ImageView) findViewById(R.id.v2_card_usage_access_hand_animation);
        // The image's drawable must be an AnimationDrawable, or this cast throws during
        // construction.
        handAnimation = (AnimationDrawable) handView.getDrawable();

        findViewById(R.id.v2_card_usage_access_overlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.trackUiEvent(view.getContext(), AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_CARD_CLICKED);
                        ForegroundAppMonitor.getInstance().requestUsageAccess(true);
                    }
                }, 250);
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.USAGE_ACCESS_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.USAGE_ACCESS_CARD_DISPLAYED);
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance();
        if (monitor.isSupported()) {
            // Removal happens only when the monitor is supported and access is now granted;
            // otherwise the card stays.
            if (monitor.hasUsageAccess())
                requestRemoval();
        }
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    private void requestRemoval() {
        // A host that is null or not a CardHost gets no request. The request is posted, so it runs
        // on a later message-loop pass, after onResume has returned.
        if (host instanceof CardHost) {
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(UsageAccessCard.this);
                }
            });
        }
    }

    /**
     * Loops while focused; when stopped, it is switched to one-shot before stop is called.
     */
    private void setAnimating(boolean animating) {
        if (animating) {
            handAnimation.setOneShot(false);
            handAnimation.start();
        } else {
            handAnimation.setOneShot(true);
            handAnimation.stop();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts only if the window already has focus at attach time; later focus changes are
        // handled by onWindowFocusChanged.
        setAnimating(hasWindowFocus());
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAnimating(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        setAnimating(hasWindowFocus);
    }

    public static CardFactory.CardProvider provider = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode dataMode) {
            ForegroundAppMonitor monitor = ForegroundAppMonitor.getInstance();
            // Score 1 while the monitor is supported and access is missing, otherwise 0. The
            // inherited createView builds this card through its Context constructor.
            return monitor.isSupported() && !monitor.hasUsageAccess() ? 1 : 0;
        }
    };
}
