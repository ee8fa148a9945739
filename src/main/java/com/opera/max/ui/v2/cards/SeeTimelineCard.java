/*
 * A small CardBase prompt that links to the timeline for the current data mode. init sets the
 * Mobile text, blue background and a primary button that finishes the hosting activity. When the
 * placement provider calls setDataMode, it updates the message and background and replaces that
 * button action with one that opens a timeline screen. It shares its expiry-based score with
 * SeeTimelineBigCard and lists that card as related.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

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

public class SeeTimelineCard extends CardBase {
    public static CardProvider placement = new DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId boostMode, TimelineDataMode dataMode) {
            // Same rule as the big card: 0.5 when the timeline position for this data mode has
            // expired, otherwise 0.
            if (TimeSpan.isExpired(BoostSettings.getInstance(context).getTimelinePosition(dataMode)))
                return 0.5f;

            return 0f;
        }

        @Override
        public void bindView(View view, MeterId boostMode, TimelineDataMode dataMode) {
            ((SeeTimelineCard) view).setDataMode(dataMode);
        }

        @Override
        public List<CardType> getRelatedTypes() {
            return Arrays.asList(CardType.SeeTimelineBig);
        }
    };

    @Keep
    public SeeTimelineCard(Context context) {
        super(context);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SeeTimelineCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        // The base class's init must run first, because it provides imageView, titleView,
        // messageView and both buttons used below.
        super.init();

        imageView.setImageResource(R.drawable.ic_timeline_40x72);
        imageView.setBackgroundResource(R.drawable.v2_card_start_blue);

        titleView.setText(R.string.v2_see_timeline_card_title);
        messageView.setText(R.string.v2_see_timeline_card_mobile_message);

        primaryButton.setText(R.string.v2_see_details);
        secondaryButton.setVisibility(View.GONE);

        // This action applies only until setDataMode runs, because bindDetailsButton replaces it.
        // A card that is never bound therefore closes the hosting activity instead of opening the
        // timeline.
        setPrimaryButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.getActivity(getContext()).finish();
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.SEE_TIMELINE_CARD);
        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsEvent.CARD_SEE_TIMELINE_DISPLAYED);
    }

    /**
     * The three updates write to separate views and listeners, so their order does not matter.
     * Only Mobile counts as mobile; any other mode gets the Wifi text and teal background.
     */
    public void setDataMode(TimelineDataMode dataMode) {
        updateMessage(dataMode);
        updateBackground(dataMode);
        bindDetailsButton(dataMode);
    }

    private void updateMessage(TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            messageView.setText(R.string.v2_see_timeline_card_mobile_message);
        } else {
            messageView.setText(R.string.v2_see_timeline_card_wifi_message);
        }
    }

    private void updateBackground(TimelineDataMode dataMode) {
        if (dataMode == TimelineDataMode.Mobile) {
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        } else {
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
        }
    }

    /**
     * The chosen mode is captured when this runs, so a later setDataMode is needed to change the
     * target. Wifi selects id 24, any other mode 23. Unlike the big card, the activity starts
     * right away on click, and the analytics event is logged after it.
     */
    private void bindDetailsButton(final TimelineDataMode dataMode) {
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                int madId = (dataMode == TimelineDataMode.Wifi) ? 24 : 23;
                Intent intent = LaunchIntents.createMadIntent(getContext(), madId);
                UiUtils.startActivityBackward(getContext(), intent);
                AnalyticsTracker.trackUiEvent(getContext(),
                        AnalyticsEvent.CARD_SEE_TIMELINE_SEE_DETAILS_CLICKED);
            }
        });
    }
}
