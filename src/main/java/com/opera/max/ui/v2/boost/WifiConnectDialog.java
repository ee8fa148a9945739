/*
 * Shows a confirmation dialog for one scanned Wi-Fi network and reports the user's choice back to
 * a target fragment through onActivityResult. The static showWifiConnectDialog packs the network
 * name, type ordinal, raw signal value and frequency label into the arguments, and onCreateDialog
 * unpacks them, fills the inflated layout and wires three actions. Connect reports result code 1,
 * Cancel reports RESULT_CANCELED, and the forget link, which is shown only for saved networks,
 * reports WifiSelectFragment.WIFI_FORGET_SSID. Every action passes back the request code given at
 * show time, so the target can tell this dialog's results from those of other dialogs.
 */
package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.WifiHelper;

public class WifiConnectDialog extends DialogFragment {

    public static void showWifiConnectDialog(FragmentActivity activity, Fragment targetFragment, int request,  String SSID,
                                             WifiHelper.NetworkType type, int signalRSSI, String frequencyText) {
        // The tag lookup stops a second tap from stacking a duplicate dialog; while one with this
        // tag is still in the fragment manager, the call does nothing.
        if (activity.getSupportFragmentManager().findFragmentByTag("WifiConnectDialog") == null) {
            WifiConnectDialog dialog = new WifiConnectDialog();
            Bundle args = new Bundle();
            args.putString("SSID", SSID);
            // The enum travels as its ordinal and is turned back into a constant by indexing
            // values(), so both sides rely on the same constant order.
            args.putInt("type", type.ordinal());
            // The key says signalLevel, but the value stored is the raw RSSI; it is converted to a
            // level only when the dialog is built.
            args.putInt("signalLevel", signalRSSI);
            args.putString("frequency", frequencyText);

            dialog.setArguments(args);
            // The button handlers deliver results through getTargetFragment and
            // getTargetRequestCode, so the target set here must still be there when the user
            // clicks.
            dialog.setTargetFragment(targetFragment, request);
            dialog.show(activity.getSupportFragmentManager(), "WifiConnectDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // These defaults apply when no arguments are set: a protected network, an empty title,
        // zero signal and a hidden frequency row.
        WifiHelper.NetworkType type = WifiHelper.NetworkType.Protected;
        int signalLevel = 0;
        String SSID = "";
        String frequencyText = null;

        Bundle args = getArguments();
        if (args != null) {
            SSID = args.getString("SSID", "");
            // A missing type key falls back to the ordinal of Protected.
            type = WifiHelper.NetworkType.values()[args.getInt("type", WifiHelper.NetworkType.Protected.ordinal())];
            signalLevel = args.getInt("signalLevel");
            frequencyText = args.getString("frequency");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.v2_theme_alert_dialog);
        builder.setIcon(R.drawable.v2_wifi_data_small);
        builder.setTitle(SSID);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.v2_dialog_wifi_connect, null);

        TextView typeView = (TextView)view.findViewById(R.id.v2_wifi_type);
        typeView.setText(typeToStringRes(type));

        // calculateSignalLevel buckets the RSSI into levels 0 to 99 for 100 levels, so a very
        // strong signal shows as 99 and a very weak one as 0.
        int signalView = WifiManager.calculateSignalLevel(signalLevel, 100);
        TextView signalLevelView = (TextView)view.findViewById(R.id.v2_wifi_signal_level);
        signalLevelView.setText(getString(R.string.v2_wifi_connect_dialog_signal_strength, signalView));

        TextView freqView = (TextView)view.findViewById(R.id.v2_wifi_frequency);
        // A null label hides the frequency row instead of leaving a blank line.
        if (frequencyText != null) {
            freqView.setText(frequencyText);
        } else {
            freqView.setVisibility(View.GONE);
        }

        TextView forgetView = (TextView)view.findViewById(R.id.v2_wifi_forget_network);
        // Forgetting applies only to saved networks, so the link is hidden for every other type.
        if (type != WifiHelper.NetworkType.Saved) {
            forgetView.setVisibility(View.GONE);
        } else {
            forgetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The forget link is a plain view rather than a dialog button, so the dialog
                    // does not close by itself and must dismiss itself after reporting.
                    getTargetFragment().onActivityResult(getTargetRequestCode(), WifiSelectFragment.WIFI_FORGET_SSID, null);
                    WifiConnectDialog.this.dismiss();
                }
            });
        }

        builder.setView(view);
        builder.setNegativeButton(R.string.v2_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.v2_connect, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Result code 1 is the connect outcome that WifiSelectFragment.onActivityResult
                // checks for.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                dialog.dismiss();
            }
        });

        return builder.create();

    }

    /**
     * Saved and Public each get their own label, and any other type, Protected included, falls to
     * the protected label.
     */
    private int typeToStringRes(WifiHelper.NetworkType type) {
        int id;
        switch (type) {
            case Saved:
                id = R.string.v2_wifi_connect_dialog_wifi_type_saved;
                break;
            case Public:
                id = R.string.v2_wifi_connect_wifi_type_open;
                break;
            default:
                id = R.string.v2_wifi_connect_wifi_type_protected;
                break;
        }
        return id;
    }
}
