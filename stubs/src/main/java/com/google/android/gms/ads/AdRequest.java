/*
 * Stand-in for the Google Mobile Ads SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
