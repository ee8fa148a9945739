/*
 * A dialog fragment that explains encryption. Its message has a separate variant for protected
 * Wi-Fi, chosen by a flag in the fragment arguments, and its single OK button dismisses it.
 */
package com.opera.max.ui.v2.boost;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.BaseDialog;

public class WhyEncryptDialog extends BaseDialog {
    /**
     * Does nothing if a fragment with this tag is already attached, so repeated calls never stack
     * dialogs.
     */
    public static void show(FragmentActivity fragmentActivity, boolean protectedWifi) {
        final String TAG = "WhyEncryptDialog";
        if (fragmentActivity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            WhyEncryptDialog dialog = new WhyEncryptDialog();

            Bundle args = new Bundle();
            args.putBoolean("protectedWifi", protectedWifi);
            dialog.setArguments(args);

            dialog.showFragment(fragmentActivity.getSupportFragmentManager(), TAG, true);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
        builder.setTitle(R.string.v2_why_encrypt_title);
        // Missing arguments count as false and select the general message.
        boolean protectedWifi = getArguments() != null && getArguments().getBoolean("protectedWifi");
        builder.setMessage(protectedWifi ? R.string.v2_why_encrypt_message_secured_wifi : R.string.v2_why_encrypt_message);
        builder.setPositiveButton(R.string.v2_ok_got_it, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        return builder.create();
    }
}
