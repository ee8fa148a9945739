/*
 * Stand-in for the AppLovin SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.applovin.nativeAds;

import android.os.Handler;
import android.os.Looper;

/**
 * Has no ads to give: every load answers onNativeAdsFailedToLoad(NO_FILL) on the main thread.
 */
public class AppLovinNativeAdService {
    public static final int NO_FILL = 204;

    public void loadNativeAds(int numberOfAdsToLoad, final AppLovinNativeAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNativeAdsFailedToLoad(NO_FILL);
            }
        });
    }
}
