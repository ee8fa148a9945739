/*
 * Fetches the box menu and each placement's groups over HTTP through the request queue, stores
 * every good answer in the SDK preferences, and rebuilds the in-memory configs from that stored
 * copy. The network path and the offline path therefore end in the same loadMenu or loadPlacement
 * call. Work arrives as handler messages. fetch parses a reply once only to check it, keeps the
 * raw text, then reloads it as fresh, which stamps update_time. Loaded placements are kept in
 * configMap by placement id, and dispatchGroups hands each slot key to the native or server ad
 * cache. Results leave as EventBus events and an SDK load count.
 */
package com.qihoo.security.lib.appbox.data.b;

import android.os.Message;

import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.meldabex.adv.data.AdvLoader;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.util.AdvPrefs;
import com.qihoo.security.lib.appbox.data.a.BaseAdManager;
import com.qihoo.security.lib.appbox.data.d.AdPreloader;
import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;
import com.qihoo.security.lib.appbox.data.d.a.AdCache;
import com.qihoo.security.lib.appbox.data.d.a.NativeAdCache;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.d.b.AdGroup;
import com.qihoo.security.lib.appbox.data.d.b.AdSlot;
import com.qihoo.security.lib.appbox.data.d.b.PlacementRequest;
import com.qihoo.security.lib.appbox.data.d.c.AdListEvent;
import com.qihoo.security.lib.appbox.data.d.c.AdLoadResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Loads the box menu and the placements' groups from the ad server, keeps the last answers in the
 * SDK preferences for offline use, and starts the loads of the entries' network and server ads.
 * Messages: 0 refresh (the ad configuration too), 2 fetch the menu, 3 fetch a placement (obj a
 * LoadTask).
 */
public class AdManager extends BaseAdManager {
    /**
     * Preference key of the stored menu JSON. Placement answers use PREF_PLACEMENT plus the
     * placement id, e.g. id 7 gives abs_placement_json_7.
     */
    private static final String PREF_MENU = "abs_menu_json";
    private static final String PREF_PLACEMENT = "abs_placement_json_";

    /**
     * Last parsed PlacementConfig of each placement, keyed by its boxed placement id.
     * loadPlacement fills it, preload walks it and release empties it.
     */
    public final Map configMap = new HashMap();
    /**
     * Menu last parsed by loadMenu. It is left unchanged when the stored menu cannot be parsed, so
     * the previous menu is posted again.
     */
    public PlacementConfig menuConfig;
    /**
     * Server url plus "appbox/". It is the prefix of the default placement urls, the server ad
     * urls and the report urls.
     */
    public final String baseUrl;
    public long lastRefreshTime;

    /**
     * The manager is created on first use of instance, and with it the context read in
     * BaseAdManager, so AppBoxSdk.init must have run by then.
     */
    public static final class InstanceHolder {
        public static final AdManager instance = new AdManager();
    }

    /**
     * Payload of messages 2 and 3. url is what fetch requests; request, for placements only,
     * supplies the id that keys the stored answer and the request the result is posted for.
     */
    public static final class LoadTask {
        public final byte kind;
        public String url;
        public PlacementRequest request;

        public LoadTask(byte kind) {
            this.kind = kind;
        }
    }

    private AdManager() {
        baseUrl = MagicSdk.getInstance().getServerUrl() + "appbox/";
    }

    /**
     * A config counts only when it holds at least one element, so that loadMenu can dispatch the
     * first one.
     */
    public static boolean isValid(PlacementConfig config) {
        return config != null && config.groups != null && !config.groups.isEmpty();
    }

    @Override
    protected void handleMessage(Message msg) {
        // Message 0 reloads the ad configuration, then restarts the default loads and a forced
        // preload. Numbers not listed here are ignored.
        switch (msg.what) {
            case 0:
                AdvLoader.loadConfig(context);
                AdPreloader.getInstance().loadDefaultAds();
                AdPreloader.getInstance().preloadAds(true);
                break;
            case 2:
                fetch((LoadTask) msg.obj, true);
                break;
            case 3:
                fetch((LoadTask) msg.obj, false);
                break;
        }
    }

