package com.opera.max.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.opera.max.R;

/**
 * Explains that an app was stopped from using data because the user blocked it, as a dialog or
 * as a short toast for mobile data or Wi-Fi. The dialog's button opens the app management tab.
 */
public class AppBlockedDialogActivity extends BoostBaseActivity {

    public static void showDialog(Context context) {
        Intent intent = new Intent(context, AppBlockedDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showToast(Context context, boolean cellular) {
        UiUtils.showToast(context, context.getString(cellular ? R.string.v2_app_blocked_cellular
                : R.string.v2_app_blocked_wifi), Toast.LENGTH_LONG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_dialog_app_blocked);
        findViewById(R.id.v2_app_blocked_manage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(com.opera.max.web.LaunchIntents.createMadIntent14(AppBlockedDialogActivity.this));
                finish();
            }
        });
        findViewById(R.id.v2_app_blocked_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
