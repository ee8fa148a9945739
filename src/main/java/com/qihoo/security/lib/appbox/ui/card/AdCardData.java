package com.qihoo.security.lib.appbox.ui.card;

import com.meldabex.adv.help.entity.AdvData;
import com.qihoo.security.lib.appbox.data.d.b.AdEntry;

/**
 * What a box card shows of one ad: a box entry (adEntry) or an ad of the ad SDK (advData).
 */
public class AdCardData {
    public String id;
    public AdEntry adEntry;
    public AdvData advData;
    public String extras;
    public String title;
    public String description;
    public String iconUrl;
    public String coverUrl;
    public float rating;
    public String socialContext;
    public String callToAction;
    public String clickUrl;
    public String packageName;
}
