package com.opera.max.web;

import com.opera.max.ads.AdManager;

/**
 * Whether this build shows ads: it does when it carries an ad implementation.
 */
public final class AdConfig {
    private static final AdConfig instance = new AdConfig();

    public static AdConfig getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return AdManager.isAvailable();
    }
}
