package com.meldabex.adv.help.nativead;

import com.facebook.ads.NativeAd;

/**
 * A loaded native ad of one network with the time it arrived; loaders drop it 45 minutes later.
 */
public class FbNativeAd {
    public NativeAd nativeAd;
    public long responseTime;
    public String openUrl;
    public boolean isAdClicked;
}
