package com.meldabex.adv.help;

import android.content.Context;
import android.content.Intent;

import com.meldabex.adv.data.RealTimeReporter;
import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.open.AdvParallelService;
import com.meldabex.adv.open.ErrorType;
import com.meldabex.adv.open.OpenAdvTracker;
import com.meldabex.adv.report.impl.ReportAction;
import com.meldabex.adv.report.impl.ReportLogger;
import com.meldabex.adv.report.impl.ReportManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Each AdvData object is reported at most once per action. isReportShow and isReportClick are set
 * before sending, so repeated calls with the same objects send nothing.
 */
public class AdvReportHelper {

    public static final boolean DEBUG = AdvEnv.DEBUG;

    public static void checkReport(final Context context) {
        ReportManager.checkReport(context);
    }

    public static void reportAdvShow(final Context context, ArrayList<AdvData> advList) {
        if (advList == null || advList.isEmpty()) {
            return;
        }
        ArrayList<AdvData> needReport = new ArrayList<AdvData>();
        for (AdvData ad : advList) {
            // The flag is set before the send. If the send fails, the ad still counts as reported
            // and is not retried.
            if (!ad.isReportShow) {
                ad.isReportShow = true;
                needReport.add(ad);
            }
        }
        // Nothing is sent when every ad in the list was already reported.
        if(!needReport.isEmpty()) {
            sendShowReport(context,needReport);
        }
    }

    /**
     * Single-ad variant. There is no null check, so a null ad throws NullPointerException.
     */
    public static void reportAdvShow(final Context context, AdvData ad) {
        if (!ad.isReportShow) {
            ad.isReportShow = true;
            ArrayList<AdvData> arrayList = new ArrayList<AdvData>();
            arrayList.add(ad);
            sendShowReport(context, arrayList);
        }
    }


    /**
     * A show goes to four places in order: the report manager, the real-time reporter, a started
     * service that gets the list as the "adv_real_time" extra, and the open tracker. The Intent
     * carries the list as Serializable, so transient native-ad fields do not reach the service.
     */
    private static void sendShowReport(final Context context, ArrayList<AdvData> needReport) {
        ReportManager.getInstance().report(ReportAction.Show, needReport);
        onShowReported(context, needReport);
        RealTimeReporter.getInstance().reportShow(needReport);
        Intent intent = new Intent(context, AdvParallelService.class);
        intent.putExtra("adv_real_time", needReport);
        intent.putExtra("adv_error_type", ErrorType.RealTime_Show_Callback);
        context.startService(intent);
        OpenAdvTracker.getInstance().onAdvShow(needReport);
    }

    public static void reportAdvClick(final Context context, List<AdvData> advList) {
        if (advList == null || advList.isEmpty()) {
            return;
        }
        ArrayList<AdvData> needReport = new ArrayList<AdvData>();
        for (AdvData ad : advList) {
            if (!ad.isReportClick) {
                ad.isReportClick = true;
                needReport.add(ad);
            }
        }
        if(!needReport.isEmpty()) {
            sendClickReport(context, needReport);
        }
    }

    public static void reportAdvClick(final Context context, AdvData ad) {
        if (!ad.isReportClick) {
            ad.isReportClick = true;
            ArrayList<AdvData> advList = new ArrayList<AdvData>();
            advList.add(ad);
            sendClickReport(context, advList);
        }
    }

    /**
     * Clicks only go to the report manager. There is no real-time or service step as there is for
     * shows.
     */
    private static void sendClickReport(final Context context, ArrayList<AdvData> needReport) {
        ReportManager.getInstance().report(ReportAction.Click, needReport);
        onClickReported(context, needReport);
    }

    public static void reportAdvDotComplain(final Context context, AdvData ad) {

    }

    private static void onShowReported(Context context, List<AdvData> needReort) {

    }

    private static void onClickReported(Context context, List<AdvData> needReort) {

    }

    public static void logLaunchReport(Context context, String mAppPkg) {
        ReportLogger.logLaunch(context, mAppPkg);
    }

    public static void logInstalledReport(Context context, String mAppPkg) {
        ReportLogger.logInstalled(context, mAppPkg);
    }

    public static void reportInvalidUrl(int mid, String classname, AdvData advData, int errType) {
        ReportManager.getInstance().reportInvalidUrl(mid, classname, advData, errType);
    }
}
