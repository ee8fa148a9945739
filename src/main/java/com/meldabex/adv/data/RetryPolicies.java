/*
 * Builds Volley retry policies that try a request only once (zero retries, no backoff) and differ
 * only in their timeout.
 */
package com.meldabex.adv.data;

import com.android.volley.DefaultRetryPolicy;

public class RetryPolicies {
    public static DefaultRetryPolicy shortRetryPolicy() {
        return new DefaultRetryPolicy(5000, 0, 0.0f);
    }

    public static DefaultRetryPolicy longRetryPolicy() {
        return new DefaultRetryPolicy(30000, 0, 0.0f);
    }

    /**
     * The timeout i is in milliseconds, the same unit as the fixed 5000 and 30000 above.
     */
    public static DefaultRetryPolicy retryPolicyWithTimeout(int i) {
        return new DefaultRetryPolicy(i, 0, 0.0f);
    }
}
