/*
 * Keeps one loaded NativeAd per placement key and starts at most one load per key at a time,
 * tracked in the loading set. On success the ad listener moves a key from loading to items; on
 * error it clears loading so a later call can retry; after a click it drops the item. get serves
 * type-1 slots and evicts ads past the 45-minute age. isAvailable uses get to find entries whose
 * network ad is ready and not already shown. Every method and callback touches the maps under the
 * instance's lock.
 */
package com.qihoo.security.lib.appbox.data.d.a;

import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.qihoo.security.lib.appbox.data.a.BaseCacheItem;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;
import com.qihoo.security.lib.appbox.data.d.a.a.FbNativeAdItem;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.d.b.AdSlot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Facebook native ads of the box's type-1 slots, one per placement key.
 */
public class NativeAdCache {
    private static final NativeAdCache instance = new NativeAdCache();

    /**
     * Loaded ads by placement key. An item is replaced only when a new load for its key succeeds.
     */
    private final Map<String, FbNativeAdItem> items = new HashMap<>();
    /**
     * Keys with a load in flight. A key is removed in both onError and onAdLoaded.
     */
    private final Set<String> loading = new HashSet<>();

    public static NativeAdCache getInstance() {
        return instance;
    }

    /**
     * One load per key at a time; a fresh cached ad is kept unless reload is set.
     */
    public synchronized void load(final String key, boolean reload) {
        if (TextUtils.isEmpty(key) || loading.contains(key)) {
            return;
        }
        FbNativeAdItem cached = items.get(key);
        if (cached != null && !cached.isExpired() && !reload) {
            return;
        }
        loading.add(key);
        // The slot key is passed as the NativeAd's placement id.
        final NativeAd nativeAd = new NativeAd(AppBoxSdk.getInstance().getContext(), key);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError error) {
                // A failed reload leaves the previous item in items.
                synchronized (NativeAdCache.this) {
                    loading.remove(key);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                FbNativeAdItem item = new FbNativeAdItem();
                item.key = key;
                item.nativeAd = nativeAd;
                synchronized (NativeAdCache.this) {
                    loading.remove(key);
                    items.put(key, item);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A clicked ad is not shown again.
                remove(key);
            }
        });
        nativeAd.loadAd();
    }

    /**
     * Only type-1 slots are served from here; stale ads are dropped.
     */
    public synchronized BaseCacheItem get(String key, int slotType) {
        FbNativeAdItem item = slotType == 1 ? items.get(key) : null;
        if (item != null && item.isExpired()) {
            items.remove(key);
            return null;
        }
        return item;
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }

    /**
     * True when the entry's type-1 slot has a fresh ad that none of the already chosen entries
     * shows.
     */
    public synchronized boolean isAvailable(AdEntry entry, List chosen) {
        for (Object obj : entry.slots) {
            AdSlot slot = (AdSlot) obj;
            // Slots of other types, and type-1 slots without a fresh ad, are passed over. The get
            // call also evicts a stale ad here.
            if (slot.type != 1 || get(slot.key, 1) == null) {
                continue;
            }
            boolean taken = false;
            // A key counts as taken when a chosen entry was filled with a type-1 ad (slotType 1)
            // and any of its slots has the same key. For example, if chosen entry A was filled
            // from type-1 key k, entry B whose only slot is key k is not available. If B has a
            // second type-1 slot with another ready key, it is available.
            for (Object other : chosen) {
                for (Object otherSlot : ((AdEntry) other).slots) {
                    if (((AdEntry) other).slotType == 1 && TextUtils.equals(((AdSlot) otherSlot).key, slot.key)) {
                        taken = true;
                    }
                }
            }
            if (!taken) {
                return true;
            }
        }
        return false;
    }
}
