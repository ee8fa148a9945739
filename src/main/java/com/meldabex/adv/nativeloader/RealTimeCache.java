/*
 * Caches one real-time ad per placement id. Each ad is fetched through Volley using the URL,
 * method, body, headers and timeout carried by the request's realTimeRequest, then parsed by
 * RealTimeParser. load triggers a fetch when no fresh ad is cached. The response callback stores
 * the parsed ad and records the outcome. fillFromCache later hands out a cached ad whose adId is
 * not yet shown, and ads expire 45 minutes after their response arrives.
 */
package com.meldabex.adv.nativeloader;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequestWithBody;
import com.meldabex.adv.base.BaseNativeAdUtils;
import com.meldabex.adv.core.request.AdRequest;
import com.meldabex.adv.data.RealTimeReporter;
import com.meldabex.adv.data.RetryPolicies;
import com.meldabex.adv.core.net.UserAgentHelper;
import com.meldabex.adv.core.entity.RealTimeAd;
import com.meldabex.adv.core.realtime.RealTimeParser;
import com.meldabex.adv.core.realtime.RealTimeRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvSpace;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealTimeCache extends BaseNativeAdUtils {

    private RealTimeCache() {
        tag = "RealTimeUtils";
    }

    public static RealTimeCache getInstance() {
        return Holder.instance;
    }

    /**
     * There is no source-type support check here; only an empty placement id stops the call, and a
     * fresh cached ad makes it a no-op.
     */
    public void load(AdvType type, AdRequest request, int messageId) {
        String key = request.getPlacementId();
        if (TextUtils.isEmpty(key)) return;
        RealTimeAd ad = (RealTimeAd) advCache.get(key);

        if (ad != null) {
            if (isExpired(ad)) {
                advCache.remove(key);
                cacheAd(type, request, messageId);
            }
        } else {
            cacheAd(type, request, messageId);
        }
    }

    @Override
    protected void loadAd(final AdvType type, final AdRequest request, final int messageId) {
        // Requests without a realTimeRequest are not fetched, and the attempt is recorded only
        // after the request is queued.
        if (request.realTimeRequest != null) {
            sendRequest(type, request, request.realTimeRequest);
            AdvDataSaver.record(type, request);
        }
    }

    private void sendRequest(final AdvType type, final AdRequest request, final RealTimeRequest realTimeRequest) {
        final long startTime = System.currentTimeMillis();
        final int timeoutMessage = messageId;
        // Only the exact lowercase string "get" selects GET; any other value, including null,
        // sends a POST.
        int m = TextUtils.equals("get", realTimeRequest.method) ? StringRequestWithBody.Method.GET : StringRequestWithBody.Method.POST;
        String url = realTimeRequest.url;

        StringRequestWithBody jsonRequest = new StringRequestWithBody(m, url, realTimeRequest.body,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String jsonString) {
                        // The timeout is cancelled for every response, before parsing, whatever
                        // the parse yields.
                        removeTimeout(request.getPlacementId(), timeoutMessage);
                        try {
                            RealTimeAd ad = RealTimeParser.parse(realTimeRequest, jsonString);
                            // A null parse result caches nothing but is still recorded as success
                            // (0); only a thrown exception records failure (1).
                            if (ad != null) {
                                ad.responseTime = System.currentTimeMillis();
                                advCache.put(request.getPlacementId(), ad);
                            }
                            AdvDataSaver.record(type, request, 0, System.currentTimeMillis() - startTime);
                        } catch (Exception e) {
                            AdvDataSaver.record(type, request, 1, System.currentTimeMillis() - startTime);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                removeTimeout(request.getPlacementId(), timeoutMessage);
                RealTimeReporter.report(error, type);
                AdvDataSaver.record(type, request, 1, System.currentTimeMillis() - startTime);
            }
        }) {
            // When the request carries headers, User-Agent is written into that same map, so the
            // request object keeps the value after this call. Otherwise a fresh map holds only the
            // User-Agent, or nothing when it is empty.
            @Override
            public Map getHeaders() {
                if (realTimeRequest != null && realTimeRequest.headers != null) {
                    String userAgent = UserAgentHelper.getUserAgent();
                    if (!TextUtils.isEmpty(userAgent)) {
                        realTimeRequest.headers.put("User-Agent", userAgent);
                    }
                    return realTimeRequest.headers;
                } else {
                    Map<String, String> headers = new HashMap<>();
                    String userAgent = UserAgentHelper.getUserAgent();
                    if (!TextUtils.isEmpty(userAgent)) {
                        headers.put("User-Agent", userAgent);
                    }
                    return headers;
                }

            }

            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                return super.parseNetworkResponse(response);
            }
        };

        // Retry timing comes from the per-request timeout, and the request is queued under the tag
        // "real_time".
        jsonRequest.setRetryPolicy(RetryPolicies.retryPolicyWithTimeout(realTimeRequest.timeout));
        RequestManager.addRequest(jsonRequest, "real_time");
    }

    /**
     * Tries each source that has a realTimeRequest, looked up with source type 0. The first cached
     * ad whose adId is new to tempList is kept in advInfo, removed from the cache and reported
     * with true.
     */
    public boolean fillFromCache(AdvType type, AdvSpace advInfo, List tempList) {
        List<AdRequest> advRequests = advInfo.getAdvSource();
        for (AdRequest request : advRequests) {
            if (request.realTimeRequest == null) continue;
            RealTimeAd ad = (RealTimeAd) getAd(type, request.getPlacementId(), 0);
            if (ad == null) continue;
            advInfo.advRealTime = ad;
            if (!checkSpace(advInfo, tempList)) {
                removeAd(request.getPlacementId());
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean checkSpace(AdvSpace advSpace, List tempList) {
        boolean duplicated = false;
        if (advSpace.advRealTime != null) {
            RealTimeAd advImp = advSpace.advRealTime;
            for (AdvSpace space : (List<AdvSpace>) tempList) {
                // TextUtils.equals treats two null adIds as equal, so ads without an id count as
                // duplicates of each other.
                if (space.advRealTime != null && TextUtils.equals(advImp.adId, space.advRealTime.adId)) {
                    duplicated = true;
                    break;
                }
            }
        }
        return duplicated;
    }

    protected boolean isExpired(RealTimeAd ad) {
        // A null ad counts as expired; the limit is 45 * 60000 = 2,700,000 ms.
        return ad == null || System.currentTimeMillis() - ad.responseTime > 45 * 60000;
    }

    private static class Holder {
        public final static RealTimeCache instance = new RealTimeCache();
    }
}
