/*
 * Chooses which networks a timeline covers. Mobile maps to cellular, Wifi maps to Wi-Fi plus
 * CARRIER_OTHER, and Both applies no carrier filter. A mode passes between components as a
 * Serializable extra under this class's name plus ".value". writeToIntent, writeToBundle or
 * toBundle write it, and readFromIntent or readFromBundle read it back.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Intent;
import android.os.Bundle;

import com.opera.max.web.CarrierTypes.CarrierType;

public enum TimelineDataMode {
    Mobile,
    Wifi,
    Both;

    public boolean includesWifi() {
        return this == Wifi || this == Both;
    }

    public boolean includesMobile() {
        return this == Mobile || this == Both;
    }

    /**
     * Both yields a null list, which matches every carrier including null; otherwise the carrier
     * must be one of the listed constants.
     */
    public boolean appliesTo(CarrierType carrier) {
        CarrierType[] carriers = getCarriers();
        if (carriers == null) {
            return true;
        }
        for (CarrierType c : carriers) {
            if (c == carrier) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the shared static arrays themselves, so callers must not modify them.
     */
    public CarrierType[] getCarriers() {
        switch (this) {
            case Mobile:
                return mobileCarriers;
            case Wifi:
                return wifiCarriers;
            default:
                return null;
        }
    }

    /**
     * A null intent is ignored without error; writeToBundle treats a null bundle the same way.
     */
    public void writeToIntent(Intent intent) {
        if (intent != null) {
            intent.putExtra(TimelineDataMode.class.getName() + ".value", this);
        }
    }

    public void writeToBundle(Bundle bundle) {
        if (bundle != null) {
            bundle.putSerializable(TimelineDataMode.class.getName() + ".value", this);
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(TimelineDataMode.class.getName() + ".value", this);
        return bundle;
    }

    /**
     * Returns defaultValue when the intent is null or carries no value under the key;
     * readFromBundle follows the same rule.
     */
    public static TimelineDataMode readFromIntent(Intent intent, TimelineDataMode defaultValue) {
        if (intent != null) {
            TimelineDataMode mode = (TimelineDataMode) intent.getSerializableExtra(TimelineDataMode.class.getName() + ".value");
            if (mode != null) {
                return mode;
            }
        }
        return defaultValue;
    }

    public static TimelineDataMode readFromBundle(Bundle bundle, TimelineDataMode defaultValue) {
        if (bundle != null) {
            TimelineDataMode mode = (TimelineDataMode) bundle.getSerializable(TimelineDataMode.class.getName() + ".value");
            if (mode != null) {
                return mode;
            }
        }
        return defaultValue;
    }

    private static final CarrierType[] mobileCarriers = new CarrierType[] {
            CarrierType.CARRIER_CELLULAR,
    };

    /**
     * CARRIER_OTHER is listed here, so Wifi and Both accept it while Mobile does not.
     */
    private static final CarrierType[] wifiCarriers = new CarrierType[] {
            CarrierType.CARRIER_WIFI,
            CarrierType.CARRIER_OTHER,
    };
}
