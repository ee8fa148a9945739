/*
 * Volley success callback for report requests. Each answer counts as answered on its
 * ReportManager, whatever its body.
 */
package com.qihoo.security.lib.appbox.data.report.a;

import com.android.volley.Response;

public class ResponseListener implements Response.Listener<String> {
    private final ReportManager manager;

    public ResponseListener(ReportManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResponse(String response) {
        manager.onAnswer(true);
    }
}
