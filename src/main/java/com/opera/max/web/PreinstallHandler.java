package com.opera.max.web;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.opera.max.BoostApplication;

/**
 * The settings a device maker gives a preinstalled copy of the app. They come as resources of a
 * companion branding package (this package's name plus ".branding"): strings and drawables that
 * replace the app's own, and "preinstall_*" bools and integers for the preinstall state. Without
 * that package there is no preinstall data and every flag keeps its default.
 */
public class PreinstallHandler {

    /**
     * Names looked up in the branding package's resources.
     */
    public static class BrandingConfig {
        private final Resources resources;
        private final String packageName;

        BrandingConfig(Resources resources, String packageName) {
            this.resources = resources;
            this.packageName = packageName;
        }

        boolean isEmpty() {
            return resources == null;
        }

        /**
         * The id of the branding package's drawable of that name, or null.
         */
        public Integer getInteger(String name) {
            int id = identifier(name, "drawable");
            return id != 0 ? Integer.valueOf(id) : null;
        }

        /**
         * The branding package's string of that name, or null.
         */
        public String getString(String name) {
            int id = identifier(name, "string");
            return id != 0 ? resources.getString(id) : null;
        }

        /**
         * The branding string, or the app's own string when the branding has none.
         */
        public String getString(Context context, String name, int defaultResId) {
            String value = getString(name);
            return value != null ? value : context.getString(defaultResId);
        }

        /**
         * The branding's "oem_branding_background_color" colour, or null.
         */
        public Integer getBackgroundColor() {
            int id = identifier("oem_branding_background_color", "color");
            return id != 0 ? Integer.valueOf(resources.getColor(id, null)) : null;
        }

        /**
         * The branding's "oem_branding_image" drawable, or null.
         */
        public Drawable getImage() {
            int id = identifier("oem_branding_image", "drawable");
            return id != 0 ? resources.getDrawable(id, null) : null;
        }

        boolean getBoolean(String name, boolean defaultValue) {
            int id = identifier(name, "bool");
            return id != 0 ? resources.getBoolean(id) : defaultValue;
        }

        int getInt(String name, int defaultValue) {
            int id = identifier(name, "integer");
            return id != 0 ? resources.getInteger(id) : defaultValue;
        }

        private int identifier(String name, String type) {
            return resources != null ? resources.getIdentifier(name, type, packageName) : 0;
        }
    }

    /**
     * The preinstall state: whether it is in force and the default media qualities.
     */
    public static class PreinstallState {
        public final boolean active;
        public final boolean hidden;
        public final boolean skipFirstRun;
        public final int imageQuality;
        public final int videoQuality;
        public final int audioQuality;
        public final int imageQualityWifi;
        public final int videoQualityWifi;
        public final int audioQualityWifi;

        PreinstallState(BrandingConfig config) {
            active = !config.isEmpty() && config.getBoolean("preinstall_active", true);
            hidden = config.getBoolean("preinstall_hidden", false);
            skipFirstRun = config.getBoolean("preinstall_skip_first_run", false);
            imageQuality = config.getInt("preinstall_image_quality", 3);
            videoQuality = config.getInt("preinstall_video_quality", 3);
            audioQuality = config.getInt("preinstall_audio_quality", 3);
            imageQualityWifi = config.getInt("preinstall_image_quality_wifi", 3);
            videoQualityWifi = config.getInt("preinstall_video_quality_wifi", 3);
            audioQualityWifi = config.getInt("preinstall_audio_quality_wifi", 3);
        }
    }

    /**
     * What the device maker turns on or off in the app.
     */
    public static class Config {
        public final boolean enabled;
        public final boolean firstRunShown;
        public final boolean restricted;
        public final boolean hideAppManagement;
        public final boolean hideBlockedApps;
        public final boolean resetBlockedApps;
        public final boolean noSavingsOffPrompt;
        public final boolean hideRateUs;
        public final boolean suppressRatePrompt;
        public final boolean hideNotificationOptIn;
        public final boolean shareOnly;
        public final boolean quickSettingsEnabled;

        Config(BrandingConfig config) {
            enabled = config.getBoolean("preinstall_enabled", true);
            firstRunShown = config.getBoolean("preinstall_first_run_shown", false);
            restricted = config.getBoolean("preinstall_restricted", false);
            hideAppManagement = config.getBoolean("preinstall_hide_app_management", false);
            hideBlockedApps = config.getBoolean("preinstall_hide_blocked_apps", false);
            resetBlockedApps = config.getBoolean("preinstall_reset_blocked_apps", false);
            noSavingsOffPrompt = config.getBoolean("preinstall_no_savings_off_prompt", false);
            hideRateUs = config.getBoolean("preinstall_hide_rate_us", false);
            suppressRatePrompt = config.getBoolean("preinstall_suppress_rate_prompt", false);
            hideNotificationOptIn = config.getBoolean("preinstall_hide_notification_opt_in", false);
            shareOnly = config.getBoolean("preinstall_share_only", false);
            quickSettingsEnabled = config.getBoolean("preinstall_quick_settings", true);
        }
    }

    private static PreinstallHandler instance;

    private final Context context;
    private final BrandingConfig brandingConfig;
    private final PreinstallState state;
    private final Config config;

    public static synchronized PreinstallHandler getInstance(Context context) {
        if (instance == null)
            instance = new PreinstallHandler(context);
        return instance;
    }

    public static String getBrandingPackageName() {
        return BoostApplication.getAppContext().getPackageName() + ".branding";
    }

    private PreinstallHandler(Context context) {
        this.context = context.getApplicationContext();
        String brandingPackage = this.context.getPackageName() + ".branding";
        Resources resources = null;
        try {
            resources = this.context.getPackageManager().getResourcesForApplication(brandingPackage);
        } catch (PackageManager.NameNotFoundException e) {
            // No branding: a plain install.
        }
        this.brandingConfig = new BrandingConfig(resources, brandingPackage);
        this.state = new PreinstallState(brandingConfig);
        this.config = new Config(brandingConfig);
    }

    public boolean hasPreinstallData() {
        return state.active;
    }

    public boolean isActive() {
        return state.active;
    }

    /**
     * The app came with the system image.
     */
    public boolean isPreinstalled() {
        return (context.getApplicationInfo().flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    public Config getConfig() {
        return config;
    }

    public boolean hasBranding() {
        return !brandingConfig.isEmpty();
    }

    public PreinstallState getState() {
        return state;
    }

    public BrandingConfig getBrandingConfig() {
        return brandingConfig;
    }

    /**
     * The device maker's tag for the preinstall, or null on a plain install.
     */
    public String getPreinstallTag() {
        return brandingConfig.getString("preinstall_tag");
    }

    /**
     * The campaign the device maker reports the preinstall under, or null.
     */
    public String getReferrer() {
        return brandingConfig.getString("preinstall_referrer");
    }

    /**
     * The package that installed the app (an app store), or null for a preinstall.
     */
    @SuppressWarnings("deprecation")
    public String getInstallReferrer() {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
