/*
 * Converts a real-time source's JSON answer into a RealTimeAd, keeping every field as a string.
 */
package com.meldabex.adv.core.realtime;

import android.text.TextUtils;

import com.meldabex.adv.core.entity.RealTimeAd;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeParser {
    /**
     * Reads the answer of a real-time request. An answer without a title holds no ad and gives
     * null; malformed JSON throws.
     */
    public static RealTimeAd parse(RealTimeRequest request, String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // Accepts both an answer that wraps the ad in an "ad" object and one that is the ad
        // itself. For example, {"ad":{"title":"x"}} and {"title":"x"} give the same ad.
        if (object.has("ad")) {
            object = object.getJSONObject("ad");
        }
        if (TextUtils.isEmpty(object.optString("title"))) {
            return null;
        }
        RealTimeAd ad = new RealTimeAd();
        // A missing id stays null, unlike the other fields, which become "" when absent.
        ad.adId = object.optString("id", null);
        ad.title = object.optString("title");
        ad.des = object.optString("des");
        ad.pkg = object.optString("pkg");
        ad.size = object.optString("size");
        ad.rating = object.optString("rating");
        ad.ratingScale = object.optString("rating_scale");
        ad.icon = object.optString("icon");
        ad.creatives = object.optString("creatives");
        // open_type and parser_type are kept as strings even when sent as numbers, because
        // optString converts them.
        ad.openType = object.optString("open_type");
        ad.openUrl = object.optString("open_url");
        ad.parserType = object.optString("parser_type");
        ad.btnName = object.optString("btn_name");
        ad.btnDesc = object.optString("btn_desc");
        ad.c1 = object.optString("c1");
        ad.c2 = object.optString("c2");
        ad.c3 = object.optString("c3");
        ad.impr = object.optString("impr");
        ad.impr2 = object.optString("impr2");
        return ad;
    }
}
