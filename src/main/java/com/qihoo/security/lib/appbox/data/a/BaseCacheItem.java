package com.qihoo.security.lib.appbox.data.a;

/**
 * A loaded ad kept in one of the box caches under its slot key; it is stale 45 minutes after
 * loading.
 */
public class BaseCacheItem {
    public static final long MAX_AGE_MS = 45 * 60 * 1000L;

    public String key;
    public long loadTime = System.currentTimeMillis();

    public boolean isExpired() {
        return System.currentTimeMillis() - loadTime > MAX_AGE_MS;
    }
}
