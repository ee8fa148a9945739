/*
 * Hosts the migration screen, a ViewFlipper with a progress page (child 0), a success page (child
 * 1) and a failure page (child 2). When opened plainly, it starts the migration through the shared
 * MigrationClient, listens for completion while resumed and shows the page for the client's live
 * state. When opened through launchWithScreen, it shows only the requested page, and every button
 * just closes the activity. A finish callback that arrives soon after the start is held back so
 * that the progress page stays up for a while.
 */
package com.opera.max.ui.v2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.opera.max.R;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.HandlerTask;
import com.opera.max.web.LaunchIntents;
import com.opera.max.web.MigrationClient;

public class MigrationActivity extends BoostBaseActivity {

    /**
     * Pages a caller can ask for; the ordinal travels in the launch intent under SCREEN_EXTRA.
     */
    public enum MigrationScreen {
        PROGRESS,
        FAILED,
        FINISHED,
    }

    private static final String SCREEN_EXTRA = "screen.extra";

    /**
     * Milliseconds; used both as the minimum time since startTime and as the delay of the
     * postponed refresh.
     */
    private static final long START_RETRY_DELAY = 5000;

    private AnimationDrawable cartWheelAnimation;
    private MigrationClient migrationManager;
    private ViewFlipper switcher;
    /**
     * Non-null only while a postponed refresh is pending; onResume and the listener check it so
     * they don't refresh the page ahead of that task.
     */
    private HandlerTask timeoutTimer;
    /**
     * elapsedRealtime() at the latest startMigration call, so deep sleep is counted and clock
     * changes don't affect it.
     */
    private long startTime;
    /**
     * Guards against adding or removing migrationListener twice.
     */
    private boolean listening;
    /**
     * True when onCreate's LegacyHooks.hasIntent check passed; then screen holds the requested
     * page, and buttons only call finish().
     */
    private boolean migratedFromIntent;
    /**
     * Set in onDestroy so that a postponed refresh that fires later leaves the torn-down views
     * alone.
     */
    private boolean destroyed;
    private MigrationScreen screen;

    private final MigrationClient.MigrationListener migrationListener = new MigrationClient.MigrationListener() {
        @Override
        public void onMigrationFinished(final boolean refreshAnimate) {
            // open the screen at least 5s after it has been started
            if (startTime + START_RETRY_DELAY > SystemClock.elapsedRealtime() && timeoutTimer == null) {
                timeoutTimer = new HandlerTask() {
                    @Override
                    protected void execute() {
                        timeoutTimer = null;
                        if (!destroyed) {
                            refreshScreen(refreshAnimate);
                        }
                    }
                };
                timeoutTimer.postDelayed(START_RETRY_DELAY);
            } else {
                refreshScreen(refreshAnimate);
            }
        }
    };

    public static void launch(Context context) {
        context.startActivity(new Intent(context, MigrationActivity.class));
    }

    public static void launchProgress(Context context) {
        launchWithScreen(context, MigrationScreen.PROGRESS);
    }

    public static void launchFailed(Context context) {
        launchWithScreen(context, MigrationScreen.FAILED);
    }

    public static void launchFinished(Context context) {
        launchWithScreen(context, MigrationScreen.FINISHED);
    }

    private static void launchWithScreen(Context context, MigrationScreen screen) {
        Intent intent = new Intent(context, MigrationActivity.class);
        // onCreate reads SCREEN_EXTRA only when LegacyHooks.hasIntent reports true for the intent.
        LegacyHooks.onIntent(intent);
        intent.putExtra(SCREEN_EXTRA, screen.ordinal());
        context.startActivity(intent);
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.v2_activity_migration);

        Intent intent = getIntent();
        migratedFromIntent = LegacyHooks.hasIntent(intent);
        if (migratedFromIntent && intent != null) {
            // A missing extra means PROGRESS. The ordinal indexes values() directly, so it must be
            // a valid MigrationScreen ordinal.
            screen = MigrationScreen.values()[intent.getIntExtra(SCREEN_EXTRA, MigrationScreen.PROGRESS.ordinal())];
        }
        switcher = (ViewFlipper)findViewById(R.id.switcher);

