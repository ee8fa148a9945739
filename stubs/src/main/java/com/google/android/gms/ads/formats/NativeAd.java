/*
 * Stand-in for the Google Mobile Ads SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Uri getUri();
    }
}
