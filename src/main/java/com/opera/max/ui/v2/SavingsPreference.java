package com.opera.max.ui.v2;

import android.content.Context;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;

import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.VpnStateManagerUtils;

/**
 * The savings switch of one network (key "mobile_savings" or "wifi_savings"). Switching savings
 * on first asks for VPN consent when it is still needed; the switch follows the stored setting
 * while the settings screen is shown.
 */
public class SavingsPreference extends SwitchPreference {
    private VpnStateManagerUtils.VpnPreparationCallback vpnPreparationCallback;
    private boolean listening;

    private final BoostSettings.SettingsListener settingsListener = new BoostSettings.NoOpListener() {
        @Override
        public void onBooleanChanged(BoostSettings.BooleanSetting booleanSetting, boolean enabled) {
            if (booleanSetting == getSetting()) {
                setChecked(enabled);
            }
        }
    };

    public SavingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false);
        setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return changeSavings((Boolean) newValue);
            }
        });
    }

    public void setVpnPreparationCallback(VpnStateManagerUtils.VpnPreparationCallback callback) {
        vpnPreparationCallback = callback;
    }

    /**
     * SHOW reads the stored value and follows its changes; HIDE and REMOVE stop following.
     */
    public void setVisibilityState(VisibilityAware.VisibilityState state) {
        BoostSettings settings = BoostSettings.getInstance(getContext());
        if (state == VisibilityAware.VisibilityState.SHOW) {
            setChecked(settings.getBooleanSetting(getSetting()));
            if (!listening) {
                settings.addListener(settingsListener);
                listening = true;
            }
        } else if (listening) {
            settings.removeListener(settingsListener);
            listening = false;
        }
    }

    private boolean isMobile() {
        return "mobile_savings".equals(getKey());
    }

    private BoostSettings.BooleanSetting getSetting() {
        return isMobile() ? BoostSettings.BooleanSetting.MOBILE_SAVINGS : BoostSettings.BooleanSetting.WIFI_SAVINGS;
    }

    /**
     * Returns whether the switch may take the new state now. When VPN consent is asked first, the
     * switch waits: the preparation turns the setting on after consent, and the listener follows.
     */
    private boolean changeSavings(boolean on) {
        AnalyticsTracker.trackUiEvent(getContext(), isMobile()
                ? (on ? AnalyticsTracker.AnalyticsEvent.MOBILE_VPN_SAVINGS_ON_USER_CLICKED : AnalyticsTracker.AnalyticsEvent.MOBILE_VPN_SAVINGS_OFF_USER_CLICKED)
                : (on ? AnalyticsTracker.AnalyticsEvent.WIFI_VPN_SAVINGS_ON_USER_CLICKED : AnalyticsTracker.AnalyticsEvent.WIFI_VPN_SAVINGS_OFF_USER_CLICKED));

        if (on && vpnPreparationCallback != null && vpnPreparationCallback.canPrepareVpn()) {
            try {
                vpnPreparationCallback.prepare(isMobile() ? TimelineDataMode.Mobile : TimelineDataMode.Wifi);
            } catch (VpnStateManagerUtils.VpnPrepareException e) {
                e.printStackTrace();
            }
            return false;
        }

        BoostSettings.getInstance(getContext()).setBooleanSetting(getSetting(), on);
        return true;
    }
}
