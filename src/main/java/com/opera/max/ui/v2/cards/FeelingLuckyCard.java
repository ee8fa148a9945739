/*
 * Shows a card that offers a random extra time refill on the savings timer meter, scored only when
 * that meter can be refilled. The provider scores the card, and its bindView passes the meter and
 * timeline mode to configure. Those two fields then steer the click handler set up in init. A
 * click grants the refill, logs the click and launches an activity whose argument depends on
 * whether the timeline is in mobile mode.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.boost.Meters;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.LaunchIntents;

public class FeelingLuckyCard extends CardBase {
    public static CardFactory.CardProvider cardRule = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timelineMode) {
            // Scores 0.5 only for the savings timer meter, and only when canRefill() on that meter
            // returns true.
            if (meterId == MeterId.SavingsTimerMeter
                    && Meters.getInstance().getSavingsTimerMeter().canRefill())
                return 0.5f;
            return 0.0f;
        }

        // The view passed in must be a FeelingLuckyCard, or the cast throws.
        @Override
        public void bindView(View view, MeterId meterId, TimelineDataMode timelineMode) {
            ((FeelingLuckyCard) view).configure(meterId, timelineMode);
        }
    };

    /**
     * Defaults to the savings timer meter so a click works even before configure runs;
     * timelineMode has no default and stays null until configure.
     */
    private MeterId meterType = MeterId.SavingsTimerMeter;
    private TimelineDataMode timelineMode;

    @Keep
    public FeelingLuckyCard(Context context) {
        super(context);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FeelingLuckyCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Called from the provider's bindView. It only stores the two values, which the click handler
     * reads when the button is clicked.
     */
    public void configure(MeterId meterType, TimelineDataMode timelineMode) {
        this.meterType = meterType;
        this.timelineMode = timelineMode;
    }

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.dice);
        imageView.setBackgroundResource(R.drawable.v2_card_start_green);
        titleView.setText(R.string.v2_feeling_lucky_card_title);
        messageView.setText(R.string.v2_feeling_lucky_card_message);
        primaryButton.setText(R.string.v2_add_time);
        secondaryButton.setVisibility(GONE);
        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // For any other meter type the click does nothing at all: no refill, no event and
                // no activity.
                if (meterType == MeterId.SavingsTimerMeter) {
                    Meters.getInstance().getSavingsTimerMeter().grantRandomRefill();
                    AnalyticsTracker.trackUiEvent(getContext(),
                            AnalyticsTracker.AnalyticsEvent.CARD_FEELING_LUCKY_CLICKED);
                    // Mobile mode passes 11 to createMadIntent. Every other mode passes 12,
                    // including a null timelineMode before configure has run.
                    v.getContext().startActivity(TimelineDataMode.Mobile == timelineMode
                            ? LaunchIntents.createMadIntent(getContext(), 11)
                            : LaunchIntents.createMadIntent(getContext(), 12));
                }
            }
        });

        // The shown state and the display event are recorded in init, separately from any click.
        PromptTracker.getInstance().markShown(PromptTracker.PromptType.FEELING_LUCKY_CARD);
        AnalyticsTracker.trackUiEvent(getContext(),
                AnalyticsTracker.AnalyticsEvent.CARD_FEELING_LUCKY_DISPLAYED);
    }
}
