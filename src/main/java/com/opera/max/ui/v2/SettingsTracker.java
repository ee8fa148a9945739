package com.opera.max.ui.v2;

import android.content.Context;

import com.opera.max.BoostUIService;

/**
 * Makes a changed setting take effect at once. While a settings screen is registered, changes of
 * the tracked setting made elsewhere are followed up too.
 */
public class SettingsTracker {
    public static class Setting {
        /**
         * The savings notification setting: a change brings the service behind the savings
         * notification (BoostUIService) in line, and the notification follows the stored state.
         */
        public static class SavingsNotificationSetting {
            private static int registrations;
            private static BoostSettings.SettingsListener listener;

            public static synchronized void register(final Context context) {
                if (registrations++ == 0) {
                    final Context appContext = context.getApplicationContext();
                    listener = new BoostSettings.NoOpListener() {
                        @Override
                        public void onIntChanged(BoostSettings.IntSetting intSetting, int value) {
                            if (intSetting == BoostSettings.IntSetting.MASTER_NOTIFICATION_STATE) {
                                notifyChanged(appContext);
                            }
                        }
                    };
                    BoostSettings.getInstance(appContext).addListener(listener);
                }
            }

            public static synchronized void unregister(Context context) {
                if (registrations > 0 && --registrations == 0) {
                    BoostSettings.getInstance(context).removeListener(listener);
                    listener = null;
                }
            }

            public static void notifyChanged(Context context) {
                BoostUIService.refresh(context);
            }
        }
    }
}
