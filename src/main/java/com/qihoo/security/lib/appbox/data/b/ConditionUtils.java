package com.qihoo.security.lib.appbox.data.b;

import android.content.Context;
import android.text.TextUtils;

import com.meldabex.adv.util.NetworkUtils;

public class ConditionUtils {
    /**
     * Stale once interval seconds passed since updateTime; a time in the future counts as stale.
     */
    public static boolean needsUpdate(long updateTime, long interval) {
        long now = System.currentTimeMillis();
        return now < updateTime || now - updateTime > interval * 1000L;
    }

    /**
     * A fetch needs a url and a connected network.
     */
    public static boolean canRequest(Context context, String url) {
        return !TextUtils.isEmpty(url) && NetworkUtils.getNetworkType2(context) != 0;
    }
}
