package com.meldabex.adv.data;

import android.text.TextUtils;

import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.report.impl.ReportManager;
import com.meldabex.adv.util.AdvDataSaver;

import java.util.List;

/**
 * The real-time side of reporting: impressions of real-time ads go to the ad's impression url,
 * failed real-time requests become error rows.
 */
public class RealTimeReporter {
    private static final RealTimeReporter instance = new RealTimeReporter();

    public static RealTimeReporter getInstance() {
        return instance;
    }

    /**
     * The row's code is the HTTP status, or 0 when no answer came.
     */
    public static void report(VolleyError error, AdvType type) {
        int code = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
        ReportManager.getInstance().reportError(type.getMid(), code);
    }

    /**
     * The answers to the impression calls count as results of the "impr" placement of the ad's mid.
     */
    public void reportShow(List<AdvData> list) {
        for (AdvData ad : list) {
            if (ad.hasRealTime && !TextUtils.isEmpty(ad.impr)) {
                final AdvType type = MagicSdk.getInstance().getAdvType(ad.mid);
                final long start = System.currentTimeMillis();
                RequestManager.addRequest(new StringRequest(ad.impr, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        AdvDataSaver.recordResult(type, "impr", 0, System.currentTimeMillis() - start);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AdvDataSaver.recordResult(type, "impr", 1, System.currentTimeMillis() - start);
                    }
                }), "real_time_impr");
            }
        }
    }
}
