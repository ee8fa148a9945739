/*
 * Builds Intents and PendingIntents that open MainActivity as a launcher-style main intent flagged
 * with "notification_launched_activity". The createMadIntent and createPendingIntent families
 * differ only in the int extra holding their mad value. For PendingIntents they also differ in the
 * request code each value maps to. createPassIntent adds a pass id and a launch context name.
 */
package com.opera.max.web;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.v2.MainActivity;
import com.opera.max.util.AnalyticsTracker;

public class LaunchIntents {

    public static Intent createMainIntent(Context context, boolean bringToFront) {
        Intent intent = new Intent(context, MainActivity.class);
        // With bringToFront, the existing task is cleared and MainActivity starts fresh. Otherwise
        // an existing instance on top of the stack receives the intent instead of a new one being
        // created.
        intent.setFlags(bringToFront
                ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                : Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Every intent from this class carries this extra, since all builders start from
        // createMainIntent.
        intent.putExtra("notification_launched_activity", true);
        return intent;
    }

    public static Intent createMadIntent(Context context, int mad) {
        Intent intent = createMainIntent(context, false);
        // CLEAR_TOP finishes the activities above an existing MainActivity in its task, so that
        // instance comes to the top.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.opera.max.mad", mad);
        return intent;
    }

    public static Intent createMadIntent3(Context context) {
        // Each numbered wrapper passes its fixed value to createMadIntent.
        return createMadIntent(context, 3);
    }

    public static Intent createMadIntent5(Context context) {
        return createMadIntent(context, 5);
    }

    public static Intent createMadIntent6(Context context) {
        return createMadIntent(context, 6);
    }

    public static Intent createMadIntent7(Context context) {
        return createMadIntent(context, 7);
    }

    public static Intent createMadIntent0(Context context) {
        return createMadIntent(context, 0);
    }

    public static Intent createMadIntent17(Context context) {
        return createMadIntent(context, 17);
    }

    public static Intent createMadIntent18(Context context) {
        return createMadIntent(context, 18);
    }

    public static Intent createMadIntent25(Context context) {
        return createMadIntent(context, 25);
    }

    public static Intent createMadIntent13(Context context) {
        return createMadIntent(context, 13);
    }

    public static Intent createMadIntent19(Context context) {
        return createMadIntent(context, 19);
    }

    public static Intent createMadIntent20(Context context) {
        return createMadIntent(context, 20);
    }

    public static Intent createPassIntent(Context context, String passId, AnalyticsTracker.LaunchContext launchContext) {
        // Carries the value 8 plus the pass id and the launch context's enum name; launchContext
        // must not be null, because name() is called on it.
        Intent intent = createMadIntent(context, 8);
        intent.putExtra("com.opera.max.pass_id", passId);
        intent.putExtra("launch_context", launchContext.name());
        return intent;
    }

    public static Intent createMadIntent15(Context context) {
        // Builds the same intent that createMadIntent(context, 15) would.
        Intent intent = createMainIntent(context, false);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("com.opera.max.mad", 15);
        return intent;
    }

    public static Intent createMadIntent14(Context context) {
        return createMadIntent(context, 14);
    }

    public static PendingIntent createPendingIntent0(Context context) {
        // Each numbered wrapper forwards its value to createPendingIntent.
        return createPendingIntent(context, 0);
    }

    public static PendingIntent createPendingIntent11(Context context) {
        return createPendingIntent(context, 11);
    }

    public static PendingIntent createPendingIntent12(Context context) {
        return createPendingIntent(context, 12);
    }

    public static PendingIntent createPendingIntent18(Context context) {
        return createPendingIntent(context, 18);
    }

    public static PendingIntent createPendingIntent25(Context context) {
        return createPendingIntent(context, 25);
    }

    public static PendingIntent createPendingIntent10(Context context) {
        return createPendingIntent(context, 10);
    }

    public static PendingIntent createPendingIntent17(Context context) {
        return createPendingIntent(context, 17);
    }

    public static PendingIntent createPendingIntent5(Context context) {
        return createPendingIntent(context, 5);
    }

    public static PendingIntent createPendingIntent14(Context context) {
        return createPendingIntent(context, 14);
    }

    public static PendingIntent createPendingIntent3(Context context) {
        return createPendingIntent(context, 3);
    }

    /**
     * Only the values in the switch are accepted; any other value, such as 6, throws
     * UnsupportedOperationException.
     */
    public static PendingIntent createPendingIntent(Context context, int mad) {
        Intent intent = createMainIntent(context, false);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Each value gets its own request code because Android matches PendingIntents by request
        // code and intent filter, not by extras. With a shared code, FLAG_UPDATE_CURRENT would
        // overwrite the extra of an existing one. FLAG_IMMUTABLE keeps the receiving side from
        // altering the intent.
        switch (mad) {
            case 0:
                intent.putExtra("com.opera.max.mad", 0);
                // Request codes 4 through 16 are used here, while 1 and 2 belong to
                // createPendingMainIntent, so none of them collide.
                return PendingIntent.getActivity(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 3:
                intent.putExtra("com.opera.max.mad", 3);
                return PendingIntent.getActivity(context, 5, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 5:
                intent.putExtra("com.opera.max.mad", 5);
                return PendingIntent.getActivity(context, 6, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 10:
                intent.putExtra("com.opera.max.mad", 10);
                return PendingIntent.getActivity(context, 7, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 11:
                intent.putExtra("com.opera.max.mad", 11);
                return PendingIntent.getActivity(context, 8, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 12:
                intent.putExtra("com.opera.max.mad", 12);
                return PendingIntent.getActivity(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 14:
                intent.putExtra("com.opera.max.mad", 14);
                return PendingIntent.getActivity(context, 9, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 16:
                intent.putExtra("com.opera.max.mad", 16);
                return PendingIntent.getActivity(context, 11, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 17:
                intent.putExtra("com.opera.max.mad", 17);
                return PendingIntent.getActivity(context, 12, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 18:
                intent.putExtra("com.opera.max.mad", 18);
                return PendingIntent.getActivity(context, 13, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 19:
                intent.putExtra("com.opera.max.mad", 19);
                return PendingIntent.getActivity(context, 14, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 20:
                intent.putExtra("com.opera.max.mad", 20);
                return PendingIntent.getActivity(context, 15, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            case 25:
                intent.putExtra("com.opera.max.mad", 25);
                return PendingIntent.getActivity(context, 16, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            default:
                throw new UnsupportedOperationException();
        }
    }

    public static PendingIntent createPendingMainIntent(Context context, boolean bringToFront) {
        // Request code 2 for bringToFront and 1 otherwise keep the two variants apart, since
        // intent flags alone don't distinguish PendingIntents.
        return PendingIntent.getActivity(context, bringToFront ? 2 : 1, createMainIntent(context, bringToFront), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent createPendingIntent16(Context context) {
        return createPendingIntent(context, 16);
    }

    public static PendingIntent createPendingIntent19(Context context) {
        return createPendingIntent(context, 19);
    }

    public static PendingIntent createPendingIntent20(Context context) {
        return createPendingIntent(context, 20);
    }
}
