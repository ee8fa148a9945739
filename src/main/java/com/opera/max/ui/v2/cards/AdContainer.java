/*
 * Shows a single ad inside a FrameLayout, using one of five layouts picked by an integer style
 * from 0 to 4. The style comes from the first AdCard styleable attribute or from setStyle, which
 * inflates the layout and looks up optional child views. setAd fills the text views at once, but
 * images load in bindAd only while the view is attached. Attaching and detaching drive bindAd and
 * releaseAd. A click on the overlay reaches the listener 250 ms later, and style 2 fills the image
 * view with a color taken from the icon's palette and cached per ad.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.opera.max.R;
import com.opera.max.ads.Ad;
import com.opera.max.ads.AdManager;

public class AdContainer extends FrameLayout {
    Ad ad;
    NetworkImageView imageView;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. It decides whether setAd binds and
     * releases right away, and it stops late palette or error callbacks from painting a detached
     * view.
     */
    boolean attached;
    /**
     * -1 means no layout has been inflated yet, so the first valid setStyle call skips
     * removeAllViews.
     */
    private int style = -1;
    /**
     * These child views are null when the inflated layout lacks the matching id, so every use
     * checks for null first.
     */
    private NetworkImageView iconView;
    private TextView titleView;
    private TextView actionView;
    private View overlayView;
    private View fbClickerView;
    /**
     * Stays -1 until setAdIndex is called; the listener receives the value read at click time.
     */
    private int adIndex = -1;

    public interface AdClickListener {
        void onAdClick(AdContainer container, Ad ad, int adIndex);
    }

    private AdClickListener adClickListener;

    @Keep
    public AdContainer(Context context) {
        super(context);

        readStyleAttributes(null);
    }

    public AdContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        readStyleAttributes(attrs);
    }

    public AdContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readStyleAttributes(attrs);
    }

    @SuppressLint("NewApi")
    public AdContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        readStyleAttributes(attrs);
    }

    /**
     * With null attrs, as from the code-only constructor, getInteger falls back to 0, so the view
     * inflates the basic layout. The TypedArray is recycled in finally even if the read throws.
     */
    private void readStyleAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.AdCard, 0, 0);
        int style;
        try {
            style = ta.getInteger(0, 0);
        } finally {
            ta.recycle();
        }
        setStyle(style);
    }

    public Ad getAd() {
        return ad;
    }

    /**
     * Passing the same reference again does nothing. While attached, the old ad is released before
     * the swap, and placeholders are reset only when the new ad is null, because otherwise bindAd
     * overwrites the images anyway. Text is set only for a non-null ad, so setAd(null) leaves the
     * previous title and action text in place.
     */
    public void setAd(Ad ad) {
        if (this.ad != ad) {
            if (attached) {
                releaseAd(ad == null);
            }

            this.ad = ad;

            if (this.ad != null) {
                if (titleView != null) {
                    titleView.setText(this.ad.getName());
                }

                if (actionView != null) {
                    actionView.setText(this.ad.getCallToAction());
                }
            }

            if (attached) {
                bindAd();
            }
        }
    }

    /**
     * Invalid or unchanged styles are ignored. The current ad is unset first so it is released
     * while the old views still exist, and after re-inflating it is set again to bind into the new
     * views. For example, going from style 0 to 2 on an attached view releases the ad, swaps
     * layouts, then sets the text and starts the palette background.
     */
    public void setStyle(int style) {
        if (style != this.style) {
            if (isValidStyle(style)) {
                Ad ad = this.ad;
                if (ad != null) {
                    setAd(null);
                }

                if (isValidStyle(this.style)) {
                    removeAllViews();
                }

                this.style = style;

                switch (this.style) {
                    case 0: {
                        LayoutInflater.from(getContext()).inflate(R.layout.v2_ad_card_basic, this, true);
                        break;
                    }
                    case 1: {
                        LayoutInflater.from(getContext()).inflate(R.layout.v2_ad_card_icon_over_image, this, true);
                        break;
                    }
                    case 2: {
                        LayoutInflater.from(getContext()).inflate(R.layout.v2_ad_card_icon_with_background, this, true);
                        break;
                    }
                    case 3: {
                        LayoutInflater.from(getContext()).inflate(R.layout.v2_ad_card_icon_and_text, this, true);
                        break;
                    }
                    case 4: {
                        LayoutInflater.from(getContext()).inflate(R.layout.v2_ad_card_lockscreen, this, true);
                        break;
                    }
                }

                // Child views are looked up again after each inflate because removeAllViews
                // discarded the old ones.
                iconView = (NetworkImageView) findViewById(R.id.v2_card_ad_icon);
                titleView = (TextView) findViewById(R.id.v2_card_ad_title);
                imageView = (NetworkImageView) findViewById(R.id.v2_card_ad_image);
                actionView = (TextView) findViewById(R.id.v2_card_ad_install_action);
                overlayView = findViewById(R.id.v2_card_ad_overlay);
                fbClickerView = findViewById(R.id.v2_card_ad_fb_clicker);

                updatePlaceholders();

                if (overlayView != null) {
                    overlayView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The ad and index are captured at click time, so a setAd or
                            // setAdIndex during the 250 ms delay does not change what the listener
                            // receives.
                            if (AdContainer.this.ad != null) {
                                final Ad clickedAd = AdContainer.this.ad;
                                final int clickedIndex = adIndex;
                                // Handle the click after a short delay
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adClickListener != null) {
                                            adClickListener.onAdClick(AdContainer.this, clickedAd, clickedIndex);
                                        }

                                        // prepare runs after the listener call, whether or not a
                                        // listener is set.
                                        clickedAd.prepare(getContext());
                                    }
                                }, 250);
                            }
                        }
                    });
                }

                if (ad != null) {
                    setAd(ad);
                }
            }
        }
    }


    public void setAdIndex(int adIndex) {
        this.adIndex = adIndex;
    }

    public void setOnAdClickListener(AdClickListener listener) {
        this.adClickListener = listener;
    }

    /**
     * Styles 1–3 get a transparent icon and a placeholder-colored image, while styles 0 and 4 use
     * the placeholder color for both. An invalid style changes nothing.
     */
    private void updatePlaceholders() {
        switch (style) {
            case 1:
            case 2:
            case 3: {
                setPlaceholder(iconView, android.R.color.transparent);
                setPlaceholder(imageView, R.color.v2_ad_placeholder);
                break;
            }
            case 0:
            case 4: {
                setPlaceholder(iconView, R.color.v2_ad_placeholder);
                setPlaceholder(imageView, R.color.v2_ad_placeholder);
                break;
            }
            default:
                break;
        }
    }

    private void setPlaceholder(NetworkImageView imageView, int placeHolderId) {
        if (imageView != null) {
            // The placeholder is set both as the current image and as the error image, so a failed
            // network load looks the same as the empty state.
            imageView.setImageResource(placeHolderId);
            imageView.setErrorImageResId(placeHolderId);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        bindAd();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Released with removed=true before clearing the flag, so the views are back on
        // placeholders and a later attach starts clean before bindAd reloads.
        releaseAd(true);
        attached = false;
    }

    /**
     * Does nothing without an ad. Both network images use the shared ImageLoader from AdManager.
     */
    private void bindAd() {
        if (ad != null) {
            ImageLoader imageLoader = AdManager.getInstance().getImageLoader();
            if (iconView != null) {
                iconView.setImageUrl(ad.getIconUrl(), imageLoader);
            }
            if (imageView != null) {
                if (style == 2) {
                    // Background color is taken from the icon and remembered for the ad
                    AdManager.Counter counter = AdManager.getInstance().getCounter(ad);
                    // A color already cached in the ad's counter is reused, skipping the icon
                    // download and palette work.
                    if (counter != null && counter.getValue() != null) {
                        imageView.setImageDrawable(new ColorDrawable(counter.getValue()));
                    } else {
                        final NetworkImageView target = imageView;
                        final Ad current = ad;
                        final AdManager.Counter theCounter = counter;

                        imageLoader.get(ad.getIconUrl(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                Bitmap iconBitmap = response.getBitmap();
                                if (iconBitmap != null && !iconBitmap.isRecycled()) {
                                    android.support.v7.graphics.Palette.from(iconBitmap).generate(new android.support.v7.graphics.Palette.PaletteAsyncListener() {
                                        @Override
                                        public void onGenerated(android.support.v7.graphics.Palette palette) {
                                            if (isCurrent() && attached) {
                                                // Picks the dark vibrant color, falling back to the
                                                // vibrant color, then to opaque gray 0xff888888. The
                                                // chosen color is cached in the counter for the next
                                                // bind.
                                                int theColor = palette.getDarkVibrantColor(palette.getVibrantColor(0xff888888));
                                                target.setImageDrawable(new ColorDrawable(theColor));
                                                if (theCounter != null) {
                                                    theCounter.setValue(theColor);
                                                }
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Falls back to the placeholder color, but only while this request
                                // still matches the current view and ad.
                                if (isCurrent() && attached) {
                                    target.setImageResource(R.color.v2_ad_placeholder);
                                }
                            }

                            // setStyle replaces imageView and setAd replaces ad. Comparing both
                            // with the values captured when the request started rejects results
                            // meant for an earlier state.
                            boolean isCurrent() {
                                return imageView == target && ad == current;
                            }
                        });
                    }

                } else {
                    imageView.setImageUrl(ad.getImageUrl(), imageLoader);
                }
            }

            if (fbClickerView != null) {
                ad.bindView(fbClickerView);
            }
        }
    }

    /**
     * Does nothing without an ad. Placeholders are restored only when removed is true, that is,
     * when the ad is going away instead of being replaced.
     */
    private void releaseAd(boolean removed) {
        if (ad != null) {
            ad.onClicked();
            if (removed) {
                updatePlaceholders();
            }
        }
    }

    /**
     * Valid styles are exactly the five values that the switch in setStyle inflates a layout for.
     */
    private static boolean isValidStyle(int style) {
        switch (style) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;

            default:
                return false;
        }
    }
}
