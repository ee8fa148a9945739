/*
 * Lets any view open the no-savings dialog when clicked, sharing one static listener across all
 * views.
 */
package com.opera.max.ui.v2;

import android.support.v4.app.FragmentActivity;
import android.view.View;

public class NoSavingsInfoHelper {

    private static final View.OnClickListener showOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            assert v.getContext() instanceof FragmentActivity;
            // A view whose context is not a FragmentActivity does nothing when assertions are off,
            // because the dialog needs a support fragment manager.
            if (v.getContext() instanceof FragmentActivity) {
                show((FragmentActivity) v.getContext());
            }
        }
    };

    public static void attachShowOnClick(View view) {
        view.setOnClickListener(showOnClickListener);
    }

    public static void show(FragmentActivity activity) {
        NoSavingsInfoDialog.show(activity);
    }
}
