package com.qihoo.security.lib.appbox.data.a.c;

/**
 * Asks for one entry of one group to be filled from the slot of the given type and key.
 */
public class AdRequest {
    public int placementId;
    public int entryId;
    public String key;
    public int type;
}
