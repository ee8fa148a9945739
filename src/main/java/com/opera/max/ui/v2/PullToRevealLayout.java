/*
 * Lets the user pull the content down to uncover a view hidden above it. The first child is laid
 * out just above the top edge and is shown by scrolling this layout to a negative Y, while the
 * second child holds the content. A drag starts only when revealing is activated, the content is
 * at its top at touch-down and the finger moves down past the touch slop. The drag then follows
 * the finger within the hidden view's height and springs back to zero on release. A demo jumps
 * fully open and animates closed after a delay, and one Scroller drives both spring-backs through
 * computeScroll.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Scroller;

public class PullToRevealLayout extends FrameLayout {
	/**
	 * First child, captured after inflation; activation and the demo use it directly.
	 */
	private View hiddenView;

	private boolean revealActivated;
	private boolean dragAllowed;
	private boolean dragging;
	/**
	 * True from the demo's instant open until the reset runnable runs or a drag or cancel takes
	 * over.
	 */
	private boolean demoRunning;
	private int startScrollY;
	private int touchStartY;
	/**
	 * Scroll distance since touch-down, such as from a running demo; added in the intercept test
	 * and subtracted when following the finger.
	 */
	private int dragOffset;
	private int touchSlop;

	private Scroller scroller;

	/**
	 * Ends the demo by animating back to zero over 2000 ms and clearing demoRunning.
	 */
	private Runnable resetRunnable = new Runnable() {
		@Override
		public void run() {
			smoothScrollTo(getScrollX(), 0, 2000);
			demoRunning = false;
		}
	};

	public PullToRevealLayout(Context context) {
		super(context);
		initialize();
	}

	public PullToRevealLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public PullToRevealLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialize();
	}

	void initialize() {
		ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
		touchSlop = viewConfiguration.getScaledTouchSlop();

		scroller = new Scroller(getContext());
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		hiddenView = getChildAt(0);
	}

	public boolean isRevealingHiddenViewActivated() {
		return revealActivated;
	}

	public View getHiddenView() {
		return hiddenView;
	}

	public void activateRevealingHiddenView(boolean activate) {
		if (revealActivated != activate) {
			if (activate) {
				hiddenView.setVisibility(View.VISIBLE);
			} else {
				// Cancels while revealActivated is still true, because cancelRevealHiddenView does
				// nothing once it is false.
				cancelRevealHiddenView();
				hiddenView.setVisibility(View.INVISIBLE);
			}

			revealActivated = activate;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (getChildCount() > 0) {

			View child = getChildAt(0);

			// Places the first child from -height to 0, above the visible area: a 120 px child
			// spans -120..0 and is fully shown at scrollY -120.
			int offset = -child.getMeasuredHeight();
			int width = child.getMeasuredWidth();

			child.layout(0, offset, width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
		boolean intercept = false;

		if (revealActivated) {
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_DOWN: {
					touchStartY = (int)motionEvent.getY();
					startScrollY = getScrollY();

					// A drag is possible only if the content cannot scroll up at touch-down, so a
					// list scrolled down keeps the gesture.
					dragAllowed = !canScrollUp();
					break;
				}

				case MotionEvent.ACTION_MOVE: {
					if (dragAllowed) {
						int delta;
						int currentY = (int)motionEvent.getY();
						dragOffset = getScrollY() - startScrollY;
						delta = currentY - touchStartY + dragOffset;

						// During a demo any move takes over the gesture, even below the slop, and
						// the pending reset is cancelled.
						if (delta > touchSlop || demoRunning) {
							dragging = true;
							scroller.forceFinished(true);
							// Once dragging, ancestors are kept from taking the gesture away.
							disallowParentIntercept();

							if (demoRunning) {
								cancelResetCallback();
								demoRunning = false;
							}

							updateScrollPosition(currentY);
						}
					}

					break;
				}
			}

			// Once dragging is true, further events go to onTouchEvent.
			intercept = dragging;
		}

		return intercept;
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean handled = false;

		if (revealActivated) {
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					updateScrollPosition((int)motionEvent.getY());
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// Release or cancel springs back to zero over 1000 ms.
					smoothScrollTo(getScrollX(), 0, 1000);
					dragging = false;
					break;
			}

			// Every event is consumed while revealing is activated.
			handled = true;
		}

		return handled;
	}

	private void updateScrollPosition(int currentY) {
		int delta = currentY - touchStartY - dragOffset;
		// Clamped to [-hiddenHeight, 0]: with startScrollY 0, touchStartY 100, dragOffset 0 and
		// currentY 250, delta is 150, so -150 is limited to -120 for a 120 px hidden view.
		int scrollY = Math.max(Math.min(startScrollY - delta, 0), -hiddenView.getHeight());

		scrollTo(getScrollX(), scrollY);
	}


	boolean canScrollUp() {
		View child = getChildAt(1);
		View scrollableView = findScrollableChild(child);
		// canScrollVertically(-1) is true when the content is not at its top; finding no
		// scrollable view counts as being at the top.
		return scrollableView == null ? false : scrollableView.canScrollVertically(-1);
	}

	/**
	 * Depth-first search that returns the first scrollable view in child order, or null.
	 */
	View findScrollableChild(View view) {
		View resultView = null;

		if (!isScrollableView(view)) {

			// If view is a ViewGroup, find the first scrollable view in the hierarchy

			if (view instanceof ViewGroup) {
				ViewGroup viewGroup = (ViewGroup)view;
				for (int i = 0; i < viewGroup.getChildCount(); ++i) {
					View childScrollableView = findScrollableChild(viewGroup.getChildAt(i));
					if (childScrollableView != null) {
						resultView = childScrollableView;
						break;
					}
				}
			}

		} else {
			resultView = view;
		}

		return resultView;
	}

	@SuppressLint("NewApi")
	private boolean isScrollableView(View view) {
		// API 16 and later use isScrollContainer; older versions accept only list views and scroll
		// views.
		if (Build.VERSION.SDK_INT >= 16) {
			return view.isScrollContainer();
		}

		return view instanceof AbsListView ||
				view instanceof ScrollView;
	}

	private void disallowParentIntercept() {
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void smoothScrollTo(int targetX, int targetY, int duration) {
		int startX = getScrollX();
		int startY = getScrollY();
		// Animates from the current scroll to the target; computeScroll applies each step.
		scroller.startScroll(startX, startY, targetX - startX, targetY - startY, duration);
		ViewCompat.postInvalidateOnAnimation(this);
	}

	@Override
	public void computeScroll() {
		// Animation steps are applied only while revealing is activated.
		if (revealActivated && scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void demoRevealHiddenView() {
		// Skipped while a demo or drag is running or while the content is scrolled away from its
		// top.
		if (revealActivated && !demoRunning && !dragging && !canScrollUp()) {
			demoRunning = true;
			scroller.forceFinished(true);
			int offset = hiddenView.getHeight();
			scrollTo(getScrollX(), -offset);

			// Stays fully open for 1000 ms, then resetRunnable closes it.
			postDelayed(resetRunnable, 1000);
		}
	}

	public void cancelRevealHiddenView() {
		if (revealActivated) {
			cancelResetCallback();
			demoRunning = false;
			scroller.forceFinished(true);
			scrollTo(getScrollX(), 0);

			dragging = false;
		}
	}

	private void cancelResetCallback() {
		// getHandler is null while detached, and then nothing is removed.
		Handler handler = getHandler();
		if (handler != null) {
			handler.removeCallbacks(resetRunnable);
		}
	}

}
