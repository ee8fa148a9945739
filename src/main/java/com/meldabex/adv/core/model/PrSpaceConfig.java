package com.meldabex.adv.core.model;

/**
 * A promotion (source 100) configured for a space: the same fields as a direct ad, plus the
 * Facebook promotion url.
 */
public class PrSpaceConfig extends StraightOffAd {
    public String fbprUrl;
}
