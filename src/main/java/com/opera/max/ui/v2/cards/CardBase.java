/*
 * Base layout for simple cards: it inflates a shared layout holding an image, a title, a message
 * and two buttons, and exposes them to subclasses. Every constructor calls init(). A subclass that
 * overrides init() must call super.init() first, and its override runs before the subclass's own
 * field initializers and constructor body.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.R;

public class CardBase extends LinearLayout {

    /**
     * Filled by init(), and null until super.init() has run.
     */
    protected ImageView imageView;
    protected TextView titleView;
    protected TextView messageView;
    protected Button primaryButton;
    protected Button secondaryButton;

    public CardBase(Context context) {
        super(context);
        init();
    }

    public CardBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public CardBase(Context context, AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_base, this, true);
        imageView = (ImageView) findViewById(R.id.v2_card_image);
        titleView = (TextView) findViewById(R.id.v2_card_title);
        messageView = (TextView) findViewById(R.id.v2_card_message);
        primaryButton = (Button) findViewById(R.id.v2_card_primary_button);
        secondaryButton = (Button) findViewById(R.id.v2_card_secondary_button);
    }

    public void setPrimaryButtonOnClickListener(OnClickListener listener) {
        setPrimaryButtonOnClickListener(listener, true);
    }

    // The click is delivered with a short delay; overlay selects the whole card instead of the button.
    public void setPrimaryButtonOnClickListener(final OnClickListener listener, boolean overlay) {
        // Example: the one-argument form passes true, so the overlay over the whole card takes the
        // click instead of the button.
        View v = overlay ? findViewById(R.id.v2_card_base_overlay) : primaryButton;
        v.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener receives the clicked view, either the overlay or the button, 250 ms
                // after the tap on the view's message queue.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onClick(v);
                    }
                }, 250);
            }
        });
    }

    public void setSecondaryButtonOnClickListener(OnClickListener listener) {
        // Unlike the primary button, this listener is set directly on the button with no delay.
        secondaryButton.setOnClickListener(listener);
    }
}
