/*
 * Volley error callback for ad server report requests. Each failure is counted on the
 * ReportManager it was built with.
 */
package com.qihoo.security.lib.appbox.data.report.a;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorListener implements Response.ErrorListener {
    private final ReportManager manager;

    public ErrorListener(ReportManager manager) {
        this.manager = manager;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        manager.onAnswer(false);
    }
}
