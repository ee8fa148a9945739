/*
 * Notice row that shows an icon and a text, both set as resource ids through setContent once
 * inflation has found the two child views.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

/**
 * Notice at the top of the first group, such as "no connection".
 */
public class TimelineItemTopState extends LinearLayout {
    private ImageView iconView;
    private TextView textView;

    public TimelineItemTopState(Context context) {
        super(context);
    }

    public TimelineItemTopState(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineItemTopState(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView) findViewById(R.id.v2_timeline_item_top_state_icon);
        textView = (TextView) findViewById(R.id.v2_timeline_item_top_state_text);
    }

    /**
     * Both arguments are resource ids, not literal values; each call replaces the icon and text
     * shown.
     */
    public void setContent(int iconRes, int textRes) {
        iconView.setImageResource(iconRes);
        textView.setText(textRes);
    }
}
