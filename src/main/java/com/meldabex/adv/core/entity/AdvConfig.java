package com.meldabex.adv.core.entity;

import com.meldabex.adv.help.AdvType;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad configuration the ad server hands out: per-mid settings that replace those of
 * res/xml/adv_config.xml, valid for maxAge seconds from timestamp.
 */
public class AdvConfig {
    public long timestamp;
    public long maxAge;
    public List<AdvType> types = new ArrayList<>();
}
