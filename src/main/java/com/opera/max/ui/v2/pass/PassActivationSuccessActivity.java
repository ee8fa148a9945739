/*
 * Looks up the pass by the pass_id extra and binds its ticket. The message includes the formatted
 * time_diff extra when that value is positive. The open button is shown only when
 * PassActivationDialog.createOpenAppIntent returns an intent for the pass, and both buttons close
 * the screen.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.util.DurationFormatter;

/**
 * Tells that a pass got activated, with its ticket and how long the activation took, and offers
 * to open the pass's app when it has exactly one.
 */
public class PassActivationSuccessActivity extends BoostBaseActivity {

    public static void start(Context context, String passId, long timeDiff, boolean newTask) {
        Intent intent = new Intent(context, PassActivationSuccessActivity.class);
        intent.putExtra("pass_id", passId);
        intent.putExtra("time_diff", timeDiff);
        // newTask forces FLAG_ACTIVITY_NEW_TASK even from an Activity; the flag is added anyway
        // when the context is not one.
        if (newTask || !(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Pass pass = PassManager.getInstance(this).getPassStore().getPassMap().get(getIntent().getStringExtra("pass_id"));
        // The pass may have left the store since the start; the screen then closes without showing
        // anything.
        if (pass == null) {
            finish();
            return;
        }
        setContentView(R.layout.v2_activity_pass_activation_success);
        AppPassTicketWidget ticket = (AppPassTicketWidget) findViewById(R.id.v2_pass_activation_success_ticket);
        ticket.bind(pass, false);
        TextView message = (TextView) findViewById(R.id.v2_pass_activation_success_message);
        // A missing extra reads as 0, and 0 or a negative value picks the message without a
        // duration.
        long timeDiff = getIntent().getLongExtra("time_diff", 0);
        message.setText(timeDiff > 0
                ? getString(R.string.v2_app_pass_activated_in, pass.name, DurationFormatter.format(this, timeDiff, true, true))
                : getString(R.string.v2_app_pass_activated, pass.name));

        final Intent openApp = PassActivationDialog.createOpenAppIntent(this, pass);
        View openButton = findViewById(R.id.v2_pass_activation_success_open);
        // Hidden when there is no open intent, so the listener below can only fire with a non-null
        // intent.
        openButton.setVisibility(openApp != null ? View.VISIBLE : View.GONE);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(openApp);
                // The success screen closes once the app is launched.
                finish();
            }
        });
        findViewById(R.id.v2_pass_activation_success_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
