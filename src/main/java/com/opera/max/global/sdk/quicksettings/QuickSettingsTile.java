/*
 * Builds the broadcast intent that describes the quick settings tile. Icons come from the branding
 * config when both the on and off ids exist; otherwise the app's own drawables are used together
 * with the app's package name. Labels come from branding strings with app string fallbacks and are
 * reloaded by refresh after a locale change. createIntent picks the label and icon by its on flag
 * and attaches the click and long-click PendingIntents.
 */
package com.opera.max.global.sdk.quicksettings;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.R;
import com.opera.max.web.PreinstallHandler;

public class QuickSettingsTile {

    private final Context context;
    private final String action;
    private final String iconPackage;
    private final int iconOnId;
    private final int iconOffId;
    private String labelOn;
    private String labelOff;

    public QuickSettingsTile(Context context, String action) {
        this.context = context;

        this.action = action;

        PreinstallHandler.BrandingConfig brandingConfig = PreinstallHandler.getInstance(context).getBrandingConfig();
        Integer iconOnId = brandingConfig.getInteger("v2_icon_quick_settings_on");
        Integer iconOffId = brandingConfig.getInteger("v2_icon_quick_settings_off");
        // Both ids must be present; a single one falls back to the app defaults, so the icon
        // package and the ids always come from the same source.
        if (iconOnId != null && iconOffId != null) {
            iconPackage = PreinstallHandler.getBrandingPackageName();
            this.iconOnId = iconOnId;
            this.iconOffId = iconOffId;
        } else {
            iconPackage = context.getPackageName();
            this.iconOnId = R.drawable.ic_leaf_white_24x24;
            this.iconOffId = R.drawable.ic_leaf_gray_off_24x24;
        }

        loadLabels(brandingConfig);
    }

    /**
     * Icons stay fixed from construction; only the labels are reloaded.
     */
    public void refresh() {
        loadLabels(PreinstallHandler.getInstance(context).getBrandingConfig());
    }

    private void loadLabels(PreinstallHandler.BrandingConfig brandingConfig) {
        labelOn = brandingConfig.getString(context, "oem_branding_qs_mobile_savings_on", R.string.v2_savings_are_on);
        labelOff = brandingConfig.getString(context, "oem_branding_qs_mobile_savings_off", R.string.v2_savings_are_off);
    }

    public Intent createIntent(boolean on, PendingIntent onClick, PendingIntent onLongClick) {
        Intent intent = new Intent(action);
        intent.putExtra("visible", true);
        intent.putExtra("label", on ? labelOn : labelOff);
        intent.putExtra("iconId", on ? iconOnId : iconOffId);
        intent.putExtra("iconPackage", iconPackage);
        intent.putExtra("onClick", onClick);
        intent.putExtra("onLongClick", onLongClick);

        return intent;
    }
}
