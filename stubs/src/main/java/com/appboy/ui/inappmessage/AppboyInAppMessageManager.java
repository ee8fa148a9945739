/*
 * Stand-in for the Appboy SDK's in-app message manager: a plain stand-in that loads nothing from a
 * network and shows no message; it keeps the activity registered for in-app messages.
 */
package com.appboy.ui.inappmessage;

import android.app.Activity;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager instance = new AppboyInAppMessageManager();
    private Activity activity;

    public static AppboyInAppMessageManager getInstance() {
        return instance;
    }

    public void registerInAppMessageManager(Activity activity) {
        this.activity = activity;
    }

    public void unregisterInAppMessageManager(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
