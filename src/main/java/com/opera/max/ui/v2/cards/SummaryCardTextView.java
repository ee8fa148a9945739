package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Usage figure of the summary card. A changed value can be shown with a short pulse.
 */
public class SummaryCardTextView extends TextView {

    public SummaryCardTextView(Context context) {
        super(context);
    }

    public SummaryCardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * With scale set, the text grows to 115% and back over 300 ms after it is replaced.
     */
    public void setText(CharSequence text, BufferType type, boolean scale) {
        setText(text, type);
        if (scale) {
            animate().cancel();
            setScaleX(1.15f);
            setScaleY(1.15f);
            animate().scaleX(1f).scaleY(1f).setDuration(300).start();
        }
    }
}
