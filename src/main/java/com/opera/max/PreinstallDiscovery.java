package com.opera.max;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import com.opera.max.ui.v2.dialogs.DialogPreinstallDiscovery;
import com.opera.max.web.PreinstallHandler;

/**
 * Helps the user of a preinstalled copy discover the app: until the app's main screen has been
 * opened once, each start of the app posts a notification that leads to the discovery dialog.
 */
public class PreinstallDiscovery {
    private static final int NOTIFICATION_ID = 23;
    private static final String PREFS_NAME = "preinstall_discovery";
    private static final String KEY_DISCOVERED = "discovered";

    /**
     * The main screen opened: the app is discovered and the notice goes away.
     */
    public static void run(Activity activity) {
        prefs(activity).edit().putBoolean(KEY_DISCOVERED, true).apply();
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /**
     * On application start: a preinstalled copy not yet discovered shows the notice.
     */
    static void onApplicationStart(Context context) {
        if (!prefs(context).getBoolean(KEY_DISCOVERED, false)
                && PreinstallHandler.getInstance(context).hasPreinstallData())
            showNotification(context);
    }

    public static void showNotification(Context context) {
        Intent intent = new Intent(context, DialogPreinstallDiscovery.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.v2_sb_savings_off)
                .setContentTitle(context.getString(R.string.v2_dialog_discover_opera_max_title))
                .setContentText(context.getString(R.string.v2_dialog_discover_opera_max_msg))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
