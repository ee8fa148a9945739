/*
 * Runs one Wi-Fi connection attempt and shows its progress. onCreate reads the target network from
 * the arguments and starts connecting at once. A WifiHelper listener then moves the private
 * ConnectState from Connecting to Connected or ConnectionFailed as callbacks arrive. updateView
 * renders that state as a spinner with a connecting text or as an error text. Once connected, and
 * only while resumed, it closes the activity and starts the screen from
 * LaunchIntents.createMadIntent20. The listener stays registered from onCreate to onDestroy, so a
 * Connected state reached while paused is acted on by the updateView call in onResume.
 */
package com.opera.max.ui.v2.boost;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.web.WifiHelper;
import com.opera.max.web.LaunchIntents;

public class WifiConnectFragment extends android.support.v4.app.Fragment {

    private WifiHelper wifiHelper;
    private ConnectState connectState;
    /**
     * Gates finishIfResumed, so the activity is never finished or replaced while the fragment is
     * paused.
     */
    private boolean resumed;

    /**
     * A value of -1 means no existing network id, and this picks which WifiHelper.connect overload
     * startConnection uses.
     */
    private int netId;
    private String ssid;
    private String capabilities;
    private String password;

    private TextView statusText;
    private ProgressBar progressBar;

    private final WifiHelper.Listener connectionListener = new WifiHelper.Listener() {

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
        }

        @Override
        public void onNetworksChanged() {
        }

        @Override
        public void onConnectionStateChanged() {
            // A change in connection state alone leaves connectState as it is and only redraws it.
            updateView();
        }

        @Override
        public void onConnectResult(WifiHelper.ConnectResult status) {
            // Landing on an unexpected network still counts as success; any other result is a
            // failure.
            switch(status) {
                case Connected:
                case ConnectedUnexpectedNetwork:
                    connectState = ConnectState.Connected;
                    break;
                default:
                    connectState = ConnectState.ConnectionFailed;
                    break;
            }
            updateView();
        }

        @Override
        public void onConnected() {
            connectState = ConnectState.Connected;
            updateView();
        }

        @Override
        public void onDisconnected() {
        }

        @Override
        public void onSavedNetworksChanged() {
        }

        @Override
        public void onPermissionsResult(boolean userRequestedLocal) {
            // When the permission result was not requested by the user, the hosting activity is
            // closed.
            if (!userRequestedLocal) {
                getActivity().finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        wifiHelper = WifiHelper.getInstance(getContext());
        wifiHelper.addListener(connectionListener);

        Bundle args = getArguments();
        if (args != null) {
            netId = args.getInt("netId", -1);
            ssid = args.getString("SSID");
            capabilities = args.getString("capabilities");
            password = args.getString("psw");
            // The attempt starts during onCreate, before any view exists, and the updateView call
            // in onCreateView then shows whatever state it left.
            startConnection();
        } else {
            // Without arguments there is no network to join, so the screen shows the error
            // straight away.
            connectState = ConnectState.ConnectionFailed;
        }
    }

    @Override
    public void onDestroy() {
        wifiHelper.removeListener(connectionListener);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.v2_fragment_wifi_do_connect, container, false);

        statusText = (TextView)root.findViewById(R.id.v2_wifi_connecting_text);
        progressBar = (ProgressBar) root.findViewById(R.id.v2_wifi_connecting_progress_bar);

        updateView();

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateView();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    private void startConnection() {
        connectState = ConnectState.Connecting;
        boolean started = false;
        // With a known netId only the SSID is passed; otherwise the capabilities string and
        // password go along too.
        if (netId != -1) {
            started = wifiHelper.connect(ssid);
        } else {
            started = wifiHelper.connect(ssid, capabilities, password);
        }

        // If the helper refuses to start, failure is shown at once instead of waiting for a
        // callback that may never come.
        if (!started) {
            connectState = ConnectState.ConnectionFailed;
        }
    }

    private void updateView() {
        // Connected leaves the views untouched and only tries to leave the screen.
        switch (connectState) {
            case Connecting:
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText(R.string.v2_wifi_connecting);
                break;
            case ConnectionFailed:
                progressBar.setVisibility(View.GONE);
                statusText.setText(R.string.v2_wifi_connect_error);
                break;
            case Connected:
                finishIfResumed();
                break;
        }
    }

    private void finishIfResumed() {
        if (resumed) {
            // The activity is finished before the next screen is started from the same context.
            getActivity().finish();
            getContext().startActivity(LaunchIntents.createMadIntent20(getContext()));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Permission results go to the helper, which reports back through the listener's
        // onPermissionsResult.
        wifiHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private enum ConnectState {
        Connecting,
        Connected,
        ConnectionFailed
    }

}
