package com.opera.max.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.EnumSet;
import java.util.Set;

/**
 * Which of the app's SDKs (services other apps call) this build offers. Each SDK is switched on
 * by a boolean meta-data entry of the application in the manifest, read by init.
 */
public class SdkCallerRegistry {
    public enum SdkType {
        ModesSDK("com.opera.max.sdk.modes");

        final String metaDataKey;

        SdkType(String metaDataKey) {
            this.metaDataKey = metaDataKey;
        }
    }

    private static final Set<SdkType> enabled = EnumSet.noneOf(SdkType.class);

    public static synchronized void init(Context context) {
        enabled.clear();
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (metaData != null) {
            for (SdkType type : SdkType.values()) {
                if (metaData.getBoolean(type.metaDataKey, false))
                    enabled.add(type);
            }
        }
    }

    public static synchronized boolean isSdkEnabled(SdkType type) {
        return enabled.contains(type);
    }
}
