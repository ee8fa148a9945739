/*
 * A debug screen that posts the savings notification for whichever MasterState is chosen in the
 * spinner, with or without one sample pass. Changing the spinner or the checkbox builds and posts
 * the notification again under the same id, 18, which replaces the previous one, and finish()
 * cancels that id. A separate button shows the background-data alert with values that change on
 * every click.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.BackgroundUsageMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationDebugActivity extends AppCompatActivity {

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, NotificationDebugActivity.class));
        // The transition is applied after startActivity so that it affects the activity being
        // opened.
        UiUtils.slideInEndToStart(activity);
    }

    private class NotificationTypeAdapter extends ArrayAdapter<SavingsMasterNotification.MasterState> {

        public NotificationTypeAdapter(Context context) {
            // Lists every MasterState in a plain one-line item; each entry shows its toString().
            super(context, android.R.layout.simple_list_item_1, android.R.id.text1,
                    SavingsMasterNotification.MasterState.values());
        }

    }

    private Spinner typeSpinner;
    private CheckBox includePassesCheckBox;
    private Button bgDataAlertButton;
    private NotificationManager notificationManager;
    private List<Pass> passes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_debug_notification);

        typeSpinner = (Spinner)findViewById(R.id.spinner);
        typeSpinner.setAdapter(new NotificationTypeAdapter(this));
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                postDebugNotification();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        includePassesCheckBox = (CheckBox)findViewById(R.id.passes_checkbox);
        includePassesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                postDebugNotification();
            }
        });

        bgDataAlertButton = (Button)findViewById(R.id.bg_data_alert);
        bgDataAlertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                // Values come from the current time in milliseconds: 1 to 5 apps and 1 to 1500 MB.
                // The largest byte count, 1500 × 1048576 = 1,572,864,000, still fits in an int.
                int appCount = (int)(now % 5) + 1;
                int bgMBytes = (int)(now % 1500) + 1;

                BackgroundUsageMonitor.getInstance(NotificationDebugActivity.this).showBackgroundDataAlert(appCount, bgMBytes * 1024 * 1024, TimelineDataMode.Mobile);
            }
        });

        passes = new ArrayList<Pass>();
        // A single sample pass is created once and reused for every notification that includes
        // passes.
        passes.add(Pass.create(this, "en"));

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Posts right away with the spinner's initial selection and the checkbox's initial state,
        // so a notification is visible from the start.
        postDebugNotification();

        UiUtils.setupToolbar(this, (Toolbar)findViewById(R.id.v2_toolbar));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Cancels the same id 18 used in postDebugNotification, so the debug notification doesn't
        // outlive the screen; the Up button also passes through here.
        notificationManager.cancel(18);

        UiUtils.slideInStartToEnd(this);
    }

    private void postDebugNotification() {
        SavingsMasterNotification.MasterState mode = (SavingsMasterNotification.MasterState)typeSpinner.getSelectedItem();
        // An unchecked box sends an empty list, so the notification is built without passes.
        List<Pass> notificationPasses = (includePassesCheckBox.isChecked() ? passes : Collections.<Pass>emptyList());

        Notification notification = SavingsMasterNotification.getInstance(this).buildNotification(mode, notificationPasses);
        notificationManager.notify(18, notification);
    }
}
