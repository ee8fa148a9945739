/*
 * Lists apps with their savings on a full-screen list and launches the app the user taps. Rows
 * come from a LauncherCard.AppSavingsAdapter subclass that only changes the item layout, and the
 * adapter is released in onDestroy. Tapping a row launches the app, logs the launch and closes the
 * screen. The toolbar's up button closes the screen with a slide animation.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.opera.max.R;
import com.opera.max.ui.v2.cards.LauncherCard;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;
import com.opera.max.web.ApplicationManager;

import java.util.HashMap;
import java.util.Map;

public final class LauncherActivity extends BoostBaseActivity {
    private LauncherAdapter adapter;

    /**
     * The slide runs only when the caller is an Activity; it mirrors the reverse slide played when
     * up is pressed.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LauncherActivity.class));
        if (context instanceof Activity) {
            UiUtils.slideInEndToStart((Activity) context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_launcher);

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);

            int primaryColor = ContextCompat.getColor(this, R.color.v2_material_green_primary);
            int darkPrimaryColor = ContextCompat.getColor(this, R.color.v2_material_green_primary_dark);

            // Toolbar colors are applied only when an action bar exists.
            UiUtils.applyToolbarColors(this, primaryColor, darkPrimaryColor);
        }

        ListView lv = (ListView) findViewById(R.id.v2_list);

        adapter = new LauncherAdapter(this);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Rows hold the adapter's AppSavingsItem objects. The screen closes after the
                // launch attempt, even when no launch intent was found.
                LauncherCard.AppSavingsItem savingsItem = (LauncherCard.AppSavingsItem) parent.getItemAtPosition(position);
                launchApp(savingsItem.app);
                finishActivity(false);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        if (item != null) {
            if (item.getItemId() == android.R.id.home) {
                finishActivity(true);
            } else {
                consumed = super.onOptionsItemSelected(item);
            }
        } else {
            // A null item is still passed to the base class rather than being treated as consumed.
            consumed = super.onOptionsItemSelected(null);
        }

        return consumed;
    }

    /**
     * androidHomeUp chooses the closing slide; closing after an app launch plays no animation.
     */
    private void finishActivity(boolean androidHomeUp) {
        finish();
        if (androidHomeUp) {
            UiUtils.slideInStartToEnd(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the adapter created in onCreate and runs once, after super.onDestroy.
        adapter.release();
    }

    /**
     * If ShareHelper gives no launch intent, nothing is started and nothing is tracked.
     */
    private void launchApp(ApplicationManager.AppInfo app) {
        // Get a launch intent for the selected app.
        Intent intent = ShareHelper.getLaunchIntent(this, app.getPackageName());
        if (intent != null) {
            // Launch the app.
            startActivity(intent);

            // Record the fact we launched the app.
            trackLaunch(this, app);
        }
    }

    private void trackLaunch(Context context, ApplicationManager.AppInfo app) {
        // Sends the app's name and package as custom dimensions of the launch event.
        Map<AnalyticsTracker.CustomDimension, String> dimensions = new HashMap<>();
        dimensions.put(AnalyticsTracker.CustomDimension.APP_NAME, app.getName());
        dimensions.put(AnalyticsTracker.CustomDimension.APP_PACKAGE_NAME, app.getPackageName());
        AnalyticsTracker.trackUiEventWithMaps(context, AnalyticsTracker.AnalyticsEvent.LAUNCHER_ACTIVITY_APP_LAUNCH,
                dimensions, AnalyticsTracker.cache);
    }

    /**
     * Reuses the card's app savings adapter with this screen's own row layout.
     */
    private static final class LauncherAdapter extends LauncherCard.AppSavingsAdapter {

        private LauncherAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getItemLayout() {
            return R.layout.v2_activity_launcher_item;
        }
    }
}
