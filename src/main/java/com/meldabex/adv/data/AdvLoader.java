/*
 * Both loaders follow the same path. They read AdvCache and answer from it while the copy is
 * fresh; otherwise they send a GET through RequestManager, stamp the answer with the local fetch
 * time, parse it, and only then save it. When the request fails or the answer does not parse, the
 * stale cached copy is used if there is one. loadConfig pushes settings into MagicSdk through
 * apply, and loadSpaces hands the spaces to a SpacesListener, which is called once on every path.
 */
package com.meldabex.adv.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.meldabex.adv.core.entity.AdvConfig;
import com.meldabex.adv.core.model.AdvCacheEntry;
import com.meldabex.adv.core.model.AdvJsonParser;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.help.init.MagicSdk;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the ad configuration and the ad lists from the ad server (paths adv/config and
 * adv/list?mid=N), keeping each in AdvCache for as long as its max_age allows.
 */
public class AdvLoader {
    /**
     * Cache key of the configuration. Ad lists are saved under their mid as a string.
     */
    static final String CONFIG_KEY = "adv_config";

    public interface SpacesListener {
        void onSpacesLoaded(AdvType type, List<AdvSpace> spaces);
    }

    /**
     * A cached, unexpired configuration is applied without a request.
     */
    public static void loadConfig(final Context context) {
        final AdvConfig cached = AdvCache.loadConfig(context, CONFIG_KEY);
        // The copy is fresh when its age, taken either way with abs, is within max_age seconds,
        // capped at 604800000 ms (seven days). For example, with max_age 3600 and a copy saved 30
        // minutes ago, 3,600,000 ≥ 1,800,000, so no request is sent.
        if (cached != null && Math.min(cached.maxAge * 1000L, 604800000L) >= Math.abs(System.currentTimeMillis() - cached.timestamp)) {
            apply(cached);
            return;
        }
        String url = MagicSdk.getInstance().getServerUrl() + "adv/config";
        RequestManager.addRequest(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject json = new JSONObject(response);
                    // The local time is written into the JSON before saving, so the cached copy
                    // carries its fetch time, which the freshness check above reads back.
                    json.put("timestamp", System.currentTimeMillis());
                    apply(AdvJsonParser.parseConfig(json));
                    // Saving only after parsing means an answer that fails to parse is never
                    // cached.
                    AdvCache.saveCache(context, CONFIG_KEY, json);
                } catch (Exception e) {
                    if (cached != null) {
                        apply(cached);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (cached != null) {
                    apply(cached);
                }
            }
        }), CONFIG_KEY);
    }

    private static void apply(AdvConfig config) {
        for (AdvType type : config.types) {
            MagicSdk.getInstance().updateAdvType(type);
        }
    }

    /**
     * An unexpired cached list answers at once. Otherwise the list is fetched; when that fails the
     * stale list (or none) answers.
     */
    public static void loadSpaces(final Context context, final AdvType type, final SpacesListener listener) {
        final AdvCacheEntry cached = AdvCache.loadAdv(context, type);
        if (!AdvCache.isExpired(cached)) {
            listener.onSpacesLoaded(type, cached.getSpaces());
            return;
        }
        String url = MagicSdk.getInstance().getServerUrl() + "adv/list?mid=" + type.getMid();
        RequestManager.addRequest(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<AdvSpace> spaces = new ArrayList<>();
                try {
                    JSONObject json = new JSONObject(response);
                    // Stamped like the configuration, so the saved list records when it was
                    // fetched.
                    json.put("timestamp", System.currentTimeMillis());
                    spaces = AdvJsonParser.parseCacheEntry(json).getSpaces();
                    AdvCache.saveCache(context, String.valueOf(type.getMid()), json);
                } catch (Exception e) {
                    // With no cached copy, the listener gets the empty list created above.
                    if (cached != null) {
                        spaces = cached.getSpaces();
                    }
                }
                listener.onSpacesLoaded(type, spaces);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onSpacesLoaded(type, cached != null ? cached.getSpaces() : new ArrayList<AdvSpace>());
            }
        }), "adv_list");
    }
}
