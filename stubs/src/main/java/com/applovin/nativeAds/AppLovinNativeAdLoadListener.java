/*
 * Stand-in for the AppLovin SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.applovin.nativeAds;

import java.util.List;

public interface AppLovinNativeAdLoadListener {
    void onNativeAdsLoaded(List nativeAds);

    void onNativeAdsFailedToLoad(int errorCode);
}
