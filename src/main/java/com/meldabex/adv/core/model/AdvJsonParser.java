/*
 * Turns the ad server's JSON into model objects. parseConfig builds an AdvConfig of per-mid
 * AdvType settings. parseCacheEntry builds an AdvCacheEntry whose spaces come from parseSpace,
 * which builds each source with parseSource and the space's direct ad or promotion with fill.
 * Absent optional fields fall back to org.json defaults (empty string, 0, false) unless a default
 * is given. A missing required key or an array element that is not an object throws JSONException
 * and aborts the whole parse.
 */
package com.meldabex.adv.core.model;

import com.meldabex.adv.core.entity.AdvConfig;
import com.meldabex.adv.core.realtime.RealTimeRequest;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Reads the ad server's JSON: the ad configuration and the ad list (spaces) of a mid.
 */
public class AdvJsonParser {

    public static AdvConfig parseConfig(JSONObject json) throws JSONException {
        AdvConfig config = new AdvConfig();
        config.timestamp = json.optLong("timestamp");
        config.maxAge = json.optLong("max_age");
        JSONArray types = json.optJSONArray("types");
        for (int i = 0; types != null && i < types.length(); i++) {
            JSONObject object = types.getJSONObject(i);
            // mid is the only required key, and getInt throws when it is missing. Each limit that
            // is not sent keeps the value a new AdvType already holds, so {"mid":3} yields the
            // defaults for mid 3 with support and flag set to null.
            AdvType type = new AdvType(object.getInt("mid"));
            type.setSupport(object.optString("support", null));
            type.setFlag(object.optString("flag", null));
            type.setMaxShow(object.optInt("max_show", type.getMaxShow()));
            type.setMaxClick(object.optInt("max_click", type.getMaxClick()));
            type.setMaxRequest(object.optInt("max_request", type.getMaxRequest()));
            config.types.add(type);
        }
        return config;
    }

    public static AdvCacheEntry parseCacheEntry(JSONObject json) throws JSONException {
        AdvCacheEntry entry = new AdvCacheEntry();
        // The entry's advType is not set here. Only age, timestamp and spaces come from the JSON,
        // and a missing spaces array leaves the list empty.
        entry.setMaxAge(json.optLong("max_age"));
        entry.setTimestamp(json.optLong("timestamp"));
        JSONArray spaces = json.optJSONArray("spaces");
        for (int i = 0; spaces != null && i < spaces.length(); i++) {
            entry.getSpaces().add(parseSpace(spaces.getJSONObject(i)));
        }
        return entry;
    }

    private static AdvSpace parseSpace(JSONObject json) throws JSONException {
        AdvSpace space = new AdvSpace();
        space.setPid(json.optInt("pid"));
        space.setTp(json.optInt("tp"));
        // An absent state reads as 1, whereas every other absent number here reads as 0 and absent
        // strings read as "".
        space.setState(json.optInt("state", 1));
        space.setSid(json.optInt("sid"));
        space.setP1(json.optString("p1"));
        space.setP2(json.optString("p2"));
        space.setDrag(json.optInt("drag"));
        space.backupSid = json.optInt("backup_sid");
        JSONArray sources = json.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++) {
            space.getAdvSource().add(parseSource(sources.getJSONObject(i)));
        }
        if (json.has("ad")) {
            space.advStraightOff = fill(new StraightOffAd(), json.getJSONObject("ad"));
        }
        if (json.has("pr")) {
            JSONObject object = json.getJSONObject("pr");
            // fill returns the object it was given, so the cast back to PrSpaceConfig holds. The
            // promotion gets all the direct-ad fields plus fbpr_url.
            space.advPR = (PrSpaceConfig) fill(new PrSpaceConfig(), object);
            space.advPR.fbprUrl = object.optString("fbpr_url");
        }
        return space;
    }

    private static AdRequest parseSource(JSONObject json) throws JSONException {
        AdRequest request = new AdRequest();
        request.setSourceType(json.optInt("type"));
        request.setPlacementId(json.optString("placement_id"));
        request.setNet(json.optString("net"));
        JSONObject realTime = json.optJSONObject("realtime");
        if (realTime != null) {
            RealTimeRequest rt = new RealTimeRequest();
            rt.method = realTime.optString("method");
            rt.url = realTime.optString("url");
            // An absent body stays null, and an absent timeout becomes 5000 ms.
            rt.body = realTime.optString("body", null);
            rt.timeout = realTime.optInt("timeout", 5000);
            JSONObject headers = realTime.optJSONObject("headers");
            // Headers are copied into a new map only when the object is present, so rt.headers
            // stays null otherwise.
            if (headers != null) {
                Map<String, String> map = new HashMap<>();
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String key = it.next();
                    map.put(key, headers.getString(key));
                }
                rt.headers = map;
            }
            request.realTimeRequest = rt;
        }
        return request;
    }

    /**
     * Shared by the direct ad and the promotion, and writes the package-private fields directly.
     * Because it uses only optional reads it never throws, giving "", 0 or false for absent keys.
     */
    private static StraightOffAd fill(StraightOffAd ad, JSONObject json) {
        ad.adid = json.optString("adid");
        ad.adid2 = json.optString("adid2");
        ad.title = json.optString("title");
        ad.des = json.optString("des");
        ad.starLevel = json.optString("star_level");
        ad.icon = json.optString("icon");
        ad.creatives = json.optString("creatives");
        ad.openUrl = json.optString("open_url");
        ad.openUrl2 = json.optString("open_url2");
        ad.openType = json.optInt("open_type");
        ad.pkg = json.optString("pkg");
        ad.c1 = json.optString("c1");
        ad.c2 = json.optString("c2");
        ad.c3 = json.optString("c3");
        ad.btnDesc = json.optString("btn_desc");
        ad.btnName = json.optString("btn_name");
        ad.size = json.optString("size");
        ad.installs = json.optString("installs");
        ad.cache = json.optBoolean("cache");
        ad.parserType = json.optInt("parser_type");
        ad.clickCallback = json.optString("click_callback");
        ad.marketUrl = json.optString("market_url");
        return ad;
    }
}
