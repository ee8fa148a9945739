/*
 * Cache item holding a com.facebook.ads NativeAd, null until assigned.
 */
package com.qihoo.security.lib.appbox.data.d.a.a;

import com.facebook.ads.NativeAd;
import com.qihoo.security.lib.appbox.data.a.BaseCacheItem;

public class FbNativeAdItem extends BaseCacheItem {

    public static final String TYPE_NAME = "FbNativeAd";

    public NativeAd nativeAd = null;
}
