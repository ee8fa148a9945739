package com.opera.max.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.v2.VpnSettings;

/**
 * What happens once when the main screen opens: a reminder that savings are switched off, at
 * most once a day. The launch (handle) keeps it pending; the main screen shows it (showPending)
 * once no dialog covers it.
 */
public class LaunchExtras {
    private static final String PREFS_NAME = "com.opera.max.launch";
    private static final String KEY_LAST_REMINDER = "last_disconnected_reminder";
    private static final String KEY_REMINDER_PENDING = "disconnected_reminder_pending";

    private final Context context;
    private final SharedPreferences prefs;

    public static LaunchExtras getInstance(Context context) {
        return new LaunchExtras(context);
    }

    private LaunchExtras(Context context) {
        this.context = context;
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void handle() {
        if (!VpnSettings.isDisconnectedByUser(context))
            return;
        long now = System.currentTimeMillis();
        long last = prefs.getLong(KEY_LAST_REMINDER, 0);
        if (now - last >= DateUtils.DAY_IN_MILLIS) {
            prefs.edit().putLong(KEY_LAST_REMINDER, now).putBoolean(KEY_REMINDER_PENDING, true).apply();
        }
    }

    /**
     * Shows the pending reminder once.
     */
    public void showPending() {
        if (prefs.getBoolean(KEY_REMINDER_PENDING, false)) {
            prefs.edit().putBoolean(KEY_REMINDER_PENDING, false).apply();
            showDisconnectedReminder(context);
        }
    }

    public static void showDisconnectedReminder(Context context) {
        Toast.makeText(context, R.string.v2_timeline_widget_disconnected_message, Toast.LENGTH_LONG).show();
    }
}
