/*
 * A dialog-style screen asking the user to update this app from the store. startIfRequired opens
 * it when ForceUpdateManager requires an update. launchBlocking marks the intent through
 * LegacyHooks, and onCreate reads that mark into forced. When not forced, an outside touch does
 * not close it and back hides the task. When forced, back behaves as usual. Each choice is
 * reported to analytics.
 */
package com.opera.max.ui.v2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.opera.max.R;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.ForceUpdateManager;

public class ForceUpdateActivity extends BoostBaseActivity {

    private boolean forced;

    public static boolean startIfRequired(final Context context) {
        final boolean required = ForceUpdateManager.isForceUpdateRequired();
        if (required) {
            context.startActivity(new Intent(context, ForceUpdateActivity.class));
        }
        return required;
    }

    public static void launchBlocking(final Context context) {
        Intent intetent = new Intent(context, ForceUpdateActivity.class);
        LegacyHooks.onIntent(intetent);
        context.startActivity(intetent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True only for intents started through launchBlocking.
        forced = LegacyHooks.hasIntent(getIntent());
        if (!forced) {
            setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.v2_dialog_force_update);
        final String packageName = getPackageName();
        final Button btn = (Button) findViewById(R.id.v2_force_update_button);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reportChoice(AnalyticsTracker.EventValues.UpdateResponse.AGREED);
                try {
                    // Opens the store app's page for this package; when no activity handles that
                    // scheme, it falls back to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
                }
            }

        });
    }

    @Override
    public void onBackPressed() {
        if (!forced) {
            // When not forced, back records a postponement and hides the task, so the screen stays
            // open behind it.
            reportChoice(AnalyticsTracker.EventValues.UpdateResponse.POSTPONED);
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    private void reportChoice(AnalyticsTracker.EventValues.UpdateResponse response) {
        AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.FORCE_UPDATE_REQUESTED,
                AnalyticsTracker.CustomDimension.USER_ACTION, response.name());
    }

}
