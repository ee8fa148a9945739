/*
 * Timeline row for an operator co-branding being switched on or off. The time stamp is refreshed
 * on every update when its text differs. Title, summary, logo and segment are rebuilt only when
 * the item, lastTop or highlighted differ from the previous call, which the last three fields
 * record after each update.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

public class TimelineItemCoBrandingStateChange extends LinearLayout {

    private TextView stampView;
    private TextView titleView;
    private TextView summaryView;
    private ImageView logoView;
    private TimelineSegment segment;
    /**
     * Read once at inflation and used for the dot fill and, when the row is not highlighted, for
     * its outline.
     */
    private int inactiveColor;
    private TimelineItems.CoBrandingItem cobrandingState;
    private boolean lastSelected;
    private boolean lastHighlighted;

    public TimelineItemCoBrandingStateChange(Context context) {
        super(context);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemCoBrandingStateChange(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inactiveColor = TimelineResources.getInstance(getContext()).colorFor(TimelineResources.DataState.INACTIVE);
        stampView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_stamp);
        segment = (TimelineSegment)findViewById(R.id.v2_timeline_item_segment);
        titleView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_title);
        summaryView = (TextView)findViewById(R.id.v2_timeline_item_cobranding_summary);
        logoView = (ImageView)findViewById(R.id.v2_timeline_item_cobranding_logo);
    }

    public void update(TimelineItems.CoBrandingItem item, boolean lastTop, boolean highlighted) {
        SpannableString formatted = LocaleUtils.formatTime(getContext(), item.getStartTime(),
                R.style.v2_text_appearance_timeline_stamp_time_designator);
        if (!StringUtils.isEqual(formatted.toString(), stampView.getText().toString())) {
            stampView.setText(formatted, TextView.BufferType.SPANNABLE);
        }

        // A null cobrandingState means nothing has been bound yet, so the first update always
        // rebuilds.
        if (cobrandingState == null || lastSelected != lastTop || lastHighlighted != highlighted
                || !item.isSameAs(cobrandingState)) {

            // A highlighted row gets no outline color (0); otherwise the outline uses the inactive
            // color.
            int outlineColor = highlighted ? 0 : inactiveColor;

            OperatorInfo prevOperator = item.getPreviousOperator();
            OperatorInfo operator = item.getOperator();

            // Turning off shows the previous operator's name and inactive logo; turning on shows
            // the current operator's name and normal logo.
            if (item.isTurnedOff()) {
                segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
                        TimelineResources.DataState.INACTIVE, inactiveColor, outlineColor));

                String title = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_off_title),
                        prevOperator.getName(""));
                titleView.setText(title);
                summaryView.setText(R.string.v2_timeline_cobranding_item_off_summary);
                logoView.setImageDrawable(prevOperator.getInactiveLogo(null));
            } else {
                segment.setProps(TimelineSegment.SegmentProps.ofDotCenter(getContext(),
                        TimelineResources.DataState.INACTIVE, inactiveColor, outlineColor));

                String title = String.format(getResources().getString(R.string.v2_timeline_cobranding_item_on_title),
                        operator.getName(""));
                titleView.setText(title);
                summaryView.setText(R.string.v2_timeline_cobranding_item_on_summary);
                logoView.setImageDrawable(operator.getLogo(null));
            }
        }

        // Recorded on every call, even when nothing was rebuilt, so the next update compares
        // against the latest arguments.
        cobrandingState = item;
        lastSelected = lastTop;
        lastHighlighted = highlighted;
    }
}
