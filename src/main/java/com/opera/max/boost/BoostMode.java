/*
 * Two boost modes; current maps the ordinal stored in settings back to a constant and falls back
 * to BoostSettings.defaultBoostMode when none matches.
 */
package com.opera.max.boost;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.VpnSettings;

public enum BoostMode {
    BOOST,
    TIME_LIMITED;

    public boolean isBoost() {
        return this == BOOST;
    }

    public boolean isTimeLimited() {
        return this == TIME_LIMITED;
    }

    public static BoostMode current() {
        long storedBoostMode = preference().get();
        for (BoostMode boostMode : BoostMode.values()) {
            if (boostMode.ordinal() == storedBoostMode)
                return boostMode;
        }
        return BoostSettings.defaultBoostMode;
    }

    public static BoostSettings.LongPref preference() {
        return VpnSettings.getSettingsStore().boostMode;
    }
}
