package com.opera.max.ui.v2;

import com.opera.max.BoostApplication;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.SavingsPotentials;

/**
 * Points the user at the app that would have saved the most today. It works only once enabled,
 * which the first-run flow does when the user accepts the terms; the setting keeps that choice.
 */
public class SavingsAssistant {
    private static SavingsAssistant instance;

    private final BoostSettings settings;

    public static synchronized SavingsAssistant getInstance() {
        if (instance == null) {
            instance = new SavingsAssistant(BoostSettings.getInstance(BoostApplication.getAppContext()));
        }
        return instance;
    }

    private SavingsAssistant(BoostSettings settings) {
        this.settings = settings;
    }

    public void enable() {
        settings.savingsAssistantEnabled.set(true);
    }

    /**
     * The app with the largest savings potential today for the mode, or null while the assistant
     * is off or no app has any potential.
     */
    public SavingsPotentials.UidUsage findPotential(TimelineDataMode mode) {
        if (!settings.savingsAssistantEnabled.get()) {
            return null;
        }
        return SavingsPotentials.getInstance().findPotential(mode);
    }

    /**
     * Debug action: lets the next timeline visit highlight the app with the largest potential
     * again, as after fresh data use, by turning the connect dimmer back on.
     */
    public void useData() {
        enable();
        settings.showConnectDimmer.set(true);
    }
}
