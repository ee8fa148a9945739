package com.opera.max;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.opera.max.ui.v2.SavingsMasterNotification;

/**
 * Hides the savings notification while BoostUIService keeps running: the system does not let a
 * foreground notification be cancelled, so this service takes over the same notification id as
 * its own foreground notification and drops it together with the notification.
 */
public class NotificationControlService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(SavingsMasterNotification.MASTER_NOTIFICATION_ID, SavingsMasterNotification.createBaseNotification(this));
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
