package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.util.AttributeSet;

/**
 * App bar that tells an animator how far it is expanded: the content alpha runs from 0 when
 * collapsed to 1 when fully expanded.
 */
public class AnimatableAppBarLayout extends AppBarLayout implements AppBarLayout.OnOffsetChangedListener {

    public interface AppBarAnimator {
        void setContentAlpha(float ratio);

        int getCollapsedHeight();

        int getExpandedHeight();
    }

    private AppBarAnimator animator;

    public AnimatableAppBarLayout(Context context) {
        super(context);
        addOnOffsetChangedListener(this);
    }

    public AnimatableAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnOffsetChangedListener(this);
    }

    public void setAnimator(AppBarAnimator animator) {
        this.animator = animator;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (animator != null) {
            // The offset runs from 0 (expanded) to -(expanded - collapsed).
            int range = animator.getExpandedHeight() - animator.getCollapsedHeight();
            float ratio = range > 0 ? 1f + (float) verticalOffset / range : 1f;
            animator.setContentAlpha(Math.max(0f, Math.min(1f, ratio)));
        }
    }
}
