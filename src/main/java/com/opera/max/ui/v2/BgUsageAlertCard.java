/*
 * Presents a background-usage alert as an InfoCard, with Ignore and Block buttons that forward
 * clicks to an OnCardActionListener set by setOnCardActionListener. updateAppearance recolors the
 * Block button and the image background for the mobile or Wi-Fi data mode.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.InfoCard;
import com.opera.max.ui.v2.timeline.TimelineDataMode;

public class BgUsageAlertCard extends InfoCard {

	public interface OnCardActionListener {
		void onIgnore();
		void onBlock();
	}

	private OnCardActionListener listener;

	@SuppressLint("NewApi")
	public BgUsageAlertCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BgUsageAlertCard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BgUsageAlertCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BgUsageAlertCard(Context context) {
		super(context);
	}

	/**
	 * Runs through super.init, after which the image and buttons used here are available.
	 */
	@Override
	protected void init(Context context) {
		super.init(context);

		image.setImageResource(R.drawable.v2_background_usage_56);
		secondaryButton.setText(R.string.v2_ignore);
		primaryButton.setText(R.string.v2_block);

		secondaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no listener set, a click does nothing.
				if (listener != null) {
					listener.onIgnore();
				}
			}
		});

		primaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener != null) {
					listener.onBlock();
				}
			}
		});
	}

	public void setOnCardActionListener(OnCardActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Only Mobile and Wifi change the look; any other mode, such as Both, leaves the current
	 * colors unchanged.
	 */
	public void updateAppearance(TimelineDataMode dataMode) {
		if (dataMode == TimelineDataMode.Mobile) {
			primaryButton.setTextColor(getResources().getColor(R.color.v2_material_blue_primary));
			image.setBackgroundResource(R.drawable.v2_card_start_blue);
		} else if (dataMode == TimelineDataMode.Wifi) {
			primaryButton.setTextColor(getResources().getColor(R.color.v2_material_teal_primary));
			image.setBackgroundResource(R.drawable.v2_card_start_teal);
		}
	}
}
