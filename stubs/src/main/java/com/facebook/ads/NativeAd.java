/*
 * Stand-in for the Facebook Audience Network SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls, plus handIn.
 */
package com.facebook.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.facebook.ads.internal.adapters.j;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Fills each load with the next ad a run handed in, else answers onError(NO_FILL); a tap on the
 * view registered for interaction opens the ad's link and tells onAdClicked.
 */
public class NativeAd implements Ad {
    /** Handed-in ads: title, text, icon url, call to action, link. */
    private static final Deque<String[]> handed = new ArrayDeque<>();

    /** The loaded ad's adapter, holding its click link. */
    public Object k;

    private AdListener adListener;
    private String[] ad;
    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    /**
     * The network's next fill.
     */
    public static synchronized void handIn(String title, String text, String iconUrl, String callToAction, String link) {
        handed.add(new String[]{title, text, iconUrl, callToAction, link});
    }

    private static synchronized String[] next() {
        return handed.poll();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ad = next();
                if (adListener == null) {
                    return;
                }
                if (ad != null) {
                    k = new j(Uri.parse(ad[4]));
                    adListener.onAdLoaded(NativeAd.this);
                } else {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getAdTitle() {
        return ad != null ? ad[0] : null;
    }

    public String getAdBody() {
        return ad != null ? ad[1] : null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public String getAdCallToAction() {
        return ad != null ? ad[3] : null;
    }

    public Image getAdIcon() {
        return ad != null ? new Image(ad[2]) : null;
    }

    /**
     * The icon is the only picture a handed ad has.
     */
    public Image getAdCoverImage() {
        return getAdIcon();
    }

    public Rating getAdStarRating() {
        return null;
    }

    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ad == null) {
                    return;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad[4])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    v.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
