/*
 * Disconnected-state card built on InfoCard, showing the disconnected-cloud image with Hide and
 * Connect buttons whose listeners are attached by callers. init(Context) runs InfoCard's version
 * first and then sets the image and button texts. updatePrimaryColor picks a blue background for
 * the mobile timeline and teal for every other, including null.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;

public class DisconnectedCard extends InfoCard {

    public DisconnectedCard(Context context) {
        super(context);
    }

    public DisconnectedCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisconnectedCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @SuppressLint("NewApi")
    public DisconnectedCard(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        image.setImageResource(R.drawable.v2_cloud_disconnected_48);
        secondaryButton.setText(R.string.v2_hide);
        primaryButton.setText(R.string.v2_connect);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        // Set directly on the button, so it replaces any earlier listener and fires with no delay.
        secondaryButton.setOnClickListener(listener);
    }

    public void setOnConnectClickListener(OnClickListener listener) {
        primaryButton.setOnClickListener(listener);
    }

    /**
     * Hides only the Connect button; the Hide button stays.
     */
    public void hideConnectButton() {
        primaryButton.setVisibility(GONE);
    }

    public void updatePrimaryColor(TimelineDataMode timeline) {
        if (timeline == TimelineDataMode.Mobile)
            image.setBackgroundResource(R.drawable.v2_card_start_blue);
        else
            image.setBackgroundResource(R.drawable.v2_card_start_teal);
    }

}
