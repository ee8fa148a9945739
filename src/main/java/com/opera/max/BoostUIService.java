package com.opera.max;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.ui.v2.SavingsMasterNotification;
import com.opera.max.ui.v2.VpnSettings;

/**
 * The service behind the savings (master) notification: while it runs, SavingsMasterNotification
 * keeps its notification up as this service's foreground notification.
 */
public class BoostUIService extends Service {
    /**
     * The boost UI runs once the user turned auto-start on (accepting the terms does).
     */
    public static boolean isEnabled() {
        return VpnSettings.isAutoStart(BoostApplication.getAppContext());
    }

    /**
     * Starts the service when the boost UI is enabled.
     */
    public static void start(Context context) {
        if (isEnabled())
            show(context);
    }

    /**
     * Starts the service whatever the setting.
     */
    public static void show(Context context) {
        context.startService(new Intent(context, BoostUIService.class));
    }

    /**
     * Brings the service in line with the setting: started when enabled, stopped otherwise.
     */
    public static void refresh(Context context) {
        if (isEnabled())
            show(context);
        else
            context.stopService(new Intent(context, BoostUIService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SavingsMasterNotification.getInstance(this).start(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        SavingsMasterNotification.getInstance(this).stop(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
