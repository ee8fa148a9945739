package com.meldabex.adv.open;

import android.text.TextUtils;

import com.meldabex.adv.help.entity.AdvData;
import com.meldabex.adv.help.init.MagicSdk;
import com.meldabex.adv.util.AdvPrefs;

import java.util.List;

/**
 * Remembers the packages of the ads that were shown, so an app found on the device later can be
 * told to have come from an ad.
 */
public class OpenAdvTracker {
    private static final String KEY_PREFIX = "adv_shown_pkg_";
    private static final OpenAdvTracker instance = new OpenAdvTracker();

    public static OpenAdvTracker getInstance() {
        return instance;
    }

    public void onAdvShow(List<AdvData> list) {
        for (AdvData ad : list) {
            if (!TextUtils.isEmpty(ad.pkg)) {
                AdvPrefs.putLong(MagicSdk.getInstance().getContext(), KEY_PREFIX + ad.pkg, System.currentTimeMillis());
            }
        }
    }

    public boolean wasShown(String packageName) {
        return !TextUtils.isEmpty(packageName)
                && AdvPrefs.getLong2(MagicSdk.getInstance().getContext(), KEY_PREFIX + packageName) > 0;
    }
}
