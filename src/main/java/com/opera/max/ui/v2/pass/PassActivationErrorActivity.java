/*
 * Shows a failure message with the pass name taken from its intent, and closes when its button is
 * tapped.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;

/**
 * Tells that a pass could not be activated.
 */
public class PassActivationErrorActivity extends BoostBaseActivity {

    public static void start(Context context, String passName) {
        Intent intent = new Intent(context, PassActivationErrorActivity.class);
        intent.putExtra("pass_name", passName);
        // Contexts that are not activities, such as the application context used after an
        // activation, need FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_pass_activation_error);
        // A missing name is formatted as an empty string rather than as null.
        String name = getIntent().getStringExtra("pass_name");
        ((TextView) findViewById(R.id.v2_pass_activation_error_message)).setText(
                getString(R.string.v2_app_pass_activation_failed, name == null ? "" : name));
        findViewById(R.id.v2_pass_activation_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
