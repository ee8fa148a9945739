package com.opera.max.web;

import android.content.Context;

/**
 * The uid whitelist a modes SDK caller sets (ModesService.setUids / shutdown), kept in
 * UidWhitelist.
 */
public class WhitelistManager {
    private static WhitelistManager instance;

    private final UidWhitelist whitelist;

    public static synchronized WhitelistManager getInstance(Context context) {
        // Follows UidWhitelist's instance (one per running application).
        if (instance == null || instance.whitelist != UidWhitelist.getInstance())
            instance = new WhitelistManager();
        return instance;
    }

    private WhitelistManager() {
        whitelist = UidWhitelist.getInstance();
    }

    public boolean isEnabled() {
        return whitelist.isSdkWhitelistEnabled();
    }

    /** enabled turns the list on; keepOld adds the uids to those set before. */
    public void setWhitelist(int[] uids, boolean enabled, boolean keepOld) {
        whitelist.setSdkWhitelist(uids, enabled, keepOld);
    }

    public void disable() {
        whitelist.setSdkWhitelist(null, false, false);
    }
}
