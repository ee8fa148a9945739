/*
 * An activity that hosts either the top-savings list or the per-app usage list below a toolbar.
 * The static launchers put the fragment choice, an optional title, the timeline mode and an
 * optional time span into the intent. onCreate reads these extras back and adds the matching
 * fragment once, and the toolbar colours and title are derived from the same extras. Entering and
 * finishing use slide transitions in opposite directions.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.TimeSpan;

public class AppsUsageActivity extends BoostBaseActivity {

    /**
     * Intent extra keys, and the two values of the FRAGMENT extra that select the content.
     */
    private static final String FRAGMENT = "AppsUsageActivity.FRAGMENT";
    private static final String FRAGMENT_TOP_SAVINGS = "TopSavingsFragment";
    private static final String FRAGMENT_APP_USAGE = "AppUsageFragment";
    private static final String TITLE_ID = "AppsUsageActivity.TITLE_ID";

    /**
     * Uses the top-savings title and passes no time span.
     */
    public static void startTopSavings(Context context, TimelineDataMode timelineMode) {
        launchTopSavings(context, timelineMode, null, R.string.v2_summary_view_top_savings_title);
    }

    public static void launchTopSavings(Context context, TimelineDataMode timelineMode, TimeSpan timeSpan, int titleId) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(FRAGMENT, FRAGMENT_TOP_SAVINGS);
        // A titleId of 0 adds no extra, so the activity falls back to the all-time title.
        if (titleId != 0)
            intent.putExtra(TITLE_ID, titleId);
        timelineMode.writeToIntent(intent);
        if (timeSpan != null)
            timeSpan.writeToIntent(intent);
        context.startActivity(intent);
        // The slide transition runs only when the caller is an Activity.
        if (context instanceof Activity)
            UiUtils.slideInEndToStart((Activity) context);
    }

    public static void startAppUsage(Context context, TimelineDataMode timelineMode) {
        launchAppUsage(context, timelineMode, null, 0);
    }

    public static void launchAppUsage(Context context, TimelineDataMode timelineMode, TimeSpan timeSpan, int titleId) {
        Intent intent = new Intent(context, AppsUsageActivity.class);
        intent.putExtra(FRAGMENT, FRAGMENT_APP_USAGE);
        if (titleId != 0)
            intent.putExtra(TITLE_ID, titleId);
        timelineMode.writeToIntent(intent);
        if (timeSpan != null)
            timeSpan.writeToIntent(intent);
        context.startActivity(intent);
        if (context instanceof Activity)
            UiUtils.slideInEndToStart((Activity) context);
    }

    private TimelineDataMode timelineMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_activity_toolbar);

        // A missing mode defaults to Mobile, and a missing span is null.
        timelineMode = TimelineDataMode.readFromIntent(getIntent(), TimelineDataMode.Mobile);
        TimeSpan timeSpan = TimeSpan.readFromIntent(getIntent(), null);

        FragmentManager fragmentManager = getSupportFragmentManager();

        // The fragment is added only when the container is empty; after recreation the fragment
        // manager restores the existing one, so no duplicate is added.
        if (fragmentManager.findFragmentById(R.id.v2_activity_toolbar_content) == null) {
            Fragment contentFragment;

            // Any other FRAGMENT value, including none, gives AppUsageFragment.
            if (FRAGMENT_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT)))
                contentFragment = AppUsageFragment2.newInstance(timelineMode, timeSpan);
            else
                contentFragment = AppUsageFragment.newInstance(timelineMode, timeSpan,
                        -1, true);

            fragmentManager.beginTransaction()
                    .add(R.id.v2_activity_toolbar_content, contentFragment)
                    .commit();
        }

        getActivityName();
    }

    private void getActivityName() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        setSupportActionBar(toolbar);

        // Get ActionBar and set the title and related properties
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        UiUtils.applyToolbarColors(this, getToolbarColor(), getToolbarDarkColor());

        // Without a TITLE_ID extra, the all-time tab title is used.
        int titleId = getIntent().getIntExtra(TITLE_ID, R.string.v2_tab_title_all_time);
        actionBar.setTitle(titleId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow finishes the activity rather than navigating to a parent.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private int getToolbarColor() {
        int colorId;

        // Green for top savings; otherwise blue for Mobile and teal for any other mode.
        if (FRAGMENT_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT)))
            colorId = R.color.v2_material_green_primary;
        else
            switch (timelineMode) {
                case Mobile:
                    colorId = R.color.v2_material_blue_primary;
                    break;
                default:
                    colorId = R.color.v2_material_teal_primary;
                    break;
            }

        return getResources().getColor(colorId);
    }

    private int getToolbarDarkColor() {
        int colorId;

        if (FRAGMENT_TOP_SAVINGS.equals(getIntent().getStringExtra(FRAGMENT)))
            colorId = R.color.v2_material_green_primary_dark;
        else
            switch (timelineMode) {
                case Mobile:
                    colorId = R.color.v2_material_blue_primary_dark;
                    break;
                default:
                    colorId = R.color.v2_material_teal_primary_dark;
                    break;
            }

        return getResources().getColor(colorId);
    }

    @Override
    public void finish() {
        super.finish();
        // Plays the reverse slide on every call to finish, including up navigation.
        UiUtils.slideInStartToEnd(this);
    }
}
