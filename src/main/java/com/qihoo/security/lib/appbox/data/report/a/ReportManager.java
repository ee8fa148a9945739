/*
 * Lazily created singleton that turns AdEntry lists into ReportRecord rows and inserts them one by
 * one through the content resolver, into the table ReportProvider serves. The two request
 * listeners call onAnswer to tally successful and failed report requests.
 */
package com.qihoo.security.lib.appbox.data.report.a;

import android.content.Context;

import com.qihoo.security.lib.appbox.data.d.AppBoxSdk;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;
import com.qihoo.security.lib.appbox.data.report.ReportContract;
import com.qihoo.security.lib.appbox.data.report.model.ReportRecord;

import java.util.List;

/**
 * Writes the box's report rows (type 2 shown, 3 clicked) into the report database, and counts the
 * answers to the ad server report requests.
 */
public class ReportManager {
    private static ReportManager instance;

    public final Context context;
    int answered;
    int failed;

    private ReportManager(Context context) {
        this.context = context;
    }

    /**
     * Created once, with the SDK's application context at the first call, so AppBoxSdk.init must
     * run before it. That context is kept from then on.
     */
    public static synchronized ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager(AppBoxSdk.getInstance().getContext());
        }
        return instance;
    }

    public void report(int type, List entries) {
        ReportContract.getAuthority(context);
        // One insert per entry. An empty list writes nothing.
        for (Object entry : entries) {
            ReportRecord record = ReportRecord.fromAdEntry((AdEntry) entry, type);
            context.getContentResolver().insert(ReportContract.ReportColumns.contentUri, record.toContentValues());
        }
    }

    /**
     * Both counters change only under the manager's lock.
     */
    synchronized void onAnswer(boolean ok) {
        if (ok) {
            answered++;
        } else {
            failed++;
        }
    }
}
