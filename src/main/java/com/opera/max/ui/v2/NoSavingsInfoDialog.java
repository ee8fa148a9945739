/*
 * Alert dialog explaining why there are no savings. Its help button opens an FAQ page through
 * ShareHelper, and its OK button simply closes it. The static show and dismiss methods locate the
 * dialog by its fragment tag.
 */
package com.opera.max.ui.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.BaseDialog;
import com.opera.max.util.ShareHelper;

public class NoSavingsInfoDialog extends BaseDialog {

    public static void show(FragmentActivity activity) {
        // The tag lookup keeps repeated show calls from stacking a second copy of the dialog.
        if (activity.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog") == null) {
            new NoSavingsInfoDialog().showFragment(activity.getSupportFragmentManager(), "NoSavingsInfoDialog", true);
        }
    }

    /**
     * Does nothing if no fragment with this tag is currently attached.
     */
    public static void dismiss(FragmentActivity activity) {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoSavingsInfoDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);

        builder.setTitle(R.string.v2_dialog_no_savings_info_title);
        builder.setView(R.layout.v2_dialog_no_savings_info);
        builder.setNegativeButton(R.string.v2_pref_help_header, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the help page first, then closes the dialog.
                ShareHelper.openUrl(getActivity(), "http://www.vendor.example/help/faq", 0);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.v2_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        return builder.create();
    }

}
