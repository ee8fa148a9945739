/*
 * A large, tappable timeline prompt whose text and images follow the data mode. init inflates the
 * layout, sets the Mobile look by default, and counts the card as shown. The placement provider
 * then calls updateMode with the real data mode, which restyles the card and replaces the
 * overlay's click listener. A tap then opens a timeline screen through LaunchIntents after a short
 * delay.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.cards.CardFactory.CardProvider;
import com.opera.max.ui.v2.cards.CardFactory.CardType;
import com.opera.max.ui.v2.cards.CardFactory.DefaultCardProvider;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.LaunchIntents;

import java.util.Arrays;
import java.util.List;

public class SeeTimelineBigCard extends FrameLayout {
    /**
     * Scores 0.5 when the saved timeline position for this data mode has expired, otherwise 0. It
     * lists SeeTimeline as a related type, linking the two prompts.
     */
    public static CardProvider placement = new DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId boostMode, TimelineDataMode dataMode) {
            if (TimeSpan.isExpired(BoostSettings.getInstance(context).getTimelinePosition(dataMode)))
                return 0.5f;

            return 0f;
        }

        @Override
        public void bindView(View view, MeterId boostMode, TimelineDataMode dataMode) {
            ((SeeTimelineBigCard) view).updateMode(dataMode);
        }

        @Override
        public List<CardType> getRelatedTypes() {
            return Arrays.asList(CardType.SeeTimeline);
        }
    };

    protected ImageView imageView;
    protected TextView titleView;

    @Keep
    public SeeTimelineBigCard(Context context) {
        super(context);
        init();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeeTimelineBigCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so lint is silenced here;
     * this constructor must only be called on devices that have it.
     */
    @SuppressLint("NewApi")
    public SeeTimelineBigCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Shared by all constructors. The views must be looked up before updateMode, which writes to
     * them, and Mobile is only the default until bindView supplies the real mode.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_see_timeline_big, this, true);
        imageView = (ImageView) findViewById(R.id.v2_card_see_timeline_big_image);
        titleView = (TextView) findViewById(R.id.v2_card_see_timeline_big_message);
        updateMode(TimelineDataMode.Mobile);

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.SEE_TIMELINE_BIG_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsEvent.CARD_SEE_TIMELINE_BIG_DISPLAYED);
    }

    /**
     * Each call replaces the overlay listener, so the captured dataMode is always the most recent
     * one. Wifi gets turquoise artwork; every other mode gets the mobile text and blue artwork.
     */
    public void updateMode(final TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            titleView.setText(R.string.v2_see_timeline_card_big_mobile_message);
            imageView.setBackgroundResource(R.drawable.v2_card_top_background_blue);
            imageView.setImageResource(R.drawable.v2_card_see_timeline_big_mobile);
        } else {
            titleView.setText(R.string.v2_see_timeline_card_big_wifi_message);
            imageView.setBackgroundResource(R.drawable.v2_card_top_background_turquoise);
            imageView.setImageResource(R.drawable.v2_card_see_timeline_big_wifi);
        }

        View overlay = findViewById(R.id.v2_card_see_timeline_big_overlay);
        overlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is logged and the screen opened 250 ms after the tap, through the
                // card's handler.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Context context = view.getContext();
                        AnalyticsTracker.trackUiEvent(context, AnalyticsEvent.CARD_SEE_TIMELINE_BIG_CLICKED);
                        // Wifi selects id 24 and any other mode selects 23, which is passed to
                        // LaunchIntents to build the intent.
                        int madId = (dataMode == TimelineDataMode.Wifi) ? 24 : 23;
                        Intent intent = LaunchIntents.createMadIntent(context, madId);
                        UiUtils.startActivityBackward(context, intent);
                    }
                }, 250);
            }
        });
    }
}
