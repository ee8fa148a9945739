/*
 * Loads the pass named by the intent's pass_id extra from the pass store and binds it into the
 * ticket, the texts, the activate button and the suggestion list. It rebinds whenever the pass
 * manager reports a state change for the same pass id. A tap on activate goes through
 * requestActivation, an optional roaming dialog and a confirmation dialog, whose callbacks land in
 * onRoamingAccepted and onConfirmed. onConfirmed either opens the install page of an app-install
 * pass or starts activation with a progress dialog. The resumed flag kept by onResume and onPause
 * then decides whether the result shows in that dialog or in a separate activity.
 */
package com.opera.max.ui.v2.pass;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.AppInstallActivation;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassActivator;
import com.opera.max.pass.PassManager;
import com.opera.max.pass.PassQueries;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.ExpandedListView;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.AnalyticsTracker;
import com.opera.max.util.Callback;
import com.opera.max.util.ShareHelper;
import com.opera.max.util.StringUtils;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.web.RoamingMonitor;

import java.util.Collections;
import java.util.List;

/**
 * The detail screen of one pass: its ticket, description and terms, the button that activates it,
 * and a few other passes. Activation asks for confirmation (or warns first while roaming, and
 * refuses without mobile data), then shows its progress; a result that arrives after the screen
 * was left opens the success or error screen instead.
 */
