/*
 * Shows an activation error message inside a formatted string, with a button that dismisses the
 * dialog. The message comes only through the constructor, so a null or empty message, including
 * one lost when the dialog is rebuilt through the no-argument constructor, makes onCreate dismiss
 * immediately.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.util.StringUtils;

public class PassActivationErrorDialog extends DialogFragment {
    private String errorMessage;

    public PassActivationErrorDialog() {
    }

    /**
     * The message is held only in this field and is not stored in arguments.
     */
    public PassActivationErrorDialog(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.v2_theme_modal_dialog_no_cancel);

        if (StringUtils.isEmpty(errorMessage)) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_dialog_error, container, false);

        // Skipped for an empty message, leaving the layout's default text.
        if (!StringUtils.isEmpty(errorMessage)) {
            TextView errorDetails = (TextView)v.findViewById(R.id.v2_pass_activation_error_message);
            errorDetails.setText(getString(R.string.v2_app_pass_activation_error_message, errorMessage));
        }

        // The button is the dialog's only way to close, since the style forbids cancelling.
        v.findViewById(R.id.v2_pass_activation_error_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }
}
