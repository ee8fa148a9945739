/*
 * Stand-in for the Facebook Audience Network SDK (not available here): the loaded ad's adapter,
 * holding only the ad's click link, which the app reads.
 */
package com.facebook.ads.internal.adapters;

import android.net.Uri;

public class j {
    /** The ad's click link. */
    public Uri c_3;

    public j(Uri link) {
        c_3 = link;
    }
}
