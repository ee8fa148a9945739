/*
 * Lists nearby Wi-Fi networks and lets the user pick one. A WifiScanController reports scan
 * states, and updateView switches between waiting, progress and error texts and the network list.
 * The controller is created in onCreate, started in onCreateView and stopped in onDestroyView.
 * Tapping a network stores it in selectedNetwork and opens WifiConnectDialog, and onActivityResult
 * routes each dialog outcome by request code. It either forgets the network, asks for a password
 * through WifiPasswordDialog, or hands the network and password to the host activity through
 * OnConnectListener. The WifiHelper listener is attached only while resumed, and a connection
 * found at resume or reported later closes the activity and opens the screen from
 * createMadIntent20.
 */
package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.R;
import com.opera.max.ui.v2.boost.components.WifiListView;
import com.opera.max.ui.v2.boost.components.WifiScanController;
import com.opera.max.web.WifiHelper;
import com.opera.max.web.LaunchIntents;

public class WifiSelectFragment extends android.support.v4.app.Fragment {
    // Request codes for the connect and password dialogs
    static final int WIFI_DATA_OPEN_SELECTED = 1;
    /**
     * Both this and WIFI_FORGET_SSID are 2, yet they never clash, because onActivityResult
     * compares this one with requestCode and the other with resultCode.
     */
    static final int WIFI_ENTER_PASSWORD = 2;
    // Result code of the connect dialog when the user chose to forget the network
    static final int WIFI_FORGET_SSID = 2;

    private WifiScanController networkController;
    private WifiHelper wifiHelper;
    private OnConnectListener connectListener;
    /**
     * Set on tap and kept across the connect and password dialogs so later results know which
     * network they refer to; cleared on cancel or forget.
     */
    private WifiHelper.Network selectedNetwork;

    private View connectLayout;
    private WifiListView networkList;
    private TextView titleView;
    private TextView messageView;

