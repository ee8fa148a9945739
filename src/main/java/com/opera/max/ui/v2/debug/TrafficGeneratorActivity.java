/*
 * Hosts the traffic generator screen: a toolbar layout whose content area holds
 * TrafficGeneratorFragment, with slide transitions on entry and exit. It also stores the
 * OnDetailsChangedListener that AppDetailsDialog fetches on OK, which the fragment sets in
 * onCreate and clears in onDestroy.
 */
package com.opera.max.ui.v2.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.opera.max.R;
import com.opera.max.ui.v2.UiUtils;

public class TrafficGeneratorActivity extends AppCompatActivity {

    private AppDetailsDialog.OnDetailsChangedListener m_detailsListener;

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, TrafficGeneratorActivity.class);
        activity.startActivity(intent);
        // Applied right after startActivity so the slide covers this transition.
        UiUtils.slideInEndToStart(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_toolbar);

        // replace swaps out any fragment already in the container, so only one list fragment is
        // shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.v2_activity_toolbar_content, new TrafficGeneratorFragment())
                .commit();

        Toolbar toolbar = (Toolbar) findViewById(R.id.v2_toolbar);
        UiUtils.setupToolbar(this, toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            // The toolbar's home button closes the screen through finish, so it gets the exit
            // slide.
            if (item.getItemId() == android.R.id.home) {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Any exit that goes through finish plays the reverse slide.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.slideInStartToEnd(this);
    }

    public void setDetailsListener(AppDetailsDialog.OnDetailsChangedListener m_detailsListener) {
        this.m_detailsListener = m_detailsListener;
    }

    public AppDetailsDialog.OnDetailsChangedListener getDetailsListener() {
        return m_detailsListener;
    }
}
