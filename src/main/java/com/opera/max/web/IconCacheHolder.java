package com.opera.max.web;

import android.content.Context;

/**
 * Holds an AppIconCache, either its own or one set from outside.
 */
public class IconCacheHolder {
    private AppIconCache cache;
    private boolean ownsCache;
    private final int maxSize;

    public IconCacheHolder(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Creates and owns a cache on the first call. Later calls return the same cache until release.
     */
    public AppIconCache getCache(Context context) {
        if (cache == null) {
            cache = new AppIconCache(context, maxSize);
            this.ownsCache = true;
        }
        return cache;
    }

    /**
     * Releases or clears the previous cache first. An external cache is only cleared on release,
     * never released, because its owner keeps it.
     */
    public void setCache(AppIconCache externalCache) {
        release();
        this.ownsCache = false;
        this.cache = externalCache;
    }

    /**
     * Must be called to release the held AppIconCache.
     */
    public void release() {
        if (cache != null) {
            if (ownsCache) {
                cache.release();
            } else {
                cache.clear();
            }
            cache = null;
        }
    }

}
