/*
 * Shows a frameless modal dialog warning that a pass will not work while roaming. The cancel
 * button only dismisses it. The get-anyway button dismisses it and then notifies the hosting
 * activity, if it implements RoamingDialogListener, that the user accepted.
 */
package com.opera.max.ui.v2.pass;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.dialogs.BaseDialog;

public class RoamingPassDialog extends BaseDialog {
    public interface RoamingDialogListener {
        public void onRoamingAccepted();
    }

    /**
     * The fixed tag lets show skip creating a second dialog while one is already in the activity's
     * fragment manager.
     */
    public static void show(FragmentActivity activity) {
        if (activity.getSupportFragmentManager().findFragmentByTag("DialogRoamingGetPass") == null) {
            RoamingPassDialog dialog = new RoamingPassDialog();
            dialog.setStyle(STYLE_NO_FRAME, R.style.v2_theme_modal_dialog_passes);
            dialog.showFragment(activity.getSupportFragmentManager(), "DialogRoamingGetPass",
                    true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.v2_dialog_roaming, container, false);

        TextView text = (TextView) view.findViewById(R.id.v2_dialog_roaming_title);
        text.setText(R.string.v2_roaming);

        text = (TextView) view.findViewById(R.id.v2_dialog_roaming_message);
        text.setText(R.string.v2_pass_wont_work_while_roaming);

        // The start-side button cancels, and the end-side button accepts.
        Button button = (Button) view.findViewById(R.id.v2_dialog_roaming_button_start);
        button.setText(R.string.v2_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        button = (Button) view.findViewById(R.id.v2_dialog_roaming_button_end);
        button.setText(R.string.v2_get_anyway);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // An activity that does not implement the listener gets no callback, so accepting
                // then only closes the dialog.
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof RoamingDialogListener) {
                    ((RoamingDialogListener) fragmentActivity).onRoamingAccepted();
                }
            }
        });

        return view;
    }
}
