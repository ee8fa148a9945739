/*
 * Warns the user about a runtime hooking framework when a known bridge class can be loaded.
 * showXposedWarningIfNeeded shows it only when the given duration is below 500, the class is
 * present, and no copy is already attached. The caller's listener is notified when the dialog is
 * dismissed. The alert offers a help button that opens an FAQ page and an OK button; both only
 * close the dialog.
 */
package com.opera.max.ui.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.opera.max.R;
import com.opera.max.util.ShareHelper;

public class XposedWarningDialog extends BaseDialog {

    public interface XposedWarningDismissListener {
        void onDismissed2();
    }

    private XposedWarningDismissListener dismissListener;

    /**
     * Returns true only when this call created and showed the dialog. It returns false if the
     * duration check fails, the class is absent, or a copy is already showing.
     */
    public static boolean showXposedWarningIfNeeded(FragmentActivity activity, long duration, XposedWarningDismissListener listener) {
        boolean alreadyShown = false;
        if (duration < 500 && isXposedInstalled()) {
            if (activity.getSupportFragmentManager().findFragmentByTag("XposedWarningDialog") == null) {
                XposedWarningDialog dialog = new XposedWarningDialog();
                dialog.setDismissListener(listener);
                dialog.show(activity.getSupportFragmentManager(), "XposedWarningDialog");
                alreadyShown = true;
            }
        }
        return alreadyShown;
    }

    /**
     * Shows the dialog with no duplicate check and no dismiss listener.
     */
    public static void showXposedWarning(FragmentActivity activity) {
        new XposedWarningDialog().show(activity.getSupportFragmentManager(), "XposedWarningDialog");
    }

    @SuppressWarnings({"EmptyCatchBlock", "UnusedDeclaration"})
    private static boolean isXposedInstalled() {
        boolean isXposed = false;
        try {
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            // Passing false for initialize means the class's static initializers do not run. If
            // the class cannot be found, or any Throwable is thrown, the result stays false.
            Class.forName("de.robv.android.xposed.XposedBridge", false, loader);
            isXposed = true;
        } catch (Throwable ignored) {
        }
        return isXposed;
    }

    /**
     * The listener is held only in this field, not in the fragment arguments. A copy that the
     * fragment manager recreates through the no-argument constructor therefore starts with no
     * listener.
     */
    public void setDismissListener(XposedWarningDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismissed2();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);

        builder.setTitle(R.string.v2_dialog_xposed_warning_title);
        builder.setMessage(R.string.v2_dialog_xposed_warning_message);

        builder.setNegativeButton(R.string.v2_pref_help_header, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
