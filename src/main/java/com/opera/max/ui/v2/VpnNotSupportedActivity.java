/*
 * Shows a dialog-styled screen whose single OK button closes it; start launches it in a new task.
 */
package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.opera.max.R;

/**
 * Tells the user that this device cannot run the savings VPN. Its only button closes it.
 */
public class VpnNotSupportedActivity extends BoostBaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, VpnNotSupportedActivity.class);
        // NEW_TASK lets callers start it from a context that is not an activity, such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_vpn_not_supported);
        findViewById(R.id.v2_vpn_not_supported_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
