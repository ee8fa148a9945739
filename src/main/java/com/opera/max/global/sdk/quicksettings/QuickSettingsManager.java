/*
 * Drives a mobile-savings quick settings tile: state gathered from VpnSettings, DataSaverState and
 * BoostSettings is reduced to one on or off flag and broadcast through QuickSettingsTile as an
 * intent carrying a label, an icon and click PendingIntents. refreshEnabled copies the preinstall
 * config into the static featureEnabled flag, which gates enable, disable and both receivers.
 * enable registers listeners on savings state and on the direct-mode setting, and each listener
 * rebroadcasts the tile only when a tracked flag actually changed. Taps arrive at
 * QuickSettingsClickReceiver and locale changes at LocaleChangeReceiver, and both are routed to
 * the single instance from getInstance.
 */
package com.opera.max.global.sdk.quicksettings;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.ui.v2.BoostSettings.BooleanSetting;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.util.StringUtils;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.LocaleUtils;
import com.opera.max.web.PreinstallHandler;
import com.opera.max.web.VpnStateManager;

public class QuickSettingsManager {
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static QuickSettingsManager instance;
    /**
     * Set only by refreshEnabled and false until then, so enable, disable and both receivers do
     * nothing before the first refresh.
     */
    private static boolean featureEnabled;

    /**
     * Application context used for listeners, broadcasts and activity starts, so the singleton
     * holds no short-lived context.
     */
    private final Context appContext;

    private final QuickSettingsTile tile;

    private String locale;
    private boolean userEnabled; // Set by enable() and disable()
    private boolean tileOn; // First-run experience shown and savings not disconnected
    /**
     * True when VPN_DIRECT_MODE_ON_MOBILE is off; it is read in enable and afterwards tracked by
     * vpnModeListener.
     */
    private boolean vpnDirectOff;

    private final BoostSettings vpnManager;

    /**
     * Guard flags that make repeated enable or disable calls add or remove each listener at most
     * once.
     */
    private boolean savingsListening;
    private boolean vpnListening;

    public static synchronized QuickSettingsManager getInstance(Context context) {
        if (instance == null)
            instance = new QuickSettingsManager(context);

        return instance;
    }

    /**
     * Re-reads the config on every call and pushes the current tile only when the feature is on.
     */
    public static void refreshEnabled(Context context) {
        featureEnabled = PreinstallHandler.getInstance(context).getConfig().quickSettingsEnabled;

        if (isFeatureEnabled())
            getInstance(context).sendTileUpdate();
    }

    private QuickSettingsManager(Context context) {
        appContext = context.getApplicationContext();

        vpnManager = BoostSettings.getInstance(context);

        tile = new QuickSettingsTile(context, "com.opera.max.action.mobile.savings");

        locale = LocaleUtils.getCurrentLocale();
        // Uses featureEnabled as it stands when the singleton is built; when false, the receiver
        // is put in its manifest default state rather than explicitly disabled.
        setReceiverEnabled(context, featureEnabled);
    }

    public void enable() {
        if (isFeatureEnabled()) {
            userEnabled = true;
            // Read directly because vpnModeListener is only registered later, in updateListeners.
            vpnDirectOff = !vpnManager.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
            // The return value is ignored because sendTileUpdate runs unconditionally below.
            updateTileState();
            updateListeners();
            sendTileUpdate();
        }
    }

    public void disable() {
        if (isFeatureEnabled()) {
            userEnabled = false;
            // tileOn and vpnDirectOff keep their values; the tile shows off only because
            // userEnabled is now false.
            updateListeners();
            sendTileUpdate();
        }
    }

    private void updateListeners() {
        if (userEnabled) {
            registerVpnListener();
            registerSavingsListener();
        } else {
            unregisterVpnListener();
            unregisterSavingsListener();
        }
    }

    private static boolean isFeatureEnabled() {
        return featureEnabled;
    }

