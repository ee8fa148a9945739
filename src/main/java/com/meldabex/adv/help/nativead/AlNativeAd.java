package com.meldabex.adv.help.nativead;

import com.applovin.nativeAds.AppLovinNativeAd;

/**
 * A loaded native ad of one network with the time it arrived; loaders drop it 45 minutes later.
 */
public class AlNativeAd {
    public AppLovinNativeAd nativeAd;
    public long responseTime;
}
