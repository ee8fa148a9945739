/*
 * Dialog that shows a progress layout while a pass activates and switches to a success layout when
 * markActivated is called. The pass arrives only through the constructor, so an instance built
 * without it has a null pass and dismisses in onCreate. The activated flag lets success be
 * reported before the view exists. The success layout shows an open button only when the pass maps
 * to exactly one app with a launch intent. A missing ticket icon is handled like the confirm
 * dialog: a listener swaps in the icon once it is cached.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants.PassSize;
import com.opera.max.pass.PassConstants.PassValidity;
import com.opera.max.pass.PassManager;
import com.opera.max.util.ShareHelper;

public class PassActivationDialog extends DialogFragment {

    private Pass pass;
    private View progressLayout;
    private View successLayout;
    private ImageView ticketView;

    private ActivationStatusListener statusListener;
    /**
     * Set by markActivated so that onCreateView can show success when activation was reported
     * before the view existed.
     */
    private boolean activated;

    /**
     * The no-argument form leaves pass null, which makes onCreate dismiss the dialog.
     */
    public PassActivationDialog() {
    }

    public PassActivationDialog(Pass pass) {
        this.pass = pass;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.v2_theme_modal_dialog_no_min_width);

        if (pass == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.v2_pass_activation_dialog, container, false);

        // With a null pass the layout is inflated but nothing is bound.
        if (pass != null) {
            progressLayout = v.findViewById(R.id.v2_pass_activation_progress_layout);
            successLayout = v.findViewById(R.id.v2_pass_activation_success_layout);
            ticketView = (ImageView)v.findViewById(R.id.v2_pass_activation_ticket);

            bindOpenButton(successLayout, pass);

            FragmentActivity activity = getActivity();
            Drawable ticketIcon = pass.getDrawableOrDefault(activity, PassSize.SMALL, PassValidity.VALID, false);
            if (ticketIcon == null) {
                // Icon not available yet: listen for it and show the default meanwhile.
                statusListener = new ActivationStatusListener(activity);
                statusListener.setRegistered(true);
                pass.cacheIcon(activity);
                ticketIcon = pass.getDrawableOrDefault(activity, PassSize.SMALL, PassValidity.VALID, true);
            }
            ticketView.setImageDrawable(ticketIcon);

            if (activated) {
                showSuccess();
            }
        }

        return v;
    }

    /**
     * Returns null for a null pass, a null app list or any app count other than one; for example,
     * two apps give null. Otherwise it returns whatever ShareHelper.getLaunchIntent yields for
     * that single app.
     */
    public static Intent createOpenAppIntent(Context context, Pass pass) {
        Intent launchIntent = null;
        if (pass != null) {
            if (pass.apps != null && pass.apps.size() == 1) {
                String appId = (String) pass.apps.get(0);
                launchIntent = ShareHelper.getLaunchIntent(context, appId);
            }
        }
        return launchIntent;
    }

    /**
     * The open button and divider keep their layout visibility unless an intent exists. A click
     * launches the app and then dismisses the dialog.
     */
    private void bindOpenButton(View rootView, Pass pass) {
        final Intent intent = createOpenAppIntent(getActivity(), pass);
        if (intent != null) {
            TextView openButton = (TextView)rootView.findViewById(R.id.v2_open);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    context.startActivity(intent);
                    dismiss();
                }
            });
            openButton.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The views are cleared so that showSuccess and the listener can tell the view is gone.
        progressLayout = null;
        successLayout = null;
        ticketView = null;

        // A listener still waiting for the icon is unregistered and dropped here.
        if (statusListener != null) {
            statusListener.setRegistered(false);
            statusListener = null;
        }
    }

    /**
     * Repeated calls do nothing after the first one.
     */
    public void markActivated() {
        if (!activated) {
            activated = true;
            showSuccess();
        }
    }

    private void showSuccess() {
        // Only successLayout is checked because progressLayout is assigned and cleared alongside
        // it.
        if (successLayout != null) {
            progressLayout.setVisibility(View.INVISIBLE);
            successLayout.setVisibility(View.VISIBLE);
        }
    }

    private class ActivationStatusListener implements PassManager.PassChangeListener {
        /**
         * Holding the application context keeps the listener from retaining the activity after the
         * view is destroyed.
         */
        private final Context appContext;
        private boolean registered;

        public ActivationStatusListener(Context context) {
            this.appContext = context.getApplicationContext();
        }

        @Override
        public void onPassChanged(String iconId) {
            // A vanished pass or view ends the wait: the listener unregisters and clears the
            // dialog's reference to itself.
            if (pass == null || ticketView == null) {
                setRegistered(false);
                statusListener = null;
                return;
            }

            // Only the matching icon id updates the view, after which the listener removes itself.
            if (pass.matchesIcon(iconId)) {
                ticketView.setImageDrawable(pass.getDrawableOrDefault(
                        appContext, PassSize.SMALL, PassValidity.VALID, true));
                setRegistered(false);
                statusListener = null;
            }
        }

        public void setRegistered(boolean registered) {
            if (registered && !this.registered) {
                PassManager.getInstance(appContext).addListener(this);
                this.registered = true;
            } else if (!registered && this.registered) {
                PassManager.getInstance(appContext).removeListener(this);
                this.registered = false;
            }
        }
    }

}
