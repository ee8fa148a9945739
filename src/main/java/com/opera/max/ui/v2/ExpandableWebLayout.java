/*
 * Shows HTML in a WebView that can be held at a fixed height taken from XML attributes or grown to
 * the page's full rendered height. setHtml hides the page and shows a spinner. The chrome client
 * waits for progress 100, then a poller waits until the WebView reports a nonzero content height
 * before it reveals the page and sizes the layout. Tapping the arrow runs toggle, which fades the
 * arrow and an overlay view together. When that animation ends or is cancelled, the stored flag
 * flips, the height is reapplied and the arrow later becomes clickable again.
 */
package com.opera.max.ui.v2;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.opera.max.R;

public class ExpandableWebLayout extends RelativeLayout implements LayoutTransition.TransitionListener {
	private View fadeView;
	private WebView webView;
	private ProgressBar progressBar;
	private int collapsedHeight;
	private boolean fadeEnabled;
	private ImageView arrowView;
	/**
	 * Set when a toggle finishes on Jelly Bean or later; endTransition clears it and fades the
	 * arrow back in.
	 */
	private boolean awaitingTransitionEnd;
	private int innerPadding;
	/**
	 * True once the current page has a measured content height; height changes are deferred until
	 * then.
	 */
	private boolean webLoaded;

	private ObjectAnimator fadeIn;
	private ObjectAnimator fadeOut;
	private ObjectAnimator arrowFadeOut;
	private ObjectAnimator arrowFadeIn;
	/**
	 * When true the layout uses collapsedHeight, the down arrow and an opaque overlay; when false
	 * it uses the full content height.
	 */
	private boolean expanded = true;
	/**
	 * Records the caller's last setExpandable(false), so a page finishing its load does not
	 * re-enable toggling against that choice.
	 */
	private boolean userCollapsed = false;
	private int backgroundColor = 0;

	private Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
		@Override
		public void onAnimationStart(Animator arg0) {}

		@Override
		public void onAnimationRepeat(Animator animation) {}

		@Override
		public void onAnimationEnd(Animator animation) {
			onToggleFinished();
		}
		@Override
		public void onAnimationCancel(Animator animation) {
			onToggleFinished();
		}

