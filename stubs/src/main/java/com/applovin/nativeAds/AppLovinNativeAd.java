/*
 * Stand-in for the AppLovin SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.applovin.nativeAds;

public interface AppLovinNativeAd {
    String getTitle();

    String getDescriptionText();

    float getStarRating();

    String getIconUrl();

    String getImageUrl();

    String getClickUrl();
}
