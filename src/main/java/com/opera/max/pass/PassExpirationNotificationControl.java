package com.opera.max.pass;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.opera.max.R;

/**
 * The notice that passes ran out: a notification naming the last pass that expired (with the
 * server's reminder text, if it sent one). It stays until the user looks at "My passes", whose
 * refresh() takes it down.
 */
public class PassExpirationNotificationControl implements PassManager.PassStateListener {
    private static final int NOTIFICATION_ID = 0x7a55;
    private static final String CHANNEL_ID = "pass_expiration";

    private static PassExpirationNotificationControl instance;

    private final Context context;
    private final NotificationManager notificationManager;

    public static synchronized PassExpirationNotificationControl getInstance(Context context) {
        if (instance == null) {
            instance = new PassExpirationNotificationControl(context.getApplicationContext());
        }
        return instance;
    }

    private PassExpirationNotificationControl(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A pass that ran out while running (not one already expired when first seen) is announced. */
    @Override
    public void onPassStateChanged(Pass pass, Pass.PassState previousState) {
        if (pass.getState().isExpired() && previousState != null && previousState.isActive()) {
            show(pass);
        }
    }

    /** The user is looking at the passes: the notice has done its job. */
    public void refresh() {
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void show(Pass pass) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.v2_pass_expired_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        String text = pass.maxReminder != null && !pass.maxReminder.isEmpty()
                ? pass.maxReminder.message : context.getString(R.string.v2_pass_expired_text);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.v2_default_pass_44)
                .setContentTitle(context.getString(R.string.v2_pass_expired_title, pass.name))
                .setContentText(text)
                .setAutoCancel(true);
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
