/*
 * Hosts the Wi-Fi protection page: a boost button area and one action button whose label and
 * behaviour follow the Wi-Fi protect meter state. If the activity implements ProtectWifiHost, it
 * is told when the fragment starts and stops. Between onResume and onPause the fragment listens to
 * the meter to relabel the button, and to the button area's colors to repaint the background and
 * system bars. SHOW, HIDE and REMOVE visibility events go to the button area in onResume, onPause
 * and onDestroyView. View fields are nulled in onDestroyView, so the public methods check them
 * before use.
 */
package com.opera.max.ui.v2;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.boost.Meters;
import com.opera.max.boost.ProtectMeter;
import com.opera.max.ui.v2.boost.ColorListener;
import com.opera.max.ui.v2.boost.ProtectWifiBoostButtonArea;
import com.opera.max.ui.v2.boost.WhyEncryptDialog;
import com.opera.max.util.AnalyticsTracker;

public class ProtectWifiFragment extends Fragment {
    public interface ProtectWifiHost {
        void onFragmentStarted(ProtectWifiFragment fragment);
        void onFragmentStopped(ProtectWifiFragment fragment);
    }

    /**
     * Null when the activity does not implement ProtectWifiHost, and after onDetach.
     */
    private ProtectWifiHost host;

    private View rootView;
    private ProtectWifiBoostButtonArea boostButtonArea;
    private TextView protectButton;

    public static ProtectWifiFragment newInstance() { return new ProtectWifiFragment(); }

    /**
     * The two color arguments are ignored; updateColors reads the current colors back from the
     * button area.
     */
    private final ColorListener colorListener = new ColorListener() {
        @Override
        public void onColorsChanged(int i, int i2) {
            updateColors();
        }
    };

    private final ProtectMeter.StateListener protectMeterListener = new ProtectMeter.StateListener() {
        @Override
        public void onStateChanged(ProtectMeter protectMeter) {
            updateButtonText();
        }
    };

    /**
     * Needs boostButtonArea, so it is only called while the view exists.
     */
    private void dispatchVisibility(VisibilityAware.VisibilityState visibilityState) {
        boostButtonArea.onVisibilityEvent(visibilityState);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The action depends on the state at click time. Offline starts a boost. The two
            // unprotected states open the encryption explanation, with a flag telling whether the
            // network is secure. Protected stops protection.
            ProtectMeter.ProtectState state = Meters.getInstance().getWifiProtectMeter().getState();
            switch (state) {
                case OFFLINE:
                    boostButtonArea.boost();
                    break;
                case PUBLIC_UNPROTECTED: {
                    WhyEncryptDialog.show(getActivity(), false);
                    break;
                }
                case SECURE_UNPROTECTED: {
                    WhyEncryptDialog.show(getActivity(), true);
                    break;
                }
                case PROTECTED: {
                    // Stopping is ignored while a boost is still running, so a tap in the middle
                    // of a boost does nothing.
                    if (!boostButtonArea.isBoosting()) {
                        Meters.getInstance().getWifiProtectMeter().unprotect();
                        AnalyticsTracker.trackUiEvent(getContext(), AnalyticsTracker.AnalyticsEvent.BOOST_UNPROTECT_WIFI);
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A failed cast is only logged; host stays null and the start and stop callbacks are
        // skipped.
        try {
            this.host = (ProtectWifiHost)activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.v2_fragment_protect_wifi, container, false);
        boostButtonArea = (ProtectWifiBoostButtonArea)rootView.findViewById(R.id.v2_boost_button_area_protect_wifi);
        protectButton = (TextView)rootView.findViewById(R.id.v2_protect_page_button);
        protectButton.setOnClickListener(clickListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (host != null) {
            host.onFragmentStarted(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dispatchVisibility(VisibilityAware.VisibilityState.SHOW);

        // The listener is set before updateColors, so both the current colors and later changes
        // are applied.
        boostButtonArea.setColorListener(colorListener);

        updateColors();
        // Registering and then updating picks up any state change made while paused.
        Meters.getInstance().getWifiProtectMeter().addStateListener(protectMeterListener);
        updateButtonText();
    }

    @Override
    public void onPause() {
        super.onPause();

        Meters.getInstance().getWifiProtectMeter().removeStateListener(protectMeterListener);
        // Listeners are detached before HIDE, so no callback repaints or relabels the page while
        // it is hidden.
        boostButtonArea.setColorListener(null);

        dispatchVisibility(VisibilityAware.VisibilityState.HIDE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (host != null) {
            host.onFragmentStopped(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        dispatchVisibility(VisibilityAware.VisibilityState.REMOVE);

        boostButtonArea = null;
        protectButton = null;
        rootView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        this.host = null;
    }

    /**
     * Does nothing when the view is gone or the area is already protected. For a notification
     * launch, the launch-context tag is set before boost() runs.
     */
    public void boostIfUnprotected(boolean fromNotification) {
        if (boostButtonArea != null && !boostButtonArea.isProtected()) {
            if (fromNotification) {
                boostButtonArea.setTag(R.id.launch_context, AnalyticsTracker.EventValues.NotificationType.NOTIFICATION);
            }
            boostButtonArea.boost();
        }
    }

    public int getDarkColor() {
        // Falls back to fixed default colors when no view exists.
        return boostButtonArea != null ? boostButtonArea.getDarkColor() : 0xFF6FA13B;
    }

    public int getColor() {
        return boostButtonArea != null ? boostButtonArea.getColor() : 0xFF7CB342;
    }

    private void updateColors() {
        int color = getColor();
        int darkColor = getDarkColor();

        // Paints the page background with the main color and passes both colors to MainActivity
        // for its system bars.
        rootView.setBackgroundColor(color);
        ((MainActivity)getActivity()).setSystemBarColors(darkColor, color);
    }

    private void updateButtonText() {
        // Guards against calls made after onDestroyView has cleared the button.
        if (protectButton != null) {
            ProtectMeter.ProtectState state = Meters.getInstance().getWifiProtectMeter().getState();
            switch (state) {
                case OFFLINE:
                    protectButton.setText(R.string.v2_connect_to_wifi);
                    break;
                case PUBLIC_UNPROTECTED:
                case SECURE_UNPROTECTED:
                    protectButton.setText(R.string.v2_why_encrypt_title);
                    break;
                case PROTECTED:
                    protectButton.setText(R.string.v2_stop_protection);
                    break;
            }
        }
    }
}
