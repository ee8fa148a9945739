package com.opera.max.ads.meldabex;

import android.content.Context;

import com.meldabex.adv.data.AdvLoader;
import com.meldabex.adv.help.AdvReportHelper;
import com.meldabex.adv.help.init.MagicSdk;

/**
 * When the ad SDK starts: fetch the ad configuration and trim old report rows.
 */
public class SdkInitListener implements MagicSdk.InitListener {
    private final Context context;

    public SdkInitListener(Context context) {
        this.context = context;
    }

    @Override
    public void onSdkInitialized(MagicSdk sdk) {
        AdvLoader.loadConfig(context);
        AdvReportHelper.checkReport(context);
    }
}
