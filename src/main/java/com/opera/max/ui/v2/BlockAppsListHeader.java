/*
 * Shows a gray InfoCard header above a block-apps list, with a help button and an acknowledgement
 * button. Their clicks go to an OnHeaderActionListener set by setOnHeaderActionListener.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.InfoCard;

public class BlockAppsListHeader extends InfoCard {

	public interface OnHeaderActionListener {
		void onHelp();
		void onOk();
	}

	private OnHeaderActionListener listener;

	@SuppressLint("NewApi")
	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public BlockAppsListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BlockAppsListHeader(Context context) {
		super(context);
	}

	/**
	 * Labels and listeners are set after super.init, which provides the image and both buttons.
	 */
	@Override
	protected void init(Context context) {
		super.init(context);

		image.setBackgroundResource(R.drawable.v2_card_gray_start);
		secondaryButton.setText(R.string.v2_pref_help_header);
		primaryButton.setText(R.string.v2_ok_got_it);

		secondaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks are ignored until a listener has been set.
				if (listener != null)
					listener.onHelp();
			}
		});

		primaryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onOk();
			}
		});
	}

	public void setOnHeaderActionListener(OnHeaderActionListener listener) {
		this.listener = listener;
	}
}
