package com.meldabex.adv.help.nativead;

import ru.mail.android.mytarget.nativeads.NativePromoAd;

/**
 * A loaded native ad of one network with the time it arrived; loaders drop it 45 minutes later.
 */
public class VkNativeAd {
    public NativePromoAd nativeAd;
    public long responseTime;
    public String openUrl;
}
