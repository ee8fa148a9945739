/*
 * A card that offers sharing. init fills the shared image, title and message views and a single
 * primary button from resources, records the share prompt as shown, and logs a display event.
 * Pressing the button opens the share dialog and logs a click. The dialog uses the activity given
 * to setupShareContext or, if none was given, the FragmentActivity found by unwrapping the view's
 * context. The static descriptor gives the card a fixed score and names RateUs as its one related
 * type.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.Keep;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.ShareDialog;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;

import java.util.Arrays;
import java.util.List;

public class ShareCard extends CardBase {

    @Keep
    public ShareCard(Context context) {
        super(context);
    }

    public ShareCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShareCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ShareCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Set by setupShareContext. While it is null, the click handler falls back to getActivity().
     * shareId goes to ShareDialog.show unchanged and stays 0 if setupShareContext is never called.
     */
    private FragmentActivity shareActivity;
    private long shareId;

    @Override
    protected void init() {
        super.init();

        imageView.setImageResource(R.drawable.ic_trophy_white_48);
        imageView.setBackgroundResource(R.drawable.v2_card_start_purple);

        titleView.setText(R.string.v2_share_card_title);
        messageView.setText(R.string.v2_share_card_message);

        primaryButton.setText(R.string.v2_label_share);
        secondaryButton.setVisibility(GONE);

        setPrimaryButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = (shareActivity != null ? shareActivity : getActivity());
                // If no activity can be found, the click does nothing and no click event is
                // logged.
                if (activity != null) {
                    ShareDialog.show(activity, shareId, false);
                    AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_SHARE_SHARE_CLICKED);
                }
            }
        });

        PromptTracker.getInstance().markShown(PromptTracker.PromptType.SHARE_CARD);

        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.CARD_SHARE_DISPLAYED);
    }

    public void setupShareContext(FragmentActivity fragmentActivity, long shareId) {
        shareActivity = fragmentActivity;
        this.shareId = shareId;
    }

    private FragmentActivity getActivity() {
        // Walks the ContextWrapper chain through getBaseContext until it reaches a
        // FragmentActivity. A context that is neither ends the walk, and the method returns null.
        for (Context context = getContext(); context != null; ) {
            if (context instanceof FragmentActivity)
                return (FragmentActivity) context;
            else if (context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            else
                break;
        }

        return null;
    }

    public static CardFactory.CardProvider descriptor = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode dataMode) {
            // Constant score, independent of context, meter and data mode.
            return 0.5f;
        }

        @Override
        public List getRelatedTypes() {
            return Arrays.asList(CardFactory.CardType.RateUs);
        }
    };
}