    private final WifiHelper.Listener wifiStateListener = new WifiHelper.Listener() {
        @Override
        public void onWifiStateChanging() {
        }

        @Override
        public void onWifiStateChanged(boolean userRequested) {
        }

        @Override
        public void onScanStarted() {
        }

        @Override
        public void onScanFinished() {
            // A finished scan, a changed network set, a changed connection state and changed saved
            // networks all redraw through updateView.
            updateView();
        }

        @Override
        public void onNetworksChanged() {
            updateView();
        }

        @Override
        public void onConnectionStateChanged() {
            updateView();
        }

        @Override
        public void onConnectResult(WifiHelper.ConnectResult status) {
        }

        @Override
        public void onConnected() {
            // A connection made while this screen is up ends the selection and moves on to the
            // next screen.
            finishAndOpenMain();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onSavedNetworksChanged() {
            updateView();
        }

        @Override
        public void onPermissionsResult(boolean userRequestedLocal) {
            if (!userRequestedLocal) {
                getActivity().finish();
            }
        }
    };

    private final WifiScanController.StateListener networkSelectListener = new WifiScanController.StateListener() {

        @Override
        public void onStateChanged(WifiScanController.ScanState state) {
            // Every scan state change redraws, which is how the Initial, Scanning and Error texts
            // appear.
            updateView();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wifiHelper = WifiHelper.getInstance(getContext());

        networkController = new WifiScanController(getActivity(), wifiHelper, networkSelectListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_wifi_select_network, container, false);

        connectLayout = root.findViewById(R.id.v2_wifi_connect_layout);
        titleView = (TextView) root.findViewById(R.id.v2_wifi_connect_fragment_title);
        messageView = (TextView) root.findViewById(R.id.v2_wifi_connect_fragment_text);

        networkList = (WifiListView) root.findViewById(R.id.v2_wifi_connect_networks_list);
        networkList.setOnItemClickListener(new WifiListView.OnItemClickListener() {

            @Override
            public void onItemClick(WifiHelper.Network network) {
                selectedNetwork = network;
                WifiConnectDialog.showWifiConnectDialog(getActivity(), WifiSelectFragment.this,
                        WIFI_DATA_OPEN_SELECTED, network.ssid, network.getType(), network.getSignalLevel(),
                        getFrequencyText(network));
            }
        });
        // Paired with stop in onDestroyView, so scanning follows the lifetime of the view.
        networkController.start();
        return root;
    }

    @Override
    public void onDestroyView() {
        networkController.stop();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so helper callbacks reach this fragment only between
        // those two calls.
        wifiHelper.addListener(wifiStateListener);
        // If a network is already connected there is nothing to pick, so the screen is left at
        // once.
        if (wifiHelper.isConnected()) {
            finishAndOpenMain();
        } else {
            updateView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wifiHelper.removeListener(wifiStateListener);
    }

    private String getFrequencyText(WifiHelper.Network network) {
        String frequencyText;
        // The 2.4 and 5 GHz bands are labelled in GHz; any other band shows the first scan
        // result's whole frequency with the MHz unit, which needs at least one scan result.
        if (network.is24GHz()) {
            String frequencyUnitText = getResources().getString(R.string.v2_frequency_unit_ghz);
            frequencyText = getResources().getString(R.string.v2_wifi_connect_dialog_frequency, "2.4", frequencyUnitText);
        } else if (network.is5GHz()) {
            String frequencyUnitText = getResources().getString(R.string.v2_frequency_unit_ghz);
            frequencyText = getResources().getString(R.string.v2_wifi_connect_dialog_frequency, "5", frequencyUnitText);
        } else {
            String frequencyUnitText = getResources().getString(R.string.v2_frequency_unit_mhz);
            frequencyText = getResources().getString(R.string.v2_wifi_connect_dialog_frequency, Integer.toString(network.scanResults.get(0).frequency), frequencyUnitText);
        }
        return frequencyText;
    }

    private void updateView() {
        // The list is refreshed before the switch, and the refresh has effect only in the Done
        // state.
        refreshNetworkList();

        switch (networkController.getState()) {
            // Initial shows the waiting layout and hides the list until the first scan completes.
            case Initial:
                connectLayout.setVisibility(View.VISIBLE);
                networkList.setVisibility(View.GONE);
                titleView.setText(R.string.v2_wifi_connect_wait);
                break;
            case Done:
                // While a connection is in progress, both the layout and the list are hidden.
                if (wifiHelper.isConnecting()) {
                    connectLayout.setVisibility(View.GONE);
                    networkList.setVisibility(View.GONE);
                } else {
                    connectLayout.setVisibility(View.GONE);
                    networkList.setVisibility(View.VISIBLE);
                    refreshNetworkList();
                }
                break;
            // Scanning, EnablingWifi and RequestingPermissions change only the message text and
            // leave visibility as an earlier state set it.
            case Scanning:
                messageView.setText(R.string.v2_wifi_connect_scanning_wifi);
                break;
            case EnablingWifi:
                messageView.setText(R.string.v2_wifi_connect_enabling_wifi);
                break;
            case RequestingPermissions:
                messageView.setText(R.string.v2_wifi_connect_requesting_permissions);
                break;
            case Error:
                titleView.setText(R.string.v2_action_error);
                // The error text depends on which step failed; any step other than enabling Wi-Fi
                // or requesting permission shows the empty string resource.
                switch (networkController.getPreviousErrorState()) {
                    case EnablingWifi:
                        messageView.setText(R.string.v2_wifi_connect_error_could_not_enable);
                        break;
                    case RequestingPermissions:
                        messageView.setText(R.string.v2_wifi_connect_error_could_not_get_permission);
                        break;
                    default:
                        messageView.setText(R.string.empty);
                        break;

                }
                break;

            default:
        }
    }

    private void refreshNetworkList() {
        // Networks are pulled from the helper only once the scan is Done, so the list never shows
        // partial results.
        if (networkController.getState() == WifiScanController.ScanState.Done) {
            networkList.setNetworks(wifiHelper.getNetworks());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        wifiHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WIFI_DATA_OPEN_SELECTED) {
            // Result 1 means Connect; connectNetwork then either reports the network or opens the
            // password dialog.
            if (resultCode == 1) {
                connectNetwork(selectedNetwork, null);
            } else if (resultCode == WIFI_FORGET_SSID) {
                // A failed forget shows a toast, and the selection is cleared either way.
                if (!wifiHelper.forgetNetwork(selectedNetwork.ssid)) {
                    Toast.makeText(getContext(),
                            getResources().getString(R.string.v2_wifi_connect_cannot_remove_wifi),
                            Toast.LENGTH_LONG).show();
                }
                selectedNetwork = null;
            } else {
                selectedNetwork = null;
            }
        } else if (requestCode == WIFI_ENTER_PASSWORD) {
            // Both the Connect code and the Intent are needed; the password read here sends
            // connectNetwork down the listener branch whenever it is not null.
            if (resultCode == 1 && data != null) {
                String password = data.getStringExtra("psw");
                connectNetwork(selectedNetwork, password);
            } else {
                selectedNetwork = null;
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnConnectListener; a failed cast is rethrown with the
        // activity named, so a wrong host fails at attach time.
        try {
            connectListener = (OnConnectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnConnectListener");
        }
    }

    private void connectNetwork(WifiHelper.Network network, String password) {
        // Open or saved networks connect with a null password, and a protected unsaved network
        // first shows the password dialog. After that dialog the password is usually non-null,
        // even when empty, so the second pass reaches the listener.
        if (network.isOpen() || network.isSaved() || password != null) {
            if (connectListener != null) {
                connectListener.onConnect(network, password);
            }
        } else {
            WifiPasswordDialog.showWifiPasswordDialog(getActivity(), this, WIFI_ENTER_PASSWORD, network.ssid);
        }
    }

    private void finishAndOpenMain() {
        // The activity is finished before the next screen is started from the same context.
        getActivity().finish();
        getContext().startActivity(LaunchIntents.createMadIntent20(getContext()));
    }

    // Container Activity must implement this interface
    public interface OnConnectListener {
        /**
         * The password is null when the network was accepted straight from the connect dialog.
         */
        void onConnect(WifiHelper.Network network, String password);
    }
}
