/*
 * Lists passes in a dialog-style screen with a message that names the roaming operator, in the
 * plural form for the number of passes. With a pass_id extra only that pass is listed; otherwise
 * the list comes from PassQueries.getPasses. Tapping a pass opens its detail screen and closes
 * this one, and the button just closes it.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.ExpandedListView;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.RoamingMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shown when the phone starts roaming: the running passes (or the one pass given) do not cover
 * roaming data. A tap on a pass opens its details.
 */
public class DialogRoamingPasses extends BoostBaseActivity {

    public static void start(Context context) {
        // No id means the list comes from PassQueries instead of a single pass.
        startWithPass(context, null);
    }

    public static void startWithPass(Context context, String passId) {
        Intent intent = new Intent(context, DialogRoamingPasses.class);
        if (passId != null) {
            intent.putExtra("pass_id", passId);
        }
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, so a service or application context can call this too.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PassManager passManager = PassManager.getInstance(this);
        String passId = getIntent().getStringExtra("pass_id");
        List passes;
        if (passId != null) {
            Pass pass = passManager.getPassStore().getPassMap().get(passId);
            // An id no longer in the store gives an empty list, and the message then uses the
            // quantity string for 0.
            passes = pass == null ? new ArrayList() : Collections.singletonList(pass);
        } else {
            passes = PassQueries.getPasses(passManager, false);
        }

        setContentView(R.layout.v2_dialog_roaming_passes);
        // A null operator name is passed as an empty string, so the message still formats.
        String operator = RoamingMonitor.getInstance(this).getOperatorName();
        ((TextView) findViewById(R.id.v2_dialog_roaming_passes_message)).setText(
                getResources().getQuantityString(R.plurals.v2_roaming_passes_message, passes.size(),
                        operator == null ? "" : operator));
        ExpandedListView list = (ExpandedListView) findViewById(R.id.v2_dialog_roaming_passes_list);
        list.setAdapter(new AppPassGridAdapter(LayoutInflater.from(this), passes, new AppPassGridAdapter.TicketClickListener() {
            @Override
            public void onTicketClick(AppPassTicketWidget ticket, Pass pass) {
                AppPassDetailActivity.start(DialogRoamingPasses.this, pass.id, AnalyticsTracker.LaunchContext.CONTEXT_FROM_OVERLAY);
                // Closes after the detail screen starts, so going back from the details does not
                // return here.
                finish();
            }
        }));
        findViewById(R.id.v2_dialog_roaming_passes_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