    /**
     * On success the reply is parsed with fromCache true, which only checks it and writes nothing.
     * A parse error or a network error falls back to the stored previous answer, so each outcome
     * ends in a load that posts an event.
     */
    private void fetch(final LoadTask task, final boolean menu) {
        RequestManager.addRequest(new StringRequest(task.url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    if (menu) {
                        parseMenu(new JSONObject(response), true);
                    } else {
                        parsePlacement(task.request, new JSONObject(response), true);
                    }
                } catch (JSONException e) {
                    if (menu) {
                        loadMenu(true);
                    } else {
                        loadPlacement(task.request, true);
                    }
                    return;
                }
                // Reached only when the reply parsed. The unstamped reply is stored first; then
                // the load with fromCache false parses it again, stamps update_time with now and
                // rewrites the preference.
                if (menu) {
                    AdvPrefs.putString(context, PREF_MENU, response);
                    loadMenu(false);
                } else {
                    AdvPrefs.putString(context, PREF_PLACEMENT + task.request.placementId, response);
                    loadPlacement(task.request, false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (menu) {
                    loadMenu(true);
                } else {
                    loadPlacement(task.request, true);
                }
            }
        }), "appbox");
    }

    /**
     * Reads the stored menu; a fresh answer (fromCache false) counts as just updated. Posts an
     * AdListEvent with the placements, empty when there is no menu.
     */
    public void loadMenu(boolean fromCache) {
        try {
            // With fromCache false, update_time is stamped with now and the JSON is written back;
            // with true, the stored stamp is kept. An unparsable stored menu lands in the empty
            // catch below.
            PlacementConfig config = parseMenu(new JSONObject(AdvPrefs.getString2(context, PREF_MENU)), fromCache);
            menuConfig = config;
            // Only the first placement of the menu is loaded further, through AdPreloader.
            if (isValid(config)) {
                dispatchRequest((PlacementRequest) config.groups.get(0));
            }
        } catch (JSONException e) {
        }
        EventBus.getDefault().post(new AdListEvent(menuConfig != null ? menuConfig.groups : new ArrayList()));
    }

    /**
     * Reads the stored groups of a placement and posts them as an AdLoadResult (empty when none).
     */
    public void loadPlacement(PlacementRequest request, boolean fromCache) {
        // Stays null when the stored answer cannot be parsed. That leads to an empty group list, a
        // count of 0 and an empty AdLoadResult.
        PlacementConfig config = null;
        try {
            config = parsePlacement(request, new JSONObject(AdvPrefs.getString2(context, PREF_PLACEMENT + request.placementId)), fromCache);
            configMap.put(request.placementId, config);
            // Passing cached false means reload true: every type-1 and type-3 slot of the
            // placement is fetched again, even when its cache holds a fresh ad.
            dispatchGroups(config.groups, false);
        } catch (JSONException e) {
        }
        List groups = config != null ? config.groups : new ArrayList();
        // Total entries over all groups. For example, groups of 2 and 3 entries report 5 to the
        // host's LoadListener.
        int count = 0;
        for (Object group : groups) {
            count += ((AdGroup) group).entries.size();
        }
        AppBoxSdk.getInstance().onAdsLoaded(count);
        EventBus.getDefault().post(new AdLoadResult(request, groups));
    }

    public void dispatchRequest(PlacementRequest request) {
        AdPreloader.getInstance().handleLoadRequest(request);
    }

    /**
     * Starts the loads the entries' slots need: network native ads (1) and server-kept ads (3).
     * Already cached ads are loaded again only when cached is false.
     */
    public void dispatchGroups(List groups, boolean cached) {
        // Slots of type 2 need no load because their ad comes with the entry. Other unknown types
        // are skipped.
        for (Object group : groups) {
            for (Object entry : ((AdGroup) group).entries) {
                for (Object obj : ((AdEntry) entry).slots) {
                    AdSlot slot = (AdSlot) obj;
                    if (slot.type == 1) {
                        NativeAdCache.getInstance().load(slot.key, !cached);
                    } else if (slot.type == 3) {
                        AdCache.getInstance().load(baseUrl, slot.key, !cached);
                    }
                }
            }
        }
    }

    /**
     * Forces a reload of every network and server slot of every placement loaded so far.
     */
    public void preload() {
        for (Object config : configMap.values()) {
            dispatchGroups(((PlacementConfig) config).groups, false);
        }
    }

    @Override
    public void release() {
        // Configs are dropped before the base class removes the pending handler messages.
        configMap.clear();
        super.release();
    }

    /**
     * interval defaults to 0 when absent. A placement without an int id throws JSONException and
     * aborts the whole menu. A placement without url gets baseUrl + "placement?id=" + id.
     */
    private PlacementConfig parseMenu(JSONObject json, boolean fromCache) throws JSONException {
        PlacementConfig config = new PlacementConfig();
        config.interval = json.optLong("interval");
        config.updateTime = fromCache ? json.optLong("update_time") : System.currentTimeMillis();
        if (!fromCache) {
            json.put("update_time", config.updateTime);
            AdvPrefs.putString(context, PREF_MENU, json.toString());
        }
        JSONArray placements = json.optJSONArray("placements");
        for (int i = 0; placements != null && i < placements.length(); i++) {
            JSONObject object = placements.getJSONObject(i);
            PlacementRequest request = new PlacementRequest();
            request.placementId = object.getInt("id");
            request.title = object.optString("title");
            request.url = object.optString("url", baseUrl + "placement?id=" + request.placementId);
            config.groups.add(request);
        }
        return config;
    }

    /**
     * Stamps update_time the same way as parseMenu, under the placement's own key. Each group and
     * each entry needs an int id, or the whole placement fails. A missing title, icon_url or
     * entries list gives empty values.
     */
    private PlacementConfig parsePlacement(PlacementRequest request, JSONObject json, boolean fromCache) throws JSONException {
        PlacementConfig config = new PlacementConfig();
        config.interval = json.optLong("interval");
        config.updateTime = fromCache ? json.optLong("update_time") : System.currentTimeMillis();
        if (!fromCache) {
            json.put("update_time", config.updateTime);
            AdvPrefs.putString(context, PREF_PLACEMENT + request.placementId, json.toString());
        }
        JSONArray groups = json.optJSONArray("groups");
        for (int i = 0; groups != null && i < groups.length(); i++) {
            JSONObject object = groups.getJSONObject(i);
            AdGroup group = new AdGroup();
            group.id = object.getInt("id");
            group.title = object.optString("title");
            group.iconUrl = object.optString("icon_url");
            JSONArray entries = object.optJSONArray("entries");
            for (int j = 0; entries != null && j < entries.length(); j++) {
                group.entries.add(parseEntry(request, group, entries.getJSONObject(j)));
            }
            config.groups.add(group);
        }
        return config;
    }

    /**
     * The entry records its group id as placement.id and the placement id as placement.module.id;
     * AppBoxActivity joins these into its reported-entry key. Each slot needs an int type. A
     * missing key becomes empty, and both caches skip empty keys.
     */
    private static AdEntry parseEntry(PlacementRequest request, AdGroup group, JSONObject json) throws JSONException {
        AdEntry entry = new AdEntry();
        entry.id = json.getInt("id");
        entry.extras = json.optString("extras");
        entry.param1 = json.optString("p1");
        entry.param2 = json.optString("p2");
        entry.spid = json.optInt("spid");
        entry.placement.id = group.id;
        entry.placement.module.id = request.placementId;
        entry.placement.tag1 = json.optString("tag1");
        entry.placement.tag2 = json.optString("tag2");
        JSONArray slots = json.optJSONArray("slots");
        for (int i = 0; slots != null && i < slots.length(); i++) {
            AdSlot slot = new AdSlot();
            slot.type = slots.getJSONObject(i).getInt("type");
            slot.key = slots.getJSONObject(i).optString("key");
            entry.slots.add(slot);
        }
        // An optional inline "ad" object becomes the entry's own content ad, the kind slotType 2
        // refers to.
        JSONObject ad = json.optJSONObject("ad");
        if (ad != null) {
            entry.localAd = parseLocalAd(ad);
        }
        return entry;
    }

    /**
     * AdCache parses its server ads with this too. Every field is read with optString, so missing
     * keys give empty strings rather than an exception.
     */
    public static AdEntry.LocalAd parseLocalAd(JSONObject json) {
        AdEntry.LocalAd ad = new AdEntry.LocalAd();
        ad.adId = json.optString("adid");
        ad.title = json.optString("title");
        ad.description = json.optString("description");
        ad.iconUrl = json.optString("icon_url");
        ad.picUrl = json.optString("pic_url");
        ad.clickUrl = json.optString("click_url");
        ad.callToAction = json.optString("cta");
        ad.socialContext = json.optString("social");
        ad.packageName = json.optString("pkg");
        ad.rating = json.optString("rating");
        ad.extra1 = json.optString("c1");
        ad.extra2 = json.optString("c2");
        ad.extra3 = json.optString("c3");
        return ad;
    }
}
