package com.meldabex.adv.help.nativead;

import com.flurry.android.ads.FlurryAdNative;

/**
 * A loaded native ad of one network with the time it arrived; loaders drop it 45 minutes later.
 */
public class FlurryNativeAd {
    public FlurryAdNative nativeAd;
    public long responseTime;
}
