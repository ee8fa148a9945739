/*
 * Modal dialog asking the user to confirm a pass. It shows the pass name, a data and duration
 * summary, the ticket icon, an action button and, for co-branded operators, an operator section.
 * show passes only the pass id in the arguments, and onCreate resolves it from PassManager's pass
 * map, dismissing when it is not found. The button notifies the host activity if it implements
 * ConfirmListener, then dismisses. If the icon is not ready, an inner listener stays registered
 * with PassManager until the matching icon arrives or the view is destroyed.
 */
package com.opera.max.ui.v2.pass;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants.PassSize;
import com.opera.max.pass.PassConstants.PassValidity;
import com.opera.max.pass.PassManager;
import com.opera.max.util.DataUsageUtils;
import com.opera.max.util.DurationFormatter;
import com.opera.max.OperatorInfo;

public class PassActivationConfirmDialog extends DialogFragment {

    /**
     * Implemented by the host activity to learn that the user confirmed.
     */
    public interface ConfirmListener {
        void onConfirmed();
    }

    /**
     * One listener per dialog. Its registered flag keeps addListener and removeListener calls
     * balanced.
     */
    private final TicketStatusListener statusListener = new TicketStatusListener();
    private Pass pass;
    private ImageView ticketView;

    /**
     * The tag lookup keeps a second copy from being added while one is already attached, for
     * example after a repeated tap.
     */
    public static void show(FragmentActivity activity, String passId) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("PassActivationConfirm") == null) {
            Bundle args = new Bundle();
            args.putString("pass_id", passId);
            PassActivationConfirmDialog dialog = new PassActivationConfirmDialog();
            dialog.setArguments(args);
            dialog.show(activity.getSupportFragmentManager(), "PassActivationConfirm");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.v2_theme_modal_dialog);

        // Resolved in onCreate so that onCreateView can use it. When the id is missing from the
        // map the dialog dismisses, and onCreateView returns null.
        pass = loadPass();
        if (pass == null) {
            dismiss();
        }
    }

    private Pass loadPass() {
        Pass pass = null;
        Bundle args = getArguments();
        if (args != null && args.containsKey("pass_id")) {
            String passId = args.getString("pass_id");
            pass = (Pass) PassManager.getInstance().getPassStore().getPassMap().get(passId);
        }
        return pass;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (pass == null) {
            return null;
        }
        FragmentActivity activity = getActivity();
        View v = inflater.inflate(R.layout.v2_pass_activation_confirm, container, false);

        TextView nameView = (TextView)v.findViewById(R.id.v2_pass_name);
        nameView.setText(pass.name);

        TextView description = (TextView)v.findViewById(R.id.v2_pass_description);
        description.setText(buildDurationText());

        ticketView = (ImageView)v.findViewById(R.id.v2_pass_activation_ticket);
        // With the last argument false this call can return null, which the code treats as the
        // icon not yet being available. The second call, with true, supplies the default drawable.
        Drawable ticketIcon = pass.getDrawableOrDefault(activity, PassSize.SMALL, PassValidity.VALID, false);
        if (ticketIcon == null) {
            // Icon not available yet: listen for it and show the default meanwhile.
            statusListener.setRegistered(true);
            pass.cacheIcon(activity);
            ticketIcon = pass.getDrawableOrDefault(activity, PassSize.SMALL, PassValidity.VALID, true);
        }
        ticketView.setImageDrawable(ticketIcon);

        TextView buttonView = (TextView)v.findViewById(R.id.v2_dialog_button);
        buttonView.setText(PassManager.getInstance().getActionLabel(pass));
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host is notified before dismiss, while getActivity still returns it.
                notifyConfirmed();
                dismiss();
            }
        });

        bindCobrandSection(v);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregisters so that a late icon change cannot touch a destroyed ticketView.
        statusListener.setRegistered(false);
        super.onDestroyView();
    }

    private void bindCobrandSection(View rootView) {
        // For a non-co-branded operator the section is left as the layout defines it. With a logo,
        // only the logo is set. Without one, the name (falling back to the default operator
        // string) and the fallback logo are shown.
        OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(getActivity());
        if (operatorInfo.isCoBranded()) {
            View operatorView = rootView.findViewById(R.id.v2_cobrand_section);
            operatorView.setVisibility(View.VISIBLE);

            ImageView logoView = (ImageView)operatorView.findViewById(R.id.operator_logo);
            TextView nameView = (TextView)operatorView.findViewById(R.id.operator_name);
            Drawable logoDrawable = operatorInfo.getLogo(null);
            if (logoDrawable != null) {
                logoView.setImageDrawable(logoDrawable);
            } else {
                nameView.setText(operatorInfo.getName(getString(R.string.v2_default_operator)));
                Drawable rateIcon = operatorInfo.getFallbackLogo(null);
                logoView.setImageDrawable(rateIcon);
            }
        }
    }

    /**
     * Fills the format with the cap size or the unlimited text, then with the formatted duration
     * or the not-expirable text. For example, a capped pass with duration 0 gets the formatted cap
     * and the not-expirable text.
     */
    private String buildDurationText() {
        return getString(R.string.v2_app_pass_data_duration_format,
                pass.hasDataCap() ?
                        DataUsageUtils.formatSizeWithUnit(pass.dataCap) :
                        getString(R.string.v2_unlimited_data_lower),
                pass.duration > 0 ?
                        DurationFormatter.format(getActivity(), pass.duration, false, false) :
                        getString(R.string.v2_app_pass_not_expirable_time));
    }

    private void notifyConfirmed() {
        FragmentActivity activity = getActivity();
        // A host that does not implement ConfirmListener gets no notification, though the dialog
        // still dismisses.
        if (activity instanceof ConfirmListener) {
            ((ConfirmListener)activity).onConfirmed();
        }
    }

    /**
     * Called for any pass change, but only a matching icon id swaps in the drawable. The listener
     * then unregisters itself, so it acts at most once per registration.
     */
    private class TicketStatusListener implements PassManager.PassChangeListener {
        private boolean registered;

        @Override
        public void onPassChanged(String iconId) {
            if (pass.matchesIcon(iconId)) {
                ticketView.setImageDrawable(pass.getDrawableOrDefault(
                        getContext(), PassSize.SMALL, PassValidity.VALID, true));
                setRegistered(false);
            }
        }

        public void setRegistered(boolean registered) {
            if (registered && !this.registered) {
                PassManager.getInstance(getContext()).addListener(this);
                this.registered = true;
            } else if (!registered && this.registered) {
                PassManager.getInstance(getContext()).removeListener(this);
                this.registered = false;
            }
        }
    }

}
