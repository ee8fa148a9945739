/*
 * A dialog-style screen that asks the user to move to the primary service and open its app.
 * startIfRequired launches it only when MigrationChecker reports the primary service as available.
 * launchBlocking marks the intent through LegacyHooks, and onCreate reads that mark into forced.
 * When not forced, an outside touch does not close it, back sends the task to the background, and
 * it finishes once the service is reported unavailable. When forced, back behaves as usual and no
 * listener is registered.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.MigrationChecker;

public class ForceMigrationActivity extends BoostBaseActivity {

    private MigrationChecker migrationChecker;
    private boolean forced;

    /**
     * Registered only while resumed and not forced; closes the screen once the primary service is
     * no longer available.
     */
    private final MigrationChecker.MigrationListener migrationListener = new MigrationChecker.MigrationListener() {
        @Override
        public void onMigrationChanged() {
            if (!migrationChecker.isPrimaryServiceAvailable()) {
                finish();
            }
        }
    };

    public static boolean startIfRequired(final Context context) {
        boolean required = MigrationChecker.getInstance(context).isPrimaryServiceAvailable();
        if (required) {
            context.startActivity(new Intent(context, ForceMigrationActivity.class));
        }
        return required;
    }

    public static void launchBlocking(final Context context) {
        Intent intetent = new Intent(context, ForceMigrationActivity.class);
        LegacyHooks.onIntent(intetent);
        context.startActivity(intetent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        migrationChecker = MigrationChecker.getInstance(this);
        // True only for intents started through launchBlocking.
        forced = LegacyHooks.hasIntent(getIntent());
        if (!forced) {
            setFinishOnTouchOutside(false);
        }
        setContentView(R.layout.v2_dialog_force_migration);
        findViewById(R.id.v2_dialog_force_migration_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportChoice(AnalyticsTracker.EventValues.UpdateResponse.AGREED);
                // With a known primary package, opens its launch intent when it has one;
                // otherwise it just closes.
                if (migrationChecker.getPrimaryPackage() != null) {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(migrationChecker.getPrimaryPackage());
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else {
                    finish();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When not forced, back records a postponement and hides the whole task instead of closing
        // the screen.
        if (!forced) {
            reportChoice(AnalyticsTracker.EventValues.UpdateResponse.POSTPONED);
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!forced) {
            // Rechecked on every resume because changes made while paused reach no listener.
            if (!MigrationChecker.getInstance(this).isPrimaryServiceAvailable()) {
                finish();
            } else {
                migrationChecker.addListener(migrationListener);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!forced) {
            migrationChecker.removeListener(migrationListener);
        }
    }

    private void reportChoice(AnalyticsTracker.EventValues.UpdateResponse response) {
        // The enum constant's name is sent as the user-action dimension value.
        AnalyticsTracker.trackUiEventWithDimension(getApplicationContext(), AnalyticsTracker.AnalyticsEvent.FORCE_MIGRATION_REQUESTED,
                AnalyticsTracker.CustomDimension.USER_ACTION, response.name());
    }

}
