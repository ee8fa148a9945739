/*
 * Card asking the user to reconnect, built on CardBase with the disconnected-cloud image and a
 * single Connect button. getScore returns 1 while DataSaverState reports enabled and 0 otherwise.
 * updatePrimaryColor swaps the image background between blue for the mobile timeline and teal for
 * any other.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.DataSaverState;

public class ConnectVpnCard extends CardBase {

    public static float getScore(Context context) {
        float score;
        if (!DataSaverState.getInstance(context).isEnabled())
            score = 0f;
        else score = 1f;
        return score;
    }

    @Keep
    public ConnectVpnCard(Context context) {
        super(context);
    }

    public ConnectVpnCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConnectVpnCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ConnectVpnCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init() {
        super.init();
        imageView.setImageResource(R.drawable.v2_cloud_disconnected_48);
        // Blue is the starting color until updatePrimaryColor is called.
        imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        titleView.setText(R.string.v2_connect_vpn_card_title);
        messageView.setText(R.string.v2_timeline_widget_disconnected_message);
        primaryButton.setText(R.string.v2_connect);
        secondaryButton.setVisibility(GONE);
    }

    public void updatePrimaryColor(TimelineDataMode timeline) {
        // Both and a null timeline take the teal branch.
        if (timeline == TimelineDataMode.Mobile)
            imageView.setBackgroundResource(R.drawable.v2_card_start_blue);
        else
            imageView.setBackgroundResource(R.drawable.v2_card_start_teal);
    }
}
