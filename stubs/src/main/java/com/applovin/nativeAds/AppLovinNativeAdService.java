/*
 * Stand-in for the AppLovin SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls, plus handIn.
 */
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Fills each load with up to the asked number of ads a run handed in, else answers
 * onNativeAdsFailedToLoad(NO_FILL); answers come on the main thread.
 */
public class AppLovinNativeAdService {
    public static final int NO_FILL = 204;

    /** Handed-in ads: title, text, icon url, call to action, link. */
    private static final Deque<String[]> handed = new ArrayDeque<>();

    /**
     * The network's next fill; its icon is the ad's image and its link the click url (the app reads
     * no call to action of these ads).
     */
    public static synchronized void handIn(String title, String text, String iconUrl, String callToAction, String link) {
        handed.add(new String[]{title, text, iconUrl, callToAction, link});
    }

    private static synchronized List<AppLovinNativeAd> next(int count) {
        List<AppLovinNativeAd> ads = new ArrayList<>();
        while (ads.size() < count && !handed.isEmpty()) {
            final String[] ad = handed.poll();
            ads.add(new AppLovinNativeAd() {
                public String getTitle() { return ad[0]; }
                public String getDescriptionText() { return ad[1]; }
                public float getStarRating() { return 0; }
                public String getIconUrl() { return ad[2]; }
                public String getImageUrl() { return ad[2]; }
                public String getClickUrl() { return ad[4]; }
            });
        }
        return ads;
    }

    public void loadNativeAds(final int numberOfAdsToLoad, final AppLovinNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<AppLovinNativeAd> ads = next(numberOfAdsToLoad);
                if (ads.isEmpty()) {
                    listener.onNativeAdsFailedToLoad(NO_FILL);
                } else {
                    listener.onNativeAdsLoaded(ads);
                }
            }
        });
    }
}