        Button uninstallBtn = (Button)findViewById(R.id.v2_migration_uninstall_button);
        uninstallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!migratedFromIntent) {
                    // Records completion before leaving, so a later launch doesn't start the
                    // migration again.
                    migrationManager.markDone();
                    migrationManager.uninstallOldPackage();
                } else {
                    finish();
                }
            }
        });

        Button continueBtn = (Button)findViewById(R.id.v2_migration_continue_button);
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!migratedFromIntent) {
                    AnalyticsTracker.trackUiEvent(getApplicationContext(),
                            AnalyticsTracker.AnalyticsEvent.MIGRATION_FINISHED_CONTINUE_CLICKED);
                    migrationManager.markDone();
                    openMainScreen();
                } else {
                    finish();
                }
            }
        });

        Button retryBtn = (Button) findViewById(R.id.v2_migration_retry_button);
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!migratedFromIntent) {
                    AnalyticsTracker.trackUiEvent(getApplicationContext(),
                            AnalyticsTracker.AnalyticsEvent.MIGRATION_FAILED_RETRY_CLICKED);
                    startMigration();
                    // Animates the slide back to the progress page after restarting the migration.
                    updateScreen(true);
                } else {
                    finish();
                }
            }
        });

        Button continueAnywaysBtn = (Button) findViewById(R.id.v2_migration_failed_continue_button);
        continueAnywaysBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!migratedFromIntent) {
                    AnalyticsTracker.trackUiEvent(getApplicationContext(),
                            AnalyticsTracker.AnalyticsEvent.MIGRATION_FAILED_CONTINUE_CLICKED);
                    migrationManager.markDone();
                    openMainScreen();
                } else {
                    finish();
                }
            }
        });

        ImageView cartWheel = (ImageView)findViewById(R.id.v2_migration_cart_wheel);
        cartWheelAnimation = (AnimationDrawable)cartWheel.getDrawable();

        migrationManager = MigrationClient.getInstance(this);

        // A migration is started only when the client isn't finished and no explicit page was
        // requested; otherwise onResume or updateScreen shows the current state.
        if (!migrationManager.getState().isFinished() && !migratedFromIntent) {
            AnalyticsTracker.trackUiEvent(getApplicationContext(),
                    AnalyticsTracker.AnalyticsEvent.MIGRATION_STARTED);
            startMigration();
        }

        ImageView failCart = (ImageView)findViewById(R.id.v2_migration_failed_cart);
        ImageView failWheel = (ImageView)findViewById(R.id.v2_migration_failed_wheel);
        // 128 of 255 is about half opacity for the failure artwork; setImageAlpha is used from API
        // 16 on, setAlpha(int) before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            failCart.setImageAlpha(128);
            failWheel.setImageAlpha(128);
        } else {
            failCart.setAlpha(128);
            failWheel.setAlpha(128);
        }

        updateScreen(false);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (migrationManager.getState().isFinished()) {
            // While a postponed refresh is pending, that task shows the page, so an immediate
            // update here would cut the minimum progress time short.
            if (this.timeoutTimer == null) {
                updateScreen(false);
            }
        } else {
            // Finish events that happen while paused are not delivered, because onPause removes
            // the listener; the finished-state check above catches up on resume.
            registerListener();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterListener();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The wheel runs only when the window has focus and the progress page is showing; any
        // other case stops it.
        if (hasFocus && switcher.getDisplayedChild() == 0) {
            cartWheelAnimation.start();
        } else {
            cartWheelAnimation.stop();
        }
    }

    private void startMigration() {
        startTime = SystemClock.elapsedRealtime();
        // When start() returns false, no listener is added, and the page is refreshed right away
        // from the client's current state.
        if (migrationManager.start()) {
            registerListener();
        } else {
            refreshScreen(false);
        }
    }

    private void openMainScreen() {
        finish();
        startActivity(LaunchIntents.createMainIntent(this, false));
    }

    private void updateScreen(boolean animate) {
        // when launched with an explicit screen, show it instead of the live migration state
        MigrationClient.MigrationState state = (!migratedFromIntent ? migrationManager.getState() : screenToState(screen));

        if (animate) {
            switcher.setInAnimation(this, R.anim.slide_in_end_to_start);
            switcher.setOutAnimation(this, R.anim.slide_out_end_to_start);
        } else {
            switcher.setInAnimation(null);
            switcher.setOutAnimation(null);
        }

        // Child indices follow the layout: 0 progress, 1 success, 2 failure. NOT_STARTED shares
        // the progress page.
        switch (state) {
            case MIGRATION_DONE:
                openMainScreen();
                break;

            case MIGRATION_NOT_STARTED:
            case MIGRATION_IN_PROGRESS:
                switcher.setDisplayedChild(0);
                // Starting the animation without focus would be undone by onWindowFocusChanged, so
                // it waits for focus there.
                if (hasWindowFocus()) {
                    cartWheelAnimation.start();
                }
                break;

            case MIGRATION_FINISHED_FAIL:
                switcher.setDisplayedChild(2);
                break;

            case MIGRATION_FINISHED_OK:
                switcher.setDisplayedChild(1);
                break;
        }
    }

    /**
     * Maps a requested page to the state that updateScreen would show for it; PROGRESS and
     * anything else map to in-progress.
     */
    private MigrationClient.MigrationState screenToState(MigrationScreen migrationScreen) {
        switch (migrationScreen) {
            case FAILED:
                return MigrationClient.MigrationState.MIGRATION_FINISHED_FAIL;
            case FINISHED:
                return MigrationClient.MigrationState.MIGRATION_FINISHED_OK;
            case PROGRESS:
            default:
                return MigrationClient.MigrationState.MIGRATION_IN_PROGRESS;
        }
    }

    private void registerListener() {
        if (!listening) {
            migrationManager.addListener(migrationListener);
            listening = true;
        }
    }

    private void unregisterListener() {
        if (listening) {
            migrationManager.removeListener(migrationListener);
            listening = false;
        }
    }

    private void refreshScreen(boolean animate) {
        updateScreen(true);
    }
}