    private static void setReceiverEnabled(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context, LocaleChangeReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(
                receiver,
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
    }

    private void registerSavingsListener() {
        if (!savingsListening) {
            DataSaverState.getInstance(appContext).addListener(savingsListener);
            savingsListening = true;
        }
    }

    private void unregisterSavingsListener() {
        if (savingsListening) {
            DataSaverState.getInstance(appContext).removeListener(savingsListener);
            savingsListening = false;
        }
    }

    private void registerVpnListener() {
        if (!vpnListening) {
            BoostSettings.getInstance(appContext).addListener(vpnModeListener);
            vpnListening = true;
        }
    }

    private void unregisterVpnListener() {
        if (vpnListening) {
            BoostSettings.getInstance(appContext).removeListener(vpnModeListener);
            vpnListening = false;
        }
    }

    /**
     * Recomputes tileOn from the first-run flag and the disconnected state, and returns true only
     * on a change so callers can skip redundant broadcasts.
     */
    private boolean updateTileState() {
        boolean updated = false;

        boolean newTileState = VpnSettings.isFirstRunExperienceShown(appContext)
                && !DataSaverState.getInstance(appContext).isDisconnected();

        if (tileOn != newTileState) {
            tileOn = newTileState;
            updated = true;
        }

        return updated;
    }

    private boolean updateVpnDirectOff(boolean vpnDirectOff) {
        boolean updated = false;

        if (this.vpnDirectOff != vpnDirectOff) {
            this.vpnDirectOff = vpnDirectOff;
            updated = true;
        }

        return updated;
    }

    /**
     * Compares with the locale captured at construction or at the last change; tile.refresh
     * reloads the labels, which are then rebroadcast.
     */
    private void onLocaleChanged() {
        if (!StringUtils.areEqual(locale, LocaleUtils.getCurrentLocale())) {
            locale = LocaleUtils.getCurrentLocale();
            tile.refresh();
            sendTileUpdate();
        }
    }

    /**
     * Example: first run shown, savings connected and direct mode off make both tileState and
     * reenableVpnDirect true, so the tap marks savings as disconnected by the user; any other
     * combination opens settings and turns MOBILE_SAVINGS on.
     */
    private void onTileClicked() {
        boolean reenableVpnDirect = !vpnManager.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE);
        boolean tileState = VpnSettings.isFirstRunExperienceShown(appContext)
                && !DataSaverState.getInstance(appContext).isDisconnected();
        if (tileState && reenableVpnDirect) {
            disableSavingsFromTile();
        } else {
            openSettings();

            vpnManager.setBooleanSetting(BooleanSetting.MOBILE_SAVINGS, true);
        }

        // Rebroadcasts only if the tile state or the direct-mode flag moved after the tap's side
        // effects.
        if (updateTileState() || updateVpnDirectOff(!vpnManager.getBooleanSetting(BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE)))
            sendTileUpdate();
    }

    /**
     * Before the first run it launches the createMadIntent0 activity; afterwards it clears the
     * user-disconnect flag and requests a VPN start, then opens an activity only if the VPN is
     * forced or savings still report disconnected.
     */
    private void openSettings() {
        if(!VpnSettings.isFirstRunExperienceShown(appContext)) {
            appContext.startActivity(LaunchIntents.createMadIntent0(appContext));
        } else {
            VpnSettings.setDisconnectedByUser(appContext, false);
            VpnStateManager.requestStart();

            if (vpnManager.isVpnForced()) {
                appContext.startActivity(LaunchIntents.createMadIntent0(appContext));
            } else if (DataSaverState.getInstance(appContext).isDisconnected()) {
                appContext.startActivity(LaunchIntents.createMadIntent13(appContext));
            }
        }
    }

    private void disableSavingsFromTile() {
        VpnSettings.setDisconnectedByUser(appContext, true);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent aimed at
     * QuickSettingsClickReceiver; the tile shows on only when the user enabled it, direct mode is
     * off and tileOn holds.
     */
    public void sendTileUpdate() {
        PendingIntent clickIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, QuickSettingsClickReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent longClickIntent = LaunchIntents.createPendingMainIntent(appContext, false);

        Intent intent = tile.createIntent(userEnabled && vpnDirectOff && tileOn, clickIntent,
                longClickIntent);

        appContext.sendBroadcast(intent);
    }

    private final DataSaverState.VpnListener savingsListener = new DataSaverState.VpnListener() {
        @Override
        public void onStateChanged() {
            if (updateTileState())
                sendTileUpdate();
        }
    };

    private final BoostSettings.NoOpListener vpnModeListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BooleanSetting setting, boolean value) {
            // Other settings are ignored; value true means direct mode is on, hence the negation.
            if (setting == BooleanSetting.VPN_DIRECT_MODE_ON_MOBILE) {
                if (updateVpnDirectOff(!value))
                    sendTileUpdate();
            }
        }
    };

    public static class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Once the feature is off, the receiver resets its own component to the default state
            // instead of acting.
            if (isFeatureEnabled())
                getInstance(context).onLocaleChanged();
            else
                setReceiverEnabled(context, false);
        }
    }

    public static class QuickSettingsClickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFeatureEnabled())
                getInstance(context).onTileClicked();
        }
    }
}
