package com.qihoo.security.lib.appbox.data.d.b;

import com.qihoo.security.lib.appbox.data.d.a.a.CachedAdItem;
import com.qihoo.security.lib.appbox.data.d.a.a.FbNativeAdItem;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad position of a group: its slots, where it was placed, and the ad it was filled with
 * (slotType 1 fbItem, 2 localAd, 3 cachedItem), plus the report flags.
 */
public class AdEntry {
    public int id;
    public List slots = new ArrayList();
    public int slotType;
    public boolean loaded;
    public LocalAd localAd;
    public FbNativeAdItem fbItem;
    public CachedAdItem cachedItem;
    public String extras;
    public Placement placement = new Placement();
    public String param1 = "";
    public String param2 = "";
    public int spid;
    public boolean reported;
    public boolean batchReported;

    /**
     * An ad the ad server delivers with the entry; clickUrl is where it leads.
     */
    public static class LocalAd {
        public String adId;
        public String title;
        public String description;
        public String iconUrl;
        public String picUrl;
        public String clickUrl;
        public String callToAction;
        public String socialContext;
        public String packageName;
        public String rating;
        public String extra1 = "";
        public String extra2 = "";
        public String extra3 = "";
    }

    /**
     * The group (id) and box placement (module) the entry sits in, with the server's tags.
     */
    public static class Placement {
        public int id;
        public Module module = new Module();
        public String tag1;
        public String tag2;
    }

    public static class Module {
        public int id;
    }
}