		// Runs on both end and cancel, so the state flip and the arrow's return happen even if the
		// animation is interrupted.
		private void onToggleFinished() {
			applyToggleState();

			// fade in the arrow, on newer versions once the layout transition has ended
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				arrowFadeIn.start();
				arrowView.setClickable(true);
			} else {
				awaitingTransitionEnd = true;
			}
		}

		private void applyToggleState() {
			// set the expanded state and update the view with the appropriate height and arrow direction
			expanded = !expanded;
			// The flag is flipped first so the height matches the new state: going from true to
			// false sets the full content height.
			setHeight(expanded? collapsedHeight : getHtmlContentHeight());
			arrowView.setImageResource(expanded? R.drawable.v2_arrow_bottom : R.drawable.v2_arrow_top);
		}
	};

	private Runnable htmlHeightChecker = new Runnable() {
		@Override
		public void run() {
			if (webView == null || progressBar == null) {
				return;
			}

			// Content height can still be 0 right after progress reaches 100, so this re-posts
			// itself every 25 ms until the page has a height.
			if (webView.getContentHeight() == 0) {
				postDelayed(this, 25);
			} else {
				webLoaded = true;
				webView.setVisibility(VISIBLE);
				progressBar.setVisibility(INVISIBLE);
				// Toggling is offered only if the page is taller than collapsedHeight and the
				// caller has not turned it off; for example, a 150 px page with a 200 px collapsed
				// height is simply shown at full height.
				setExpandedState(getHtmlContentHeight() > collapsedHeight && !userCollapsed,
						false);
			}
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			if (newProgress == 100) {
				// Waits 300 ms before it starts polling for the rendered height.
				postDelayed(htmlHeightChecker, 300);
			}
		}
	};

	public ExpandableWebLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupValues(attrs);
		initViews();
	}

	public ExpandableWebLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupValues(attrs);
		initViews();
	}

	public ExpandableWebLayout(Context context) {
		super(context);
		setupValues(null);
		initViews();
	}

	/**
	 * Only the animation runs here; the flag and height change later in the animator listener. The
	 * arrow fades out in both directions, while the overlay fades out when the flag is true and
	 * fades in when it is false.
	 */
	public void toggle() {
		AnimatorSet animatorSet = new AnimatorSet();

		if (expanded) {
			animatorSet.playTogether(arrowFadeOut, fadeOut);
		} else {
			animatorSet.playTogether(arrowFadeOut, fadeIn);
		}

		animatorSet.addListener(animationListener);
		animatorSet.start();
	}

	@Override
	public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {}

	@Override
	public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
		// Reacts only to this layout's own transition, and only after a toggle has set the waiting
		// flag.
		if (view == this && awaitingTransitionEnd) {
			awaitingTransitionEnd = false;
			arrowFadeIn.start();
			arrowView.setClickable(true);
		}
	}

	private int getHtmlContentHeight() {
		// Scales the content height to pixels and rounds to the nearest pixel: 333 at scale 1.5
		// gives 499.5, plus 0.5, truncated to 500.
		return (int) (webView.getContentHeight() * webView.getScale() + 0.5f);
	}

	public void setExpandable(boolean expandable) {
		setExpandedState(expandable, true);
	}

	private void setExpandedState(boolean expandable, boolean directAction) {
		if (directAction) {
			// Only caller requests update userCollapsed; the automatic call after loading leaves
			// it untouched.
			userCollapsed = !expandable;
		}
		if (expandable) {
			arrowView.setVisibility(VISIBLE);
			arrowView.setImageResource(expanded ? R.drawable.v2_arrow_bottom : R.drawable.v2_arrow_top);
			if (fadeEnabled) {
				fadeView.setAlpha(expanded? 1.0f : 0.0f);
				fadeView.setVisibility(VISIBLE);
			}

			// Before the page has a height the size is left alone; htmlHeightChecker calls back
			// here once it does.
			if (webLoaded) {
				setHeight(expanded ? collapsedHeight : getHtmlContentHeight());
			}
		} else {
			fadeView.setVisibility(GONE);
			arrowView.setVisibility(GONE);
			expanded = false;

			if (webLoaded) {
				// A page that cannot toggle is shown in full, plus the inner padding from
				// resources.
				setHeight(getHtmlContentHeight() + innerPadding);
			}
		}
	}

	private void setHeight(int newHeight) {
		getLayoutParams().height = newHeight;
		requestLayout();
	}

	/**
	 * Reads the styled attributes by index: fade is on by default, the collapsed height is
	 * required and the background defaults to a fully transparent color. Null attributes or a
	 * negative collapsed height raise a RuntimeException, and the TypedArray is recycled either
	 * way.
	 */
	private void setupValues(AttributeSet attributeSet) {
		if (attributeSet == null) {
			throw new RuntimeException("Collapsed height must be provided");
		}

		TypedArray ta = getContext().obtainStyledAttributes(attributeSet, R.styleable.ExpandableWebLayout);
		try {
			fadeEnabled = ta.getBoolean(0, true);
			collapsedHeight = ta.getDimensionPixelSize(1, -1);
			backgroundColor = ta.getColor(2, 0x00FFFFFF);

			if (collapsedHeight < 0) {
				throw new RuntimeException("Collapsed height must be provided");
			}
		} finally {
			ta.recycle();
		}
	}

	private void initViews() {
		inflate(getContext(), R.layout.v2_expandable_web_layout, this);
		innerPadding = getResources().getDimensionPixelOffset(R.dimen.v2_expandable_weblayout_inner_padding);

		fadeView = findViewById(R.id.v2_fade);
		progressBar = (ProgressBar) findViewById(R.id.v2_progress);

		arrowView = (ImageView) findViewById(R.id.v2_arrow);
		// The arrow is disabled on click so a second tap cannot start another toggle before the
		// first one finishes; it is re-enabled when the arrow fades back in.
		arrowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggle();
				arrowView.setClickable(false);
			}
		});

		webView = (WebView) findViewById(R.id.v2_webview);
		webView.setBackgroundColor(backgroundColor);
		// render the web view in a software layer
		webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		webView.setWebChromeClient(chromeClient);
		webView.getSettings().setDefaultFontSize(12);

		arrowFadeOut = createFadeAnimator(arrowView, 1.0f, 0.0f);
		arrowFadeIn = createFadeAnimator(arrowView, 0.0f, 1.0f);
		fadeOut = createFadeAnimator(fadeView, 1.0f, 0.0f);
		fadeIn = createFadeAnimator(fadeView, 0.0f, 1.0f);
	}

	/**
	 * All four fades are 120 ms linear alpha animators, created once and reused on every toggle.
	 */
	private ObjectAnimator createFadeAnimator(View view, float min, float max) {
		final ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, min, max);
		alpha.setInterpolator(new LinearInterpolator());
		alpha.setDuration(120);
		return alpha;
	}

	public void setHtml(final String html) {
		// A page is already shown, so the view first loads a blank page. When that reaches 100
		// percent, the layout shrinks to 1 px, the normal chrome client is restored and the new
		// HTML is loaded, which then triggers the usual height polling.
		if (webLoaded) {
			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);

					if (newProgress == 100) {
						setHeight(1);
						webView.setWebChromeClient(chromeClient);
						webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
					}
				}
			});
			// reset the view
			webView.loadUrl("about:blank");
		} else {
			webView.loadData(html, "text/html; charset=utf-8", "UTF-8");
		}

		// Hides the content, overlay and arrow and shows the spinner until htmlHeightChecker
		// reveals the new page.
		webLoaded = false;
		webView.setVisibility(INVISIBLE);
		fadeView.setVisibility(INVISIBLE);
		arrowView.setVisibility(INVISIBLE);
		progressBar.setVisibility(VISIBLE);
	}
}
