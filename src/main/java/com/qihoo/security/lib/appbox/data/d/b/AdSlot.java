package com.qihoo.security.lib.appbox.data.d.b;

/**
 * Where an entry's ad can come from: 1 a network native ad, 2 the entry's own content, 3 an ad the
 * ad server keeps under key.
 */
public class AdSlot {
    public int type;
    public String key;
}
