package com.meldabex.adv.open;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.RequestManager;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.meldabex.adv.base.BaseService;
import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.entity.AdvData;

import java.util.ArrayList;

/**
 * Calls the second impression url (impr2) of each shown ad in parallel; a url that fails is
 * reported as invalid with the error type the intent carries. Stops when all calls have ended.
 */
public class AdvParallelService extends BaseService {
    private int pending;
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        ArrayList<AdvData> ads = intent == null ? null : (ArrayList<AdvData>) intent.getSerializableExtra("adv_real_time");
        ErrorType errorType = intent == null ? null : (ErrorType) intent.getSerializableExtra("adv_error_type");
        if (ads != null) {
            for (final AdvData ad : ads) {
                if (!TextUtils.isEmpty(ad.impr2)) {
                    pending++;
                    final int errCode = errorType == null ? 0 : errorType.code;
                    RequestManager.addRequest(new StringRequest(ad.impr2, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            handler.sendEmptyMessage(0);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AdvReportHelper.reportInvalidUrl(ad.mid, AdvParallelService.class.getSimpleName(), ad, errCode);
                            handler.sendEmptyMessage(0);
                        }
                    }), "adv_parallel");
                }
            }
        }
        if (pending == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onMessage(Message message) {
        if (--pending <= 0) {
            stopSelf(lastStartId);
        }
    }
}
