/*
 * Card that shows one ad taken from AdInitializer when the card is built. It reports the ad as
 * displayed at construction and reports an impression each time the card scrolls into full view.
 * Clicks are forwarded after a short delay. scoreProvider gives the card weight only once ads are
 * loaded and the device is connected; while ads are not loaded, it starts loading and scores 0. As
 * a CardLifecycle, onCreate stores the host, onResume asks the host to drop the card once the ad
 * is used up, and onDestroy releases the native ad's view registration.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.entity.AdvData;
import com.opera.max.R;
import com.opera.max.ads.AdInitializer;
import com.opera.max.boost.MeterId;
import com.opera.max.ui.v2.PromptTracker;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ImageManager;
import com.opera.max.web.ConnectivityMonitor;

import java.util.HashMap;
import java.util.Map;

public class AdCard extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener, CardLifecycle {

    public static CardFactory.CardProvider scoreProvider = new CardFactory.DefaultCardProvider() {
        @Override
        public float score(Context context, MeterId meterId, TimelineDataMode timeline) {
            // Example: ads not loaded gives 0 and calls load(); loaded and connected gives 1;
            // loaded but offline gives 0.
            float score = 0f;
            if (!AdInitializer.getInstance().isLoaded()) {
                AdInitializer.getInstance().load();
            } else if (ConnectivityMonitor.getInstance(context).isConnected())
                score = 1f;
            return score;
        }
    };

    /**
     * Set by onCreate; only a CardHost can be asked to remove this card.
     */
    private Object host;
    private AdvData ad;

    @Keep
    public AdCard(Context context) {
        super(context);
        init();
    }

    public AdCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_card_ad, this, true);

        NetworkImageView iconView = (NetworkImageView) findViewById(R.id.v2_card_ad_icon);
        TextView titleView = (TextView) findViewById(R.id.v2_card_ad_title);
        NetworkImageView imageView = (NetworkImageView) findViewById(R.id.v2_card_ad_image);
        Button installButton = (Button) findViewById(R.id.v2_card_ad_install_button);

        final AdInitializer initializer = AdInitializer.getInstance();
        // The ad is fixed for the card's lifetime. When getAd returns null, the layout stays
        // unfilled, no click handler is set and nothing is reported.
        ad = initializer.getAd();
        if (ad != null) {
            iconView.setImageUrl(ad.icon, ImageManager.getInstance().getImageLoader());
            imageView.setImageUrl(ad.creatives, ImageManager.getInstance().getImageLoader());
            titleView.setText(ad.title);
            installButton.setText(ad.btnName);

            View overlay = findViewById(R.id.v2_card_ad_overlay);
            overlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs 250 ms after the tap on the view's message queue, then reports the
                    // click to AdInitializer, to AdvReportHelper and to analytics, in that order.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initializer.onAdClicked(getContext(), ad);
                            AdvReportHelper.reportAdvClick(getContext(), ad);
                            reportClicked(ad);
                        }
                    }, 250);
                }
            });
            PromptTracker.getInstance().markShown(PromptTracker.PromptType.AD_CARD);
            // This displayed event fires at construction, before the card is attached or seen; the
            // fully visible impression is reported separately in onScrollChanged.
            reportShown(ad);
            if (ad.nativeAd != null) {
                ad.nativeAd.registerViewForInteraction(this);
            }
        }
    }

    private void reportShown(AdvData ad) {
        Map<AnalyticsTracker.CustomDimension, String> params = buildReportParams(ad);
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent
                .CARD_AD_DISPLAYED, params, AnalyticsTracker.cache);
    }

    private void reportClicked(AdvData ad) {
        Map<AnalyticsTracker.CustomDimension, String> params = buildReportParams(ad);
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent
                .CARD_AD_CLICKED, params, AnalyticsTracker.cache);
    }

    /**
     * MODE carries the ad's mid as a decimal string, for example 7 becomes "7".
     */
    private Map<AnalyticsTracker.CustomDimension, String> buildReportParams(AdvData ad) {
        Map<AnalyticsTracker.CustomDimension, String> params = new HashMap<>();
        params.put(AnalyticsTracker.CustomDimension.APP_NAME, ad.title);
        params.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, ad.pkg);
        params.put(AnalyticsTracker.CustomDimension.MODE, Integer.toString(ad.mid));
        return params;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Scroll callbacks are needed only while attached; onDetachedFromWindow removes the same
        // listener so the tree observer stops calling a detached card.
        getViewTreeObserver().addOnScrollChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnScrollChangedListener(this);
    }

    /**
     * Reused across scroll events so no Rect is allocated per callback.
     */
    private Rect visibleRect = new Rect();
    private boolean visibleFully;

    // Reports the ad impression when the card becomes fully visible.
    @Override
    public void onScrollChanged() {
        boolean wasVisible = visibleFully;
        // When no part of the card is visible, getGlobalVisibleRect returns false and visibleFully
        // keeps its previous value.
        if (getGlobalVisibleRect(visibleRect)) {
            // Full means the visible height equals the view height: 300 of 300 pixels counts,
            // while 299 of 300 does not, so returning to full view later reports again.
            visibleFully = (visibleRect.bottom - visibleRect.top) == getHeight();
        }
        // Reports only on the change from not fully to fully visible, not on every scroll while
        // the card stays fully shown.
        if (visibleFully && !wasVisible) {
            if (ad != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        AdvReportHelper.reportAdvShow(getContext(), ad);
                    }
                });
        }
    }

    @Override
    public void onCreate(Object host) {
        this.host = host;
    }

    @Override
    public void onResume() {
        // Checked on every resume, so the card is dropped as soon as AdInitializer reports this ad
        // used up.
        if (AdInitializer.isAdUsedUp(ad))
            requestRemoval();
    }

    /**
     * Posting moves the host's removal to a later turn of the message loop, after the current
     * lifecycle callback returns.
     */
    private void requestRemoval() {
        if (host instanceof CardHost)
            post(new Runnable() {
                @Override
                public void run() {
                    ((CardHost) host).requestCardRemoval(AdCard.this);
                }
            });
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
        // Undoes the registerViewForInteraction that init performed when a native ad was present.
        if ((ad != null) && (ad.nativeAd != null))
            ad.nativeAd.unregisterView();
    }
}
