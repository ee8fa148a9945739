package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.web.ApplicationManager;

import java.util.List;

/**
 * Projects how much a user would save before any own usage is known, from the average savings
 * that AvgSavingsManager holds for the apps installed on this device.
 */
public class SavingsProjection {
    private static SavingsProjection instance;

    private final Context context;

    public static synchronized SavingsProjection getInstance(Context context) {
        if (instance == null) {
            instance = new SavingsProjection(context.getApplicationContext());
        }
        return instance;
    }

    private SavingsProjection(Context context) {
        this.context = context;
    }

    /**
     * Mean average savings (0..1) of the installed apps that have an entry; 0 when none has.
     */
    public float getSavingsPercentage() {
        List<AvgSavingsManager.SavingsEntry> entries = AvgSavingsManager.getInstance(context).getSavings();
        ApplicationManager appManager = ApplicationManager.getInstance(context);
        float sum = 0f;
        int count = 0;
        for (AvgSavingsManager.SavingsEntry entry : entries) {
            ApplicationManager.AppInfo appInfo = appManager.findApp(entry.name, 0);
            if (appInfo != null && appInfo.isInstalled()) {
                sum += entry.savings;
                count++;
            }
        }
        return count > 0 ? sum / count : 0f;
    }

    /**
     * A projection is shown only when enough installed apps save well (see
     * AvgSavingsManager.hasEnoughSavings).
     */
    public boolean isEnabled(Context context, boolean isDefault) {
        return AvgSavingsManager.getInstance(context).hasEnoughSavings(context, isDefault);
    }
}
