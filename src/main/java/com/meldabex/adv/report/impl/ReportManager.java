package com.meldabex.adv.report.impl;

import android.content.Context;

import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.util.AdvDataSaver;
import com.qihoo.security.lib.appbox.data.report.ReportContract;
import com.qihoo.security.lib.appbox.data.report.model.ReportRecord;

import java.util.List;

/**
 * Writes the SDK's report rows (shows, clicks, launches, installs, errors) into the report
 * database through ReportContract's content provider.
 */
public class ReportManager {
    /**
     * Rows older than this are dropped by checkReport: 7 days.
     */
    static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;

    private static final ReportManager instance = new ReportManager();

    public static ReportManager getInstance() {
        return instance;
    }

    public static void checkReport(Context context) {
        ReportContract.getAuthority(context);
        context.getContentResolver().delete(ReportContract.ReportColumns.contentUri, "period<?",
                new String[]{String.valueOf(System.currentTimeMillis() - KEEP_MS)});
    }

    /**
     * One row per ad; shows and clicks also count towards the daily caps of the ad's mid.
     */
    public void report(ReportAction action, List<AdvData> list) {
        for (AdvData ad : list) {
            ReportRecord record = ReportRecord.obtain(ad.mid, action.code, 0);
            fill(record, ad);
            insert(record);
            if (action == ReportAction.Show) {
                AdvDataSaver.recordShow(ad.mid);
            } else if (action == ReportAction.Click) {
                AdvDataSaver.recordClick(ad.mid);
            }
        }
    }

    public void reportInvalidUrl(int mid, String classname, AdvData advData, int errType) {
        ReportRecord record = ReportRecord.obtain(mid, ReportAction.InvalidUrl.code, errType);
        if (advData != null) {
            fill(record, advData);
        }
        record.t1 = classname;
        insert(record);
    }

    public void reportError(int mid, int code) {
        insert(ReportRecord.obtain(mid, ReportAction.RequestError.code, code));
    }

    void reportPackage(int mid, ReportAction action, String packageName) {
        ReportRecord record = ReportRecord.obtain(mid, action.code, 0);
        record.pkg = packageName;
        insert(record);
    }

    private static void fill(ReportRecord record, AdvData ad) {
        record.adid = ad.adid;
        record.pid = ad.pid;
        record.p1 = ad.p1;
        record.p2 = ad.p2;
        record.c1 = ad.c1;
        record.c2 = ad.c2;
        record.c3 = ad.c3;
        record.cache = ad.isCache ? 1 : 0;
        record.spid = ad.sid;
        record.pkg = ad.pkg;
    }

    private static void insert(ReportRecord record) {
        Context context = MagicSdk.getInstance().getContext();
        // The content uri is built from the authority, so it must be known first.
        ReportContract.getAuthority(context);
        context.getContentResolver().insert(ReportContract.ReportColumns.contentUri, record.toContentValues());
    }
}
