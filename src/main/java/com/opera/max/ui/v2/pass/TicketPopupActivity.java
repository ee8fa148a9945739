package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.LogoCache;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.LegacyHooks;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.LaunchIntents;

public class TicketPopupActivity extends TicketPopupActivityBase {
    @Override
    protected Pass findPass(String passId) {
        return passManager.getPassState(passId) == Pass.PassState.PASS_INACTIVE
                ? (Pass) passManager.getPassStore().getPassMap().get(passId) : null;
    }

    @Override
    protected void onPopupClick(View v) {
        Context context = v.getContext();
        finish();
        if (DataSaverState.getInstance(context).isEnabled()) {
            context.startActivity(LaunchIntents.createPassIntent(context, pass.id,
                    AnalyticsTracker.LaunchContext.CONTEXT_FROM_OVERLAY));
        } else {
            DetachedAppPassDetailActivity.launch(context, pass.id,
                    AnalyticsTracker.LaunchContext.CONTEXT_FROM_OVERLAY);
        }
    }

    @Override
    protected void setupButtons() {
        Button button = (Button) findViewById(R.id.v2_ticket_popup_button);
        TextView closeView = (TextView) findViewById(R.id.v2_ticket_popup_close);
        button.setText(passManager.getActionLabel(pass));
        closeView.setText(R.string.v2_app_pass_popup_close_label);

        passWidget.setPriceVisible(false);
    }

    public static void start(Context context, String passId, String message) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("pass_id", passId);
        intent.putExtra("message", message);
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    public static void startDefault(Context context) {
        Intent intent = new Intent(context, TicketPopupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LegacyHooks.onIntent(intent);
        context.startActivity(intent);
    }

    public static boolean shouldShowPopup(Context context, Pass pass) {
        boolean canShow = true;
        // Make sure the operator logo and the pass icon are loaded into the cache first
        do {
            OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(context);
            if (operatorInfo != null && operatorInfo.getLogo(null) != null) break;

            PassManager passManager = PassManager.getInstance(context);
            String logoKey = passManager.getPassStore().getLogoKey();
            if (logoKey == null) break;

            LogoCache logoCache = LogoCache.getInstance(context);
            if (logoCache.getDrawable(logoKey) == null) {
                logoCache.requestLogo(logoKey);
                canShow = false;
            }
        } while (false);

        if (pass.getDrawableOrDefault(context,
                PassConstants.PassSize.LARGE, PassConstants.PassValidity.VALID, false) == null) {
            pass.cacheIcon(context);
            canShow = false;
        }

        return canShow;
    }
}
