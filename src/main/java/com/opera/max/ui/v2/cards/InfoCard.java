/*
 * A horizontal card view that inflates its own layout of an image, a message and two text buttons,
 * and provides setters for each. Every constructor calls init, so the child views exist before any
 * setter runs. Subclasses can override init and use the protected fields.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

public class InfoCard extends LinearLayout {
    protected ImageView image;
    protected TextView message;
    protected TextView secondaryButton;
    protected TextView primaryButton;

    @SuppressLint("NewApi")
    public InfoCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public InfoCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public InfoCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoCard(Context context) {
        super(context);
        init(context);
    }

    protected void init(Context context) {
        setOrientation(HORIZONTAL);

        // Inflated with attachToRoot set to true, so the returned view is this layout itself and
        // the lookups below search its new children.
        View view = LayoutInflater.from(context).inflate(R.layout.v2_card_info, this, true);
        image = (ImageView) view.findViewById(R.id.v2_card_info_image);
        message = (TextView) view.findViewById(R.id.v2_card_info_message);
        // The start button is used as the secondary button and the end button as the primary one.
        secondaryButton = (TextView) view.findViewById(R.id.v2_card_info_button_start);
        primaryButton = (TextView) view.findViewById(R.id.v2_card_info_button_end);
    }

    public void setImage(int resId) {
        image.setImageResource(resId);
    }

    public void setMessage(int resId) {
        // Resolves the resource to a plain String, which drops any styling in it; setStyledMessage
        // keeps spans.
        message.setText(getContext().getString(resId));
    }

    public void setStyledMessage(final CharSequence text) {
        // The SPANNABLE buffer type lets the text's spans be kept and changed after it is set.
        message.setText(text, TextView.BufferType.SPANNABLE);
    }

    public void setSecondaryButtonText(final CharSequence text) {
        secondaryButton.setText(text);
    }

    public void setPrimaryButtonText(final CharSequence text) {
        primaryButton.setText(text);
    }
}
