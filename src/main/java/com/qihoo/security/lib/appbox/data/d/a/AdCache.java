/*
 * Keeps one server-delivered ad per slot key in memory, fetched from baseUrl + "ad?key=" + key and
 * parsed into a CachedAdItem. load fetches unless a fresh item exists and no reload is asked. get
 * hands out items only for type-3 slots and drops stale ones. Every map access holds the cache's
 * lock, including the request callbacks.
 */
package com.qihoo.security.lib.appbox.data.d.a;

import android.text.TextUtils;

import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.qihoo.security.lib.appbox.data.b.AdManager;
import com.qihoo.security.lib.appbox.data.d.a.a.CachedAdItem;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Ads the ad server keeps under a key (type-3 slots), fetched from its "ad?key=" path.
 */
public class AdCache {
    private static final AdCache instance = new AdCache();

    private final Map<String, CachedAdItem> items = new HashMap<>();

    public static AdCache getInstance() {
        return instance;
    }

    public synchronized void load(String baseUrl, final String key, boolean reload) {
        CachedAdItem cached = items.get(key);
        // An empty key is never fetched. A fresh item is kept unless reload is set, so AdManager's
        // forced reloads refetch it.
        if (TextUtils.isEmpty(key) || cached != null && !cached.isExpired() && !reload) {
            return;
        }
        RequestManager.addRequest(new StringRequest(baseUrl + "ad?key=" + key, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    CachedAdItem item = new CachedAdItem();
                    item.key = key;
                    // A reply that fails to parse is ignored, and any older item for the key
                    // stays.
                    item.ad = AdManager.parseLocalAd(new JSONObject(response));
                    synchronized (AdCache.this) {
                        items.put(key, item);
                    }
                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed refresh drops the stale ad rather than keep showing it.
                remove(key);
            }
        }), "appbox_ad");
    }

    public synchronized Object get(String key, int slotType) {
        // Any other slot type gets null. An item older than 45 minutes, e.g. one loaded 46 minutes
        // ago, is removed and null is returned.
        CachedAdItem item = slotType == 3 ? items.get(key) : null;
        if (item != null && item.isExpired()) {
            items.remove(key);
            return null;
        }
        return item;
    }

    public synchronized void remove(String key) {
        items.remove(key);
    }
}