public class AppPassDetailActivity extends BoostBaseActivity
        implements PassActivationConfirmDialog.ConfirmListener, RoamingPassDialog.RoamingDialogListener {

    protected PassManager passManager;
    /**
     * The pass shown; stateListener replaces it with the reported object when an update for the
     * same id arrives.
     */
    protected Pass pass;
    /**
     * Set once this screen has chosen its own closing transition.
     */
    protected boolean transitioned;
    private AppPassTicketWidget ticket;
    private Button activateButton;
    private ExpandedListView otherPasses;
    /**
     * Non-null from onConfirmed until the activation result has been handled.
     */
    private PassActivationDialog progressDialog;
    /**
     * True between onResume and onPause; decides where the activation result is shown.
     */
    private boolean resumed;
    /**
     * Non-null only once onCreate has registered stateListener, so onDestroy removes the listener
     * only in that case.
     */
    private Callback stateSubscription;

    private final PassManager.PassStateListener stateListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass changed, Pass.PassState state) {
            // Changes for other passes are ignored; a matching one swaps in the reported object
            // and rebinds every view.
            if (changed.id.equals(pass.id)) {
                pass = changed;
                bindPass();
            }
        }
    };

    public static void start(Context context, String passId, AnalyticsTracker.LaunchContext launchContext) {
        Intent intent = new Intent(context, AppPassDetailActivity.class);
        intent.putExtra("pass_id", passId);
        intent.putExtra("launch_context", launchContext.name());
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passManager = PassManager.getInstance(this);
        pass = findPass(getIntent().getStringExtra("pass_id"));
        // An unknown or missing id closes the screen before any view is set up, so bindPass never
        // sees a null pass.
        if (pass == null) {
            finish();
            return;
        }

        setContentView(R.layout.v2_activity_app_pass_detail);
        ticket = (AppPassTicketWidget) findViewById(R.id.v2_app_pass_detail_ticket);
        activateButton = (Button) findViewById(R.id.v2_app_pass_detail_activate);
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestActivation();
            }
        });
        otherPasses = (ExpandedListView) findViewById(R.id.v2_app_pass_detail_other_passes);
        bindPass();
        // Subscribes after the first bind, so any update rebinds a screen that is already
        // populated.
        stateSubscription = passManager.addListener(stateListener);
    }

    private Pass findPass(String passId) {
        // A null id returns null without touching the store.
        return passId == null ? null : passManager.getPassStore().getPassMap().get(passId);
    }

    private void bindPass() {
        ticket.setPriceVisible(true);
        ticket.bind(pass, false);
        ((TextView) findViewById(R.id.v2_app_pass_detail_description)).setText(pass.detailedDescription);
        ((TextView) findViewById(R.id.v2_app_pass_detail_terms)).setText(pass.customTnc);
        activateButton.setText(passManager.getActionLabel(pass));
        // Only a pass that is available and not already active can be activated; the label from
        // the pass manager is set either way.
        activateButton.setEnabled(pass.status.isAvailable() && !pass.getState().isActive());

        // The current pass and the number 2 go to the suggestion query; the header above the list
        // is hidden when the query returns nothing.
        List others = PassQueries.suggestPasses(passManager, Collections.singletonList(pass), 2);
        otherPasses.setAdapter(new AppPassGridAdapter(LayoutInflater.from(this), others,
                new AppPassGridAdapter.TicketClickListener() {
                    @Override
                    public void onTicketClick(AppPassTicketWidget ticket, Pass other) {
                        openPassDetail(other.id);
                    }
                }));
        findViewById(R.id.v2_app_pass_detail_other_header).setVisibility(others.isEmpty() ? View.GONE : View.VISIBLE);
    }

    protected void openPassDetail(String passId) {
        start(this, passId, AnalyticsTracker.LaunchContext.CONTEXT_FROM_DETAILS);
        // Each suggestion opens a new detail screen on top of this one, with a slide transition.
        UiUtils.slideInEndToStart(this);
    }

    protected boolean isBackAllowed() {
        // While this returns false, as here, onBackPressed plays the start-to-end slide and sets
        // transitioned.
        return false;
    }

    protected boolean isRootScreen() {
        return true;
    }

    /**
     * Passes work on mobile data only: without it activation is refused, and while roaming the
     * user is warned first.
     */
    private void requestActivation() {
        // Only TYPE_MOBILE is allowed through. Any other network type shows the mobile-required
        // dialog, and roaming is then not checked.
        int networkType = ConnectivityMonitor.getInstance(this).getNetworkType();
        if (networkType != ConnectivityManager.TYPE_MOBILE) {
            PassActivationMobileRequiredDialog.show(this);
        } else if (RoamingMonitor.getInstance(this).isRoaming()) {
            RoamingPassDialog.show(this);
        } else {
            PassActivationConfirmDialog.show(this, pass.id);
        }
    }

    @Override
    public void onRoamingAccepted() {
        // Accepting the roaming warning leads to the same confirmation dialog as the non-roaming
        // path.
        PassActivationConfirmDialog.show(this, pass.id);
    }

    @Override
    public void onConfirmed() {
        // App-install passes show no progress dialog and never reach onActivationFinished from
        // here.
        if (pass.activation.type.isAppInstall()) {
            // The pass starts once its app is installed (PassManager, on PACKAGE_ADDED): open the install.
            AppInstallActivation.AppInstallConfig config = ((AppInstallActivation) pass.activation).config;
            // Without an install URL, the app store page of the package opens instead.
            if (StringUtils.isEmpty(config.installUrl)) {
                ShareHelper.openAppStore(this, config.appPackage);
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.installUrl)));
            }
            return;
        }
        progressDialog = new PassActivationDialog(pass);
        progressDialog.show(getSupportFragmentManager(), "PassActivation");
        // The result callback may run after this activity is gone, so the separate result screens
        // are started from the application context.
        final Context appContext = getApplicationContext();
        passManager.activate(pass, new PassActivator.ActivationListener() {
            @Override
            public void onActivationResult(Pass activated, PassActivator.ActivationResult result) {
                onActivationFinished(appContext, activated, result);
            }
        });
    }

    private void onActivationFinished(Context appContext, Pass activated, PassActivator.ActivationResult result) {
        boolean success = result.getStatus().isSuccess();
        // While the screen is in front with its dialog, success updates the dialog and failure
        // replaces it with an error dialog. Once the screen has been left or recreated, a
        // full-screen success or error activity opens instead.
        if (resumed && progressDialog != null) {
            if (success) {
                progressDialog.markActivated();
            } else {
                progressDialog.dismiss();
                new PassActivationErrorDialog(result.getErrorMessage()).show(getSupportFragmentManager(), "PassActivationError");
            }
        } else if (success) {
            // Passing true adds FLAG_ACTIVITY_NEW_TASK, which a start from the application context
            // needs.
            PassActivationSuccessActivity.start(appContext, activated.id, result.getTimeDiff(), true);
        } else {
            PassActivationErrorActivity.start(appContext, activated.name);
        }
        // Cleared once the result is handled, whichever branch ran.
        progressDialog = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes only when onCreate got as far as subscribing; an early finish for an
        // unknown pass leaves this null.
        if (stateSubscription != null) {
            passManager.removeListener(stateListener);
            stateSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first; the custom slide and the transitioned flag follow it.
        super.onBackPressed();
        if (!isBackAllowed()) {
            transitioned = true;
            UiUtils.slideInStartToEnd(this);
        }
    }
}
