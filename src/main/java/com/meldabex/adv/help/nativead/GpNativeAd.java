package com.meldabex.adv.help.nativead;

/**
 * A loaded native ad (NativeContentAd or NativeAppInstallAd) with the time it arrived; loaders drop it 45 minutes later.
 */
public class GpNativeAd {
    public Object nativeAd;
    public long responseTime;
}
