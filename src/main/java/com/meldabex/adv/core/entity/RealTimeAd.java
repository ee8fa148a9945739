package com.meldabex.adv.core.entity;

/**
 * One ad answered by a real-time source, kept as the strings it came in.
 */
public class RealTimeAd {
    public String adId;
    public String title;
    public String des;
    public String pkg;
    public String size;
    public String rating;
    public String ratingScale;
    public String icon;
    public String creatives;
    public String openType;
    public String openUrl;
    public String parserType;
    public String btnName;
    public String btnDesc;
    public String c1;
    public String c2;
    public String c3;
    public String impr;
    public String impr2;
    /**
     * When the answer arrived; the cache drops it 45 minutes later.
     */
    public long responseTime;
}
