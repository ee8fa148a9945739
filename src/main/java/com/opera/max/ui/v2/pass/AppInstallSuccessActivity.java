/*
 * Popup activity shown after an app pass is installed, built on TicketPopupActivityBase. The popup
 * button becomes "open app" and the close button "ok, got it", and the price is shown. Clicking
 * the popup builds a pricing request for the pass and collects the package names of the request's
 * apps. It then shows an app chooser for those packages.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassPricing;
import com.opera.max.ui.v2.dialogs.AppChooserDialog;
import com.opera.max.web.ApplicationManager;

import java.util.ArrayList;

public class AppInstallSuccessActivity extends TicketPopupActivityBase {

    public static void launch(Context context, String passId, String msg) {
        Intent intent = new Intent(context, AppInstallSuccessActivity.class);
        // NEW_TASK allows launching from a non-activity context. Any failure to start is
        // swallowed, so callers get no error signal.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("message", msg);
        try {
            context.startActivity(intent);
        } catch (Throwable tr) {
            // Ignore
        }
    }

    @Override
    protected Pass findPass(String passId) {
        Pass pass = passManager.getPassStore().getPassMap().get(passId);
        // Passes that are missing from the store, or stored but not in an active state, both yield
        // null.
        return pass != null && pass.getState().isActive() ? pass : null;
    }

    @Override
    protected void onPopupClick(View v) {
        Context context = v.getContext();
        final PassPricing.PassPricingRequest pricingRequest = new PassPricing.PassPricingRequest(pass);
        // The package list is read back from the request's app list, not from getApps directly.
        pricingRequest.setApps(ApplicationManager.getInstance(context).getApps(3));
        ArrayList<String> packages = new ArrayList<String>();
        for (ApplicationManager.AppInfo app : pricingRequest.getAppList()) {
            packages.add(app.getPackageName());
        }
        AppChooserDialog dialog = AppChooserDialog.showChooser(this, packages);
        // showChooser may return null, in which case the style step is skipped.
        if (dialog != null) {
            dialog.setStyle(2, R.style.v2_install_pass_success_dialog_app_launcher);
        }
    }

    @Override
    protected void setupButtons() {
        TextView popupClicker = (TextView) findViewById(R.id.v2_ticket_popup_button);
        TextView popupCloser = (TextView) findViewById(R.id.v2_ticket_popup_close);

        popupClicker.setText(R.string.v2_app_pass_open_app);
        popupCloser.setText(R.string.v2_ok_got_it);
    }

    @Override
    protected boolean shouldShowPrice() {
        return true;
    }
}
