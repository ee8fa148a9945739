/*
 * Shows a modal rating prompt with a "later" button and a "rate" button. Both buttons log their
 * own analytics event, call promptRateWithFallback(true) on the PromptScheduler and close the
 * dialog. The rate button also opens the app store page for the running package. Cancelling only
 * logs an event. A static helper closes a showing instance, found by its fragment tag.
 */
package com.opera.max.ui.v2.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.max.R;
import com.opera.max.ui.v2.timeline.PromptScheduler;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.ShareHelper;

public class RateInGpDialog extends BaseDialog {

    /**
     * Finds the dialog only if it was shown under exactly the tag "RateInGPDialog"; when nothing
     * is attached under that tag it does nothing.
     */
    public static void hideRateInGpDialog(FragmentActivity activity) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("RateInGPDialog");
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 2 and the animated no-min-width theme are set here in onCreate, before
        // onCreateView builds the content.
        setStyle(2, R.style.v2_theme_modal_dialog_no_min_width_animated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.v2_dialog_rate_in_gp, container, false);

        view.findViewById(R.id.v2_later_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                AnalyticsTracker.trackUiEvent(activity, AnalyticsTracker.AnalyticsEvent.RATE_IN_GP_LATER_CLICKED);
                PromptScheduler.getInstance(activity).promptRateWithFallback(true);
                dismiss();
            }
        });

        view.findViewById(R.id.v2_rate_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                AnalyticsTracker.trackUiEvent(activity, AnalyticsTracker.AnalyticsEvent.RATE_IN_GP_CLICKED);
                PromptScheduler.getInstance(activity).promptRateWithFallback(true);
                // The store page is opened for this app's own package name, read from the hosting
                // activity.
                ShareHelper.openAppStore(activity, activity.getPackageName());
                dismiss();
            }
        });

        return view;
    }

    /**
     * Reached on back press or an outside touch. Unlike the buttons, this path never calls the
     * PromptScheduler, so only the cancel event is recorded.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        AnalyticsTracker.trackUiEvent(getActivity(), AnalyticsTracker.AnalyticsEvent.RATE_IN_GP_CANCELED);
    }
}
