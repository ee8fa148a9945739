/*
 * Builds analytics dimension maps for a pass and reports pass activation outcomes.
 * trackActivationResult adds its error dimensions to the map the caller supplies, typically one
 * started by toMap. It adds a time-difference metric and a separate activation timing report only
 * when a nonzero time difference is present.
 */
package com.opera.max.pass;

import android.content.Context;

import com.opera.max.pass.PassActivator.ActivationProgress;
import com.opera.max.pass.PassActivator.ActivationResult;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.AnalyticsTracker.AnalyticsEvent;
import com.opera.max.util.AnalyticsTracker.CustomDimension;
import com.opera.max.util.AnalyticsTracker.EventValues.ErrorType;
import com.opera.max.util.AnalyticsTracker.PassActivationResult;
import com.opera.max.util.AnalyticsTracker.PassCategory;

import java.util.HashMap;
import java.util.Map;

public class PassMapUtils {
    public static void putPassFields(Map values, Pass pass) {
        values.put(CustomDimension.APP_PASS_ID, pass.id);
        values.put(CustomDimension.APP_PASS_TYPE, pass.type.name());
    }

    public static final Map toMap(Pass pass) {
        Map values = new HashMap();
        putPassFields(values, pass);
        return values;
    }

    public static void trackActivationResult(
            Context context, ActivationResult result, Map values) {
        // The status alone picks the event. Only the failure event gets the error code and
        // progress dimensions.
        AnalyticsEvent event = result.getStatus().isSuccess()
                ? AnalyticsEvent.APP_PASS_ACTIVATION
                : AnalyticsEvent.APP_PASS_ACTIVATION_FAILED;
        if (event == AnalyticsEvent.APP_PASS_ACTIVATION_FAILED) {
            ErrorType errorType;
            // TIMEOUT and SERVER_ERROR keep their own codes. Every other failing status is
            // reported as NETWORK_ERROR.
            switch (result.getStatus()) {
                case TIMEOUT:
                    errorType = ErrorType.TIMEOUT;
                    break;
                case SERVER_ERROR:
                    errorType = ErrorType.SERVER_ERROR;
                    break;
                default:
                    errorType = ErrorType.NETWORK_ERROR;
                    break;
            }

            values.put(CustomDimension.ERROR_CODE, errorType.name());
            ActivationProgress progress = result.getProgress();
            if (progress != null)
                values.put(CustomDimension.PROGRESS, progress.name());
        }

        // An error message is attached whenever present, even on success.
        String errorMsg = result.getErrorMessage();
        if (errorMsg != null)
            values.put(CustomDimension.ERROR_META, errorMsg);

        Map metrics = null;
        long timeDiff = result.getTimeDiff();
        // A time difference of zero sends no metrics map and no separate timing report. The event
        // is still tracked with null metrics.
        if (timeDiff != 0) {
            metrics = new HashMap();
            metrics.put(AnalyticsTracker.CustomMetric.TIME_DIFF, Float.valueOf(timeDiff));

            if (result.getStatus().isSuccess())
                AnalyticsTracker.trackPassActivation(context,
                        PassCategory.PASS, PassActivationResult.APP_PASS_ACTIVATION, timeDiff);
            else
                AnalyticsTracker.trackPassActivation(context,
                        PassCategory.PASS, PassActivationResult.APP_PASS_ACTIVATION_FAILED, timeDiff);
        }

        // The caller's values map is modified in place by the puts above.
        AnalyticsTracker.trackVpnEventWithMaps(context, event, values, metrics);
    }
}
