/*
 * Draws a hint over its children whenever its feature set reports one, and redraws when the set
 * says the hint changed. The layout is the set's listener only while attached to a window:
 * attaching registers it and detaching unregisters it. While attached, setFeatureSet moves the
 * registration from the old set to the new one. The drawing itself is handed to the AppBoxManager
 * instance after the children are drawn.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.opera.max.ui.v2.AppBoxManager;

/**
 * Container that draws the AppBoxManager hint of its feature set over its children, like
 * GiftButton does over its icon.
 */
public class FeatureHintLayout extends FrameLayout implements AppBoxManager.HintListener {

    /**
     * Null until setFeatureSet is called; while it is non-null and the layout is attached, this
     * layout is its listener.
     */
    private AppBoxManager.AppBoxBinding featureSet;

    public FeatureHintLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public AppBoxManager.AppBoxBinding getFeatureSet() {
        return featureSet;
    }

    /**
     * A null set shows no hint.
     */
    public void setFeatureSet(AppBoxManager.AppBoxBinding featureSet) {
        // Unregister only when attached, because a detached layout already had its listener
        // cleared by onDetachedFromWindow.
        if (this.featureSet != null && isAttachedToWindow())
            this.featureSet.setListener(null);
        this.featureSet = featureSet;
        if (featureSet != null && isAttachedToWindow())
            featureSet.setListener(this);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the hint lands on top of them.
        super.dispatchDraw(canvas);
        if (featureSet != null && featureSet.hasHint()) {
            AppBoxManager.getInstance(getContext()).drawHint(canvas, this, this);
        }
    }

    @Override
    public void onHintChanged() {
        // Redraws to pick up the new hint; dispatchDraw checks hasHint again, so a hint that went
        // away is no longer drawn.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (featureSet != null)
            featureSet.setListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (featureSet != null)
            featureSet.setListener(null);
    }
}
