/*
 * Ties each screen's lifecycle to analytics, Appboy sessions, Appboy in-app messages and the app
 * locale. featureFlags is fixed per instance at construction: analytics is always on, and Appboy
 * is on only if UiFeatures reports it enabled at that moment. The Appboy session opens in onStart
 * and closes in onStop. In-app messages are registered in onResume when highlighting is off and
 * unregistered in onPause, and refreshInAppMessages does nothing outside that window.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;

import com.appboy.Appboy;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.opera.max.appboy.AppboyDataCollector;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.UsageTracker;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.VpnStateManager;

import java.util.HashMap;
import java.util.Map;

@SuppressLint({"Registered"})
public abstract class BoostBaseActivity extends AppCompatActivity {

    private static final int FEATURE_ANALYTICS = 1;
    private static final int FEATURE_APPBOY = 2;

    // Shared by every activity in the process; -1 means no in-app refresh has run yet.
    private static long lastRefreshTime = -1;
    private final int featureFlags = maskFlags(FEATURE_ANALYTICS | FEATURE_APPBOY);

    private boolean inAppRegistered;

    // Analytics is always available, Appboy only when enabled
    private static int maskFlags(int flags){
        // Example: flags 3 give 1 while Appboy is disabled and 3 while it is enabled.
        int result = FEATURE_ANALYTICS;
        if (UiFeatures.isAppboyEnabled()) {
            result |= FEATURE_APPBOY;
        }
        return flags & result;
    }

    // Subclasses override these to add parameters; both maps are built in onStart and passed to
    // AnalyticsTracker together.
    protected Map buildStartParams() {
        return new HashMap();
    }

    protected Map buildStopParams() {
        return new HashMap();
    }

    public void refreshInAppMessages() {
        if (!inAppRegistered) {
            return;
        }

        final Appboy appboy = Appboy.getInstance(this);

        long currentTime = SystemClock.elapsedRealtime();
        boolean firstRefresh = (lastRefreshTime == -1);
        lastRefreshTime = currentTime;

        // Later refreshes, and a first refresh while data saver or the VPN is on, are requested at
        // once. Otherwise the first request is posted 5000 ms later on a Handler bound to the
        // calling thread's looper, so this must run on a looper thread such as the UI thread.
        if (!firstRefresh || DataSaverState.getInstance(this).isEnabled()
                || VpnStateManager.getInstance(this).isEnabled()) {
            appboy.requestInAppMessageRefresh();
            return;
        }

        // On first refresh, delay a bit
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appboy.requestInAppMessageRefresh();
            }
        }, 5000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocaleUtils.applyLocale(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if ((featureFlags & FEATURE_ANALYTICS) != 0) {
            AnalyticsTracker.onActivityStart(this, getActivityName(), buildStartParams(), buildStopParams());
        }

        if ((featureFlags & FEATURE_APPBOY) != 0) {
            Appboy.getInstance(this).openSession(this);
        }

        UsageTracker.getInstance().onUserInteraction();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if ((featureFlags & FEATURE_APPBOY) != 0) {
            Appboy.getInstance(this).closeSession(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocaleUtils.applyLocale(this);

        if ((featureFlags & FEATURE_APPBOY) != 0) {
            AppboyDataCollector.getInstance(this).collect();
            BoostSettings settings = BoostSettings.getInstance(this);
            // In-app messages are registered only while the highlightEnabled setting is off;
            // otherwise refreshInAppMessages stays a no-op.
            if (!settings.highlightEnabled.get()) {
                // Register for Appboy in-app messages
                inAppRegistered = true;
                AppboyInAppMessageManager.getInstance().registerInAppMessageManager(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister for appboy messages
        if (inAppRegistered) {
            // Clearing the flag makes refreshInAppMessages do nothing until the next onResume
            // registers again.
            inAppRegistered = false;
            AppboyInAppMessageManager.getInstance().unregisterInAppMessageManager(this);
        }
    }

    // The simple class name identifies the screen to AnalyticsTracker.
    private String getActivityName() {
        return getClass().getSimpleName();
    }
}
