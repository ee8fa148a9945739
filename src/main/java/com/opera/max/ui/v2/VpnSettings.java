/*
 * Static accessors over BoostSettings for VPN, savings, notification and upgrade state. Per-user
 * flags take the caller's context to look up the settings store. The global flags and the
 * notification state go through getSettingsStore, which uses the application context. Two values
 * bypass the store: the boost switch lives in a volatile field, and the VPN switch acts on
 * VpnStateManager directly.
 */
package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.BoostSettings.BooleanSetting;
import com.opera.max.web.VpnStateManager;

public class VpnSettings {
    // Kept for the life of the process only, as a forced update is.
    private static volatile boolean boostEnabled = true;

    public static boolean isDisconnectedByUser(Context context) {
        return isFlagSet(context, BooleanSetting.DISCONNECTED_BY_USER);
    }

    public static void setDisconnectedByUser(Context context, boolean value) {
        setFlag(context, BooleanSetting.DISCONNECTED_BY_USER, value);
    }

    public static boolean isAutoStart(Context context) {
        return isFlagSet(context, BooleanSetting.AUTO_START);
    }

    public static void setAutoStart(Context context, boolean value) {
        setFlag(context, BooleanSetting.AUTO_START, value);
    }

    public static boolean isFirstRunExperienceShown(Context context) {
        return isFlagSet(context, BooleanSetting.FIRST_RUN_EXPERIENCE_SHOWN);
    }

    public static boolean isDirectModeOnMobile(Context context) {
        return isFlagSet(context, BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
    }

    public static boolean isDirectModeOnWifi(Context context) {
        return isFlagSet(context, BooleanSetting.VPN_DIRECT_MODE_ON_WIFI);
    }

    public static boolean isMobileSavingsOn() {
        return isGlobalFlagSet(BooleanSetting.MOBILE_SAVINGS);
    }

    public static void setMobileSavingsOn(boolean value) {
        setGlobalFlag(BooleanSetting.MOBILE_SAVINGS, value);
    }

    public static void setWifiSavingsOn(boolean value) {
        setGlobalFlag(BooleanSetting.WIFI_SAVINGS, value);
    }

    /**
     * Each call looks the store up again through BoostSettings.getInstance rather than caching it.
     */
    private static boolean isFlagSet(Context context, BooleanSetting setting) {
        return BoostSettings.getInstance(context).getBooleanSetting(setting);
    }

    private static void setFlag(Context context, BooleanSetting setting, boolean value) {
        BoostSettings.getInstance(context).setBooleanSetting(setting, value);
    }

    private static boolean isGlobalFlagSet(BooleanSetting setting) {
        return getSettingsStore().getBooleanSetting(setting);
    }

    private static void setGlobalFlag(BooleanSetting setting, boolean value) {
        getSettingsStore().setBooleanSetting(setting, value);
    }

    /**
     * Uses the application context, so global settings can be read or written from code that holds
     * no context.
     */
    public static BoostSettings getSettingsStore() {
        return BoostSettings.getInstance(BoostApplication.getAppContext());
    }

    public static BoostSettings.NotificationState getNotificationState() {
        // fromValue turns the stored int back into a state, and setNotificationState writes it
        // with toStateValue, so the two form a round trip.
        return BoostSettings.NotificationState.fromValue(
                getSettingsStore().getIntSetting(BoostSettings.IntSetting.MASTER_NOTIFICATION_STATE));
    }

    public static void setNotificationState(BoostSettings.NotificationState value) {
        getSettingsStore().setIntSetting(BoostSettings.IntSetting.MASTER_NOTIFICATION_STATE, value.toStateValue());
    }

    /**
     * Switched off, savings' VPN stops and stays disabled until the process ends (a forced
     * update); switched on, the VPN follows the settings again.
     */
    public static void setVpnEnabled(boolean value) {
        // true calls the static VpnStateManager.refresh, and false calls disable on the instance
        // for the application context; nothing is written to the settings store either way.
        if (value)
            VpnStateManager.refresh();
        else
            VpnStateManager.getInstance(BoostApplication.getAppContext()).disable();
    }

    /**
     * Whether the boost button may add savings time.
     */
    public static boolean isBoostEnabled() {
        return boostEnabled;
    }

    public static void setBoostEnabled(boolean value) {
        // volatile makes a write from one thread visible to isBoostEnabled on any other thread
        // without locking.
        boostEnabled = value;
    }

    public static boolean isSupported() {
        // Hard-coded to true; no device or setting check is made.
        return true;
    }

    /**
     * An install that ran before (not a first run) needs its stored state upgraded once.
     */
    public static boolean needsUpgrade(Context context) {
        BoostSettings settings = BoostSettings.getInstance(context);
        // On a first run this gives false whatever the upgraded flag holds. On a later run with
        // upgraded false it gives true, and after setUpgraded(context, true) it gives false.
        return !settings.isFirstRun() && !settings.upgraded.get();
    }

    public static void setUpgraded(Context context, boolean value) {
        BoostSettings.getInstance(context).upgraded.set(value);
    }

    public static boolean isBackgroundUsageAlertsOn(Context context) {
        return isFlagSet(context, BooleanSetting.BACKGROUND_USAGE_ALERTS);
    }

    public static void setBackgroundUsageAlerts(Context context, boolean value) {
        setFlag(context, BooleanSetting.BACKGROUND_USAGE_ALERTS, value);
    }
}
