package com.qihoo.security.lib.appbox.data.d.a.a;

import com.qihoo.security.lib.appbox.data.a.BaseCacheItem;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;

/**
 * Cache item holding an ad the ad server keeps under a slot key.
 */
public class CachedAdItem extends BaseCacheItem {
    public AdEntry.LocalAd ad;
}
