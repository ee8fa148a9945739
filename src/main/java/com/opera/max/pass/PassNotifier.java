/*
 * Listens for pass state changes and turns them into analytics events. A pass first seen in the
 * inactive state is reported as newly available, along with whether it is visible. When a pass
 * expires, ExpirationTask measures its traffic over the time it was active, off the main thread.
 * It then reports expiration and fair-usage events, with the usage figure when one is available.
 */
package com.opera.max.pass;

import android.content.Context;
import android.os.AsyncTask;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.AnalyticsTracker.CustomMetric;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ServerTimeManager;
import com.opera.max.web.StatsManager;
import com.opera.max.web.WebUsageMonitors.ByteCounts;
import com.opera.max.web.WebUsageMonitors.TrafficFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PassNotifier implements PassManager.PassStateListener {
    private final Context context;

    private class ExpirationTask extends AsyncTask<Void, Void, ByteCounts> {
        private final Pass pass;
        private final boolean dataCapExpired;
        private final TrafficFilter filter;
        private final TimeSpan timeSpan;

        /**
         * The constructor runs on the thread that reports the state change, so the time span and
         * traffic filter are computed there and only the stats query runs in the background.
         */
        public ExpirationTask(Pass pass, boolean dataCapExpired) {
            PassPricing.PassPricingRequest request = new PassPricing.PassPricingRequest(pass);
            request.setApps(ApplicationManager.getInstance(context).getApps(3));
            Set uids = request.getUids();

            ServerTimeManager serverTimeMgr = ServerTimeManager.getInstance();
            // Usage time is server time now minus activation, capped at a positive duration and
            // replaced by the duration when not positive. For example, activation 1000, now 5000
            // and duration 3000 give 4000, which is capped to 3000. If both values are
            // non-positive, no time span is built.
            long passUsageTime = serverTimeMgr.getServerTime() - pass.activationTime;
            if (passUsageTime <= 0 ||
                    (pass.duration > 0 && pass.duration < passUsageTime))
                passUsageTime = pass.duration;

            this.dataCapExpired = dataCapExpired;
            this.pass = pass;
            // The span starts at the activation time converted from server time to local time.
            this.timeSpan = passUsageTime > 0 ? new TimeSpan(serverTimeMgr.toLocalTime(pass.activationTime), passUsageTime) : null;
            // With no app uids there is nothing to filter on, so doInBackground returns null
            // without querying stats.
            this.filter = uids.isEmpty() ? null
                    : TrafficFilter.ofUids(
                    uids, TimelineDataMode.Mobile.getCarriers());
        }

        @Override
        protected ByteCounts doInBackground(Void... params) {
            return filter == null || timeSpan == null ? null
                    : StatsManager.getInstance(context).createTotalMonitor(timeSpan, filter, null).takeTotals();
        }

        @Override
        protected void onPostExecute(ByteCounts result) {
            showResult(result);
        }

        protected void showResult(ByteCounts result) {
            Map values = PassMapUtils.toMap(pass);

            // The expiration and fair-usage-control events are sent only when a usage total
            // exists. The early-expiration event below is sent whenever the data cap expired,
            // usage or not.
            if (result != null) {
                Map metrics = new HashMap();
                metrics.put(CustomMetric.DATA_USAGE, Float.valueOf(result.getRxPlusOther()));

                AnalyticsTracker.trackVpnEventWithMaps(context,
                        AnalyticsEvent.APP_PASS_EXPIRATION, values, metrics);
                if (dataCapExpired) {
                    AnalyticsTracker.trackVpnEventWithMaps(context,
                            AnalyticsEvent.APP_PASS_FAIR_USAGE_CONTROL, values, metrics);
                }
            }

            if (dataCapExpired) {
                AnalyticsTracker.trackVpnEventWithMaps(context,
                        AnalyticsEvent.APP_PASS_EARLY_EXPIRATION_FAIR_USAGE, values, null);
            }
        }
    }

    public PassNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onPassStateChanged(Pass pass, Pass.PassState previousState) {
        // A null previous state is treated as the first sighting of a pass. onPassInactive reports
        // it only if its current state is inactive.
        if (previousState == null) {
            onPassInactive(pass, pass.getState());
        }
        if (pass.getState() == Pass.PassState.PASS_EXPIRED) {
            ExpirationTask task = new ExpirationTask(pass, pass.isDataCapExpired());
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onPassInactive(Pass pass, Pass.PassState state) {
        if (state == Pass.PassState.PASS_INACTIVE) {
            Map values = PassMapUtils.toMap(pass);

            PassManager passMgr = PassManager.getInstance(context);
            // Visibility is sent as the string "1" or "0".
            String visibility = PassQueries.isPassVisible(pass, passMgr) ? "1" : "0";
            values.put(AnalyticsTracker.CustomDimension.VISIBILITY, visibility);

            AnalyticsTracker.trackVpnEventWithMaps(context,
                    AnalyticsEvent.APP_PASS_NEW_PASS_AVAILABLE, values, null);
        }
    }
}
