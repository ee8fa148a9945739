/*
 * Shows a warning dialog about screen overlays, with a help button that opens an online FAQ page
 * and an OK button. Its dismissal is reported to an optional listener. showIfNeeded skips older
 * platform versions and refuses to show the dialog twice, using the same fragment tag as show.
 */
package com.opera.max.ui.v2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.BaseDialog;
import com.opera.max.util.ShareHelper;

public class OverlayWarningDialog extends BaseDialog {

    public interface DismissListener {
        void onDismissed();
    }

    private DismissListener listener;

    public static boolean showIfNeeded(FragmentActivity activity, DismissListener listener) {
        // Skipped below API 17 or when a fragment with this tag is already attached. The false
        // return tells the caller that no dialog, and so no dismiss callback, will come.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                || activity.getSupportFragmentManager().findFragmentByTag("OverlayWarningDialog") != null) {
            return false;
        }

        show(activity, listener);
        return true;
    }

    public static void show(FragmentActivity activity, DismissListener listener) {
        OverlayWarningDialog dialog = new OverlayWarningDialog();
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), "OverlayWarningDialog");
    }

    /**
     * The listener lives only in this field, not in the fragment arguments.
     */
    public void setListener(DismissListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Fires after either button and after any other way the dialog is closed.
        if (listener != null) listener.onDismissed();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
        builder.setTitle(R.string.v2_dialog_overlay_warning_title);
        builder.setMessage(R.string.v2_dialog_overlay_warning_message);
        builder.setNegativeButton(R.string.v2_pref_help_header,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the help page, then closes the dialog, which also notifies the
                        // listener through onDismiss.
                        ShareHelper.openUrl(getActivity(),
                                "http://www.vendor.example/help/faq#OVERLAY", 0);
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
