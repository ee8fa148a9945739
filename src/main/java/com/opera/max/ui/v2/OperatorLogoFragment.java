/*
 * Shows the operator's co-branding logo in the hidden view of a pull-to-reveal layout, and plays a
 * demonstration reveal once the fragment resumes. onViewCreated finds the layout, fills it through
 * updateOperatorLogo and registers a co-branding listener that refills it on each change;
 * onDestroyView unregisters that listener. updateOperatorLogo arms revealPending whenever it turns
 * revealing on. onResume consumes that flag by scheduling the demo reveal just before the next
 * draw. setRevealEnabled and setRevealPending let callers switch the feature off or re-arm the
 * demo.
 */
package com.opera.max.ui.v2;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;

public abstract class OperatorLogoFragment extends Fragment {
    private PullToRevealLayout revealLayout;
    /**
     * Set only when revealing has just been activated, by updateOperatorLogo or setRevealPending.
     * Cleared when the demo is scheduled or the logo is rebuilt.
     */
    private boolean revealPending;
    /**
     * When false, updateOperatorLogo deactivates revealing whatever the co-branding state.
     */
    private boolean revealEnabled = true;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // updateOperatorLogo does nothing while this is null.
        revealLayout = (PullToRevealLayout)view.findViewById(R.id.pull_to_reveal_layout);
        updateOperatorLogo();
        // The listener is added after the first update, so only later changes trigger a redraw
        // through it.
        CoBrandingManager.getInstance(getActivity()).addListener(coBrandingListener);
    }

    private final CoBrandingManager.CoBrandingListener coBrandingListener = new CoBrandingManager.CoBrandingListener() {
        @Override
        public void onCoBrandingChanged(OperatorInfo operatorInfo) {
            updateOperatorLogo();
        }
    };

    private void updateOperatorLogo() {
        // Cleared first so that a reveal is pending only when this call activates revealing.
        revealPending = false;
        if (revealLayout != null) {
            OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(getActivity());
            // Revealing needs the feature enabled, co-branding active and a plain logo available;
            // otherwise the else branch turns revealing off.
            if (revealEnabled && operatorInfo.isCoBranded() && ((operatorInfo.getLogo((Drawable)null)) != null)) {
                View hiddenView = revealLayout.getHiddenView();
                ImageView logo = (ImageView)hiddenView.findViewById(R.id.operator_logo);
                TextView text = (TextView)hiddenView.findViewById(R.id.operator_name);

                // A logo that already contains the operator name replaces the text label
                Drawable operatorLogoGraphics = operatorInfo.getLogoWithName(null);
                if (operatorLogoGraphics != null) {
                    text.setText("");
                    text.setVisibility(View.GONE);
                    logo.setImageDrawable(operatorLogoGraphics);
                    logo.setVisibility(View.VISIBLE);
                } else {
                    // Falls back to the plain logo shown next to the operator name text.
                    operatorLogoGraphics = operatorInfo.getLogo(null);
                    text.setText(operatorInfo.getName(""));
                    text.setVisibility(View.VISIBLE);
                    if (operatorLogoGraphics != null) {
                        logo.setVisibility(View.VISIBLE);
                        logo.setImageDrawable(operatorLogoGraphics);
                    } else {
                        logo.setVisibility(View.GONE);
                    }
                }

                // Wide logos stack above the name. If the threshold dimension resolves to 100px, a
                // 150px-wide drawable gives VERTICAL and an 80px one gives HORIZONTAL.
                LinearLayout linearLayout = (LinearLayout)hiddenView;
                if (operatorLogoGraphics.getIntrinsicWidth() > getResources().getDimensionPixelSize(R.dimen.v2_pull_to_reveal_logo_orientation_treshold)) {
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                } else {
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                }

                revealLayout.activateRevealingHiddenView(true);
                revealPending = true;
            }
            else {
                revealLayout.activateRevealingHiddenView(false);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Plays the demo only if a logo was set up since the last demo and the layout still has
        // revealing active.
        if (revealPending && revealLayout.isRevealingHiddenViewActivated()) {
            revealPending = false;
            // Waiting for the pre-draw pass starts the demo after layout is measured; the listener
            // removes itself, so it runs once.
            revealLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    revealLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    revealLayout.demoRevealHiddenView();
                    return true;
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any reveal in progress when the fragment leaves the foreground.
        revealLayout.cancelRevealHiddenView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        CoBrandingManager.getInstance(getActivity()).removeListener(coBrandingListener);
    }

    public void setRevealPending(boolean revealPending) {
        // A request is honoured only if revealing is enabled and currently active, so no demo is
        // armed for a layout that shows no logo.
        this.revealPending = (revealEnabled && revealPending && revealLayout != null && revealLayout.isRevealingHiddenViewActivated());
    }

    public void setRevealEnabled(boolean revealEnabled) {
        // Rebuilds only on an actual change: disabling deactivates revealing, and enabling
        // re-evaluates co-branding and may arm a demo.
        if (this.revealEnabled != revealEnabled) {
            this.revealEnabled = revealEnabled;
            updateOperatorLogo();
        }
    }
}
