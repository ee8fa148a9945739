/*
 * EventBus event that pairs a placement request with the ad groups of its stored config.
 */
package com.qihoo.security.lib.appbox.data.d.c;

import com.qihoo.security.lib.appbox.data.d.b.PlacementRequest;

import java.util.List;

public class AdLoadResult {
    public PlacementRequest request;
    public List ads;

    public AdLoadResult(PlacementRequest request, List ads) {
        this.request = request;
        this.ads = ads;
    }
}
