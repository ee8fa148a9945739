package com.meldabex.adv.report.impl;

import android.content.Context;

/**
 * Report rows for apps that ads led to: launched or installed (mid 0, the package in pkg).
 */
public class ReportLogger {
    public static void logLaunch(Context context, String packageName) {
        ReportManager.getInstance().reportPackage(0, ReportAction.Launch, packageName);
    }

    public static void logInstalled(Context context, String packageName) {
        ReportManager.getInstance().reportPackage(0, ReportAction.Installed, packageName);
    }
}
