/*
 * Wraps the mirrored pager so that swiping can be switched off and so that an
 * IllegalArgumentException thrown by the base touch handling is swallowed, the event then counting
 * as not handled.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.opera.max.util.Logger;

public class SafeViewPager extends MirroredViewPager {
	private boolean swipeEnabled = true;

	public SafeViewPager(Context context) {
		super(context);
	}

	public SafeViewPager(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * With swiping off, touches never move the pages; only setCurrentItem does.
	 */
	public void setSwipeEnabled(boolean enabled) {
		swipeEnabled = enabled;
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		// No interception while swiping is off or a fake drag is in progress.
		if (swipeEnabled && !isFakeDragging()) {
			try {
                return super.onInterceptTouchEvent(motionEvent);
            } catch (IllegalArgumentException exception) {
                // The exception is logged as a wtf and the method falls through to return false.
                Logger.wtf("SafeViewPager", exception);
            }
		}

		return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (!swipeEnabled) {
            return false;
        }
        try {
            return super.onTouchEvent(motionEvent);
        } catch (IllegalArgumentException exception) {
            // Here the stack trace is only printed, and false is returned.
            exception.printStackTrace();
        }

        return false;
    }
}
