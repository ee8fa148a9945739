/*
 * Timeline row that shows one ad. After inflation it finds its ad container and draws its segment
 * as a dotted line in the inactive colour. update hands an AdItem's ad and style to that
 * container.
 */
package com.opera.max.ui.v2.timeline;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.AdContainer;

public class TimelineItemAds extends LinearLayout {

	/**
	 * Null until onFinishInflate runs, so update must only be called on an inflated row.
	 */
	private AdContainer adContainer;

	public TimelineItemAds(Context context) {
		super(context);
	}

	public TimelineItemAds(Context context, AttributeSet attrs){
		super(context, attrs);
	}

	public TimelineItemAds(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	@TargetApi(21)
	public TimelineItemAds(Context context, AttributeSet attrs, int defStyle, int defStyleRes){
		super(context, attrs, defStyle, defStyleRes);
	}

	@Override
	protected void onFinishInflate(){
		super.onFinishInflate();

		adContainer = (AdContainer) findViewById(R.id.v2_timeline_item_ad_container);

		// The segment gets the same dotted inactive line for every ad row; it is set once here
		// rather than per update.
		TimelineSegment segment = (TimelineSegment) findViewById(R.id.v2_timeline_item_segment);
		segment.setProps(TimelineSegment.SegmentProps.ofLine(TimelineSegment.LineStyle.DOTTED,
				TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE)));
	}

	public void update(TimelineItems.AdItem adItem){
		// The ad is set before its style, in that order, for each update.
		adContainer.setAd(adItem.getAd());
		adContainer.setStyle(adItem.getStyle());
	}
}
