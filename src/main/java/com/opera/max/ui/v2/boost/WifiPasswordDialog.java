/*
 * Asks for the password of one Wi-Fi network and hands it back to a target fragment. The static
 * show method skips the call if a dialog with the same tag is already showing, and stores the SSID
 * that becomes the title. Connect returns result code 1 with the typed text in an Intent extra
 * named psw, and Cancel returns RESULT_CANCELED with no data. A checkbox toggles between masked
 * and plain text, and the soft keyboard is asked to appear as soon as the dialog window opens.
 */
package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.opera.max.R;

public class WifiPasswordDialog extends DialogFragment {

    /**
     * Kept as a field because the checkbox listener and the Connect handler both read it after
     * onCreateDialog has returned.
     */
    private EditText passwordEdit;

    public static void showWifiPasswordDialog(FragmentActivity activity, Fragment targetFragment,
                                              int request, String SSID) {
        if (activity.getSupportFragmentManager().findFragmentByTag("WifiPasswordDialog") == null) {
            WifiPasswordDialog dialog = new WifiPasswordDialog();
            Bundle args = new Bundle();
            args.putString("SSID", SSID);

            dialog.setArguments(args);
            dialog.setTargetFragment(targetFragment, request);
            dialog.show(activity.getSupportFragmentManager(), "WifiPasswordDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String SSID = "";

        Bundle args = getArguments();
        if (args != null) {
            SSID = args.getString("SSID", "");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
        builder.setIcon(R.drawable.v2_wifi_data_small);
        builder.setTitle(SSID);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.v2_dialog_wifi_password, null);

        passwordEdit = (EditText)view.findViewById(R.id.v2_wifi_password);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.v2_wifi_show_password);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Variations are values, not independent flags: ORing the password variation
                    // 0x80 with the visible-password variation 0x90 gives 0x90, so checking the
                    // box shows the text and unchecking it leaves the masked 0x80.
                    passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : 0));
                    // Puts the cursor after the last character so typing continues at the end
                    // after a toggle.
                    passwordEdit.setSelection(passwordEdit.getText().length());
                }
            });
        builder.setView(view);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.v2_connect, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent();
                // WifiSelectFragment reads this extra with getStringExtra under the same key, and
                // an empty field yields an empty string rather than null.
                intent.putExtra("psw", passwordEdit.getText() != null ? passwordEdit.getText().toString() : null);
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, intent);
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Set before the dialog is returned, so the keyboard opens as soon as the window takes
        // focus and the user can type at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

}
