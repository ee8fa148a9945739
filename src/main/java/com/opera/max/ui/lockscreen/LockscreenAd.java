/*
 * Lock-screen card showing one ad taken from the AdInitializer singleton. onCreate registers the
 * card as a listener and loads any ad on hand, and onAdAvailable reloads when a new one arrives.
 * The card starts fully transparent and fades in only once it both has an ad and is resumed. A
 * completed fade reports a display, and taps on the overlay report a click after a short delay. On
 * resume, a used-up ad makes the card ask its host to remove it. onDestroy detaches the native ad
 * and the listener.
 */
package com.opera.max.ui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.entity.AdvData;
import com.opera.max.R;
import com.opera.max.ads.AdInitializer;
import com.opera.max.ui.v2.cards.CardHost;
import com.opera.max.ui.v2.cards.CardLifecycle;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ImageManager;

import java.util.HashMap;
import java.util.Map;

public class LockscreenAd extends RelativeLayout implements AdInitializer.AdListener, CardLifecycle {
    /**
     * Kept as Object; used only when it is a CardHost, for card removal.
     */
    private Object cardHost;
    /**
     * True between onResume and onPause; lets loadAd start the fade when an ad arrives while the
     * card is already visible.
     */
    private boolean resumed;

    @Keep
    public LockscreenAd(Context context) {
        super(context);
        init();
    }

    public LockscreenAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LockscreenAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.v2_lockscreen_ad, this, true);
        // Transparent start is what startFadeIn checks for, so the fade can begin only from this
        // state.
        setAlpha(0f);
    }

    private AdvData adData;

    /**
     * Does nothing when the initializer has no ad, so any ad already shown stays.
     */
    private void loadAd() {
        final AdInitializer initializer = AdInitializer.getInstance();
        AdvData ad = initializer.getAd();
        if (ad != null) {
            // Detaches the old native ad from this view before adData is replaced.
            unregisterNativeAd();
            adData = ad;
            NetworkImageView iconView = (NetworkImageView) findViewById(R.id.v2_ad_icon);
            TextView titleView = (TextView) findViewById(R.id.v2_ad_title);
            NetworkImageView imageView = (NetworkImageView) findViewById(R.id.v2_ad_image);
            TextView descView = (TextView) findViewById(R.id.v2_ad_desc);

            iconView.setImageUrl(adData.icon, ImageManager.getInstance().getImageLoader());
            imageView.setImageUrl(adData.creatives, ImageManager.getInstance().getImageLoader());

            titleView.setText(adData.title);
            descView.setText(adData.des);

            View overlayView = findViewById(R.id.v2_ad_overlay);
            overlayView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The 250 ms delay defers the reporting; isReportClick gates only the
                    // analytics event, while recordClick and the helper report run on every tap.
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!adData.isReportClick) {
                                reportClick(adData);
                            }
                            initializer.recordClick(getContext(), adData);
                            AdvReportHelper.reportAdvClick(getContext(), adData);
                        }

                    }, 250);

                }
            });

            // Registers the whole card with the native ad object; unregisterNativeAd undoes this.
            if (adData.nativeAd != null) {
                adData.nativeAd.registerViewForInteraction(this);
            }

            // Starts the fade when the ad arrives after onResume; otherwise onResume starts it
            // later.
            if (resumed)
                startFadeIn();
        }
    }

    public boolean hasAd() {
        return adData != null;
    }

    private void reportDisplay(AdvData ad) {
        Map map = buildReportParams(ad);
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent.LOCKSCREEN_AD_DISPLAYED, map, AnalyticsTracker.cache);
    }

    private void reportClick(AdvData ad) {
        Map map = buildReportParams(ad);
        AnalyticsTracker.trackUiEventWithMaps(getContext(), AnalyticsTracker.AnalyticsEvent.LOCKSCREEN_AD_CLICKED, map, AnalyticsTracker.cache);
    }

    /**
     * Analytics dimensions for an ad; mid is sent as a decimal string, and the source is FACEBOOK
     * when a native ad is attached, OTHER otherwise.
     */
    private Map buildReportParams(AdvData ad) {
        Map map = new HashMap<>();
        map.put(AnalyticsTracker.CustomDimension.APP_NAME, ad.title);
        map.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, ad.pkg);
        map.put(AnalyticsTracker.CustomDimension.MODE, Integer.toString(ad.mid));
        map.put(AnalyticsTracker.CustomDimension.SOURCE, getAdSource(ad).toString());
        return map;
    }

    private AnalyticsTracker.EventValues.ShareTarget getAdSource(AdvData ad) {
        return ad.nativeAd != null ? AnalyticsTracker.EventValues.ShareTarget.FACEBOOK : AnalyticsTracker.EventValues.ShareTarget.OTHER;
    }

    @Override
    public void onCreate(Object cardHost) {
        this.cardHost = cardHost;
        AdInitializer.getInstance().addListener(this);
        loadAd();
    }

    @Override
    public void onResume() {
        resumed = true;
        startFadeIn();
        // Checked on every resume, so an ad used up while the card was paused removes the card.
        if (AdInitializer.isAdUsedUp(adData))
            requestCardRemoval2();
    }

    private void startFadeIn() {
        // Runs only with an ad and only from full transparency: a 1 s delay, then a 1 s fade to
        // opaque. Once alpha has risen, or the fade has finished, further calls do nothing.
        if (hasAd() && getAlpha() == 0f) {
            animate().alpha(1f).setStartDelay(1000).setDuration(1000).setListener(new AnimatorListenerAdapter() {

                boolean cancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    // Resets to transparent so the next resume can fade again. onAnimationEnd also
                    // fires after a cancel, and the flag stops it from reporting a display.
                    cancelled = true;
                    setAlpha(0f);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!cancelled)
                        reportShow();
                }

            }).start();
        }
    }

    private void cancelFade() {
        // A fully shown card stays shown; only a fade that has not finished is cancelled.
        if (getAlpha() != 1f)
            animate().cancel();
    }

    private void reportShow() {
        if (adData != null) {
            // isReportShow gates only the analytics event; the helper report runs after every
            // completed fade.
            if (!adData.isReportShow) {
                reportDisplay(adData);
            }
            AdvReportHelper.reportAdvShow(getContext(), adData);
        }
    }

    private void requestCardRemoval2() {
        if (cardHost instanceof CardHost) {
            // Posted so the removal runs later on the UI thread, after the current lifecycle
            // callback returns.
            post(new Runnable() {

                @Override
                public void run() {
                    ((CardHost) cardHost).requestCardRemoval(LockscreenAd.this);
                }
            });
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        cancelFade();
    }

    @Override
    public void onDestroy() {
        unregisterNativeAd();
        AdInitializer.getInstance().removeListener(this);
    }

    private void unregisterNativeAd() {
        if (adData != null && adData.nativeAd != null) {
            adData.nativeAd.unregisterView();
        }
    }

    @Override
    public void onAdAvailable() {
        loadAd();
    }

}
