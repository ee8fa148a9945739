/*
 * A gift icon in a LinearLayout. A tap opens the ad box intent from AdManager and reports to the
 * AppBox slot that the box was opened. The hint from the AppBox binding is drawn over the icon,
 * and hint changes trigger a redraw, but only while the view is attached.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.opera.max.R;
import com.opera.max.ads.AdInitializer;

public class GiftButton extends LinearLayout implements AppBoxManager.HintListener {


    private ImageView iconView;
    /**
     * Taken from the AppBox slot in each constructor before setUp, so it is never null when
     * drawing or attaching.
     */
    private final AppBoxManager.AppBoxBinding appBoxBinding;

    public GiftButton(Context context) {
        super(context);
        appBoxBinding = AppBoxManager.AppBoxSlot.AppBox.getBinding();
        setUp();
    }

    public GiftButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        appBoxBinding = AppBoxManager.AppBoxSlot.AppBox.getBinding();
        setUp();
    }

    public GiftButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appBoxBinding = AppBoxManager.AppBoxSlot.AppBox.getBinding();
        setUp();
    }

    @SuppressLint("NewApi")
    public GiftButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        appBoxBinding = AppBoxManager.AppBoxSlot.AppBox.getBinding();
        setUp();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (appBoxBinding.hasHint() && iconView != null) {
            AppBoxManager.getInstance(getContext()).drawHint(canvas, iconView, this);
        }
    }

    @Override
    public void onHintChanged() {
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening only while attached keeps a detached view from being redrawn on hint changes.
        appBoxBinding.setListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        appBoxBinding.setListener(null);
    }

    private void setUp() {
        // Ads are initialized when the view is built, before any tap asks for the box intent.
        AdInitializer.getInstance().initialize(getContext());
        setWillNotDraw(false);
        iconView = new ImageView(getContext());
        iconView.setImageResource(R.drawable.ic_gift_24);
        addView(iconView);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = com.opera.max.ads.AdManager.getInstance().getBoxIntent(getContext());
                UiUtils.startActivityForward(getContext(), intent);
                AppBoxManager.AppBoxSlot.AppBox.onOpened(getContext());
            }
        });
    }

}
