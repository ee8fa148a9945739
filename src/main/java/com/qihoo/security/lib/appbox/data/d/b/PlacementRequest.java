package com.qihoo.security.lib.appbox.data.d.b;

/**
 * One placement (tab) of the box menu and the url its groups are fetched from.
 */
public class PlacementRequest {
    public int placementId;
    public String title;
    public String url;
}
