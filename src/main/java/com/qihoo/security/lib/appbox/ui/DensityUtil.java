package com.qihoo.security.lib.appbox.ui;

import android.content.Context;

public final class DensityUtil {
    /**
     * Dips to whole pixels at the screen's density, rounded to nearest.
     */
    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
