/*
 * Hosts a two-step Wi-Fi connection. It first shows a WifiSelectFragment; when that fragment
 * reports a chosen network through onConnect, the activity replaces it with a WifiConnectFragment
 * carrying the network id, SSID, security capabilities and password. It also colors the toolbar
 * and background, forwards permission results to every attached fragment, and plays a slide
 * transition on finish.
 */
package com.opera.max.ui.v2.boost;

import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.web.WifiHelper;

import java.util.List;

public class WifiConnectActivity extends BoostBaseActivity implements WifiSelectFragment.OnConnectListener {
    private Toolbar toolbar;
    private View contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_wifi_connect);

        contentLayout = findViewById(R.id.v2_activity_wifi_connect_layout);

        toolbar = (Toolbar) findViewById(R.id.v2_toolbar);

        // Adds the fragment only on first creation. After a restore the fragment manager brings
        // back the existing fragment, and adding another would duplicate it.
        if (savedInstanceState == null) {
            WifiSelectFragment fragment = new WifiSelectFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.v2_wifi_fragments_container, fragment).commit();
        }

        setupActionBar();
    }

    private void setupActionBar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        UiUtils.applyToolbarColors(this, getActivityName(), getStatusBarColor());
        contentLayout.setBackgroundColor(getActivityName());
        getSupportActionBar().setTitle(R.string.v2_connecting_to_wifi);
    }

    /**
     * Returns the ARGB color used for the toolbar and the content background; getStatusBarColor
     * supplies the status-bar color passed alongside it.
     */
    protected int getActivityName() {
        return 0xFFC62828;
    }

    protected int getStatusBarColor() {
        return 0xFFB22424;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
                case android.R.id.home:
                    finish();
                    return true;
                default:
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The slide transition runs on every finish, including the one triggered by the home button.
     */
    @Override
    public void finish() {
        super.finish();
        UiUtils.slideInStartToEnd(this);
    }

    /**
     * Forwards the result to every non-null attached fragment, since the activity does not track
     * which fragment made the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment != null) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    @Override
    public void onConnect(WifiHelper.Network network, String psw) {
        WifiConnectFragment fragment = new WifiConnectFragment();

        Bundle args = new Bundle();
        // -1 marks a network with no saved configuration.
        args.putInt("netId", network.isConfigured() ? network.configuration.networkId : -1);
        args.putString("SSID", network.ssid);
        // Requires at least one scan result; the capabilities come from the first one.
        args.putString("capabilities", ((ScanResult) network.scanResults.get(0)).capabilities);
        args.putString("psw", psw);

        fragment.setArguments(args);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.v2_wifi_fragments_container, fragment);
        transaction.commit();
    }
}
