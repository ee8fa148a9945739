/*
 * Extends the library's app box screen so that finishing it also notifies AppBoxUtils with this
 * activity.
 */
package com.opera.max.ads.meldabex;

import com.opera.max.ui.v2.AppBoxUtils;
import com.qihoo.security.lib.appbox.ui.AppBoxActivity;

public class MaxAppBoxActivity extends AppBoxActivity {
    @Override
    public final void finish() {
        super.finish();
        AppBoxUtils.onActivityFinished(this);
    }
}
