/*
 * Modal notice with a single button that dismisses it. The static show method adds it under a
 * fixed tag only when no fragment with that tag is already present, so repeated calls produce one
 * dialog.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;

public class PassActivationMobileRequiredDialog extends DialogFragment {
    public static void show(FragmentActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        // The tag check stops duplicate dialogs from stacking up.
        if (fragmentManager.findFragmentByTag("PassActivationMobileRequired") == null) {
            PassActivationMobileRequiredDialog dialog = new PassActivationMobileRequiredDialog();
            dialog.show(activity.getSupportFragmentManager(), "PassActivationMobileRequired");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.v2_theme_modal_dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_mobile_required, container, false);

        v.findViewById(R.id.v2_dialog_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
