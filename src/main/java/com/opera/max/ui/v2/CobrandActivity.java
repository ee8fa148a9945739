package com.opera.max.ui.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.util.StringUtils;

/**
 * Shows the operator co-branding page (FirstRunCobrandFragment) on its own, outside the first-run
 * pager. Its button finishes the screen.
 */
public class CobrandActivity extends BoostBaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, CobrandActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the page once per operator: only when the device is co-branded and the page was not
     * yet shown for the current operator. Returns whether it was opened.
     */
    public static boolean startIfNeeded(Activity activity) {
        OperatorInfo operator = CoBrandingManager.getOperatorInfo(activity);
        if (!operator.isCoBranded()) {
            return false;
        }

        String name = operator.getOperatorName(null);
        if (StringUtils.isEmpty(name)) {
            return false;
        }

        BoostSettings.StringPref shownOperator = VpnSettings.getSettingsStore().cobrandShownOperator;
        if (StringUtils.equals(shownOperator.get(), name)) {
            return false;
        }

        shownOperator.set(name);
        start(activity);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_cobrand);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.v2_activity_cobrand_content, FirstRunCobrandFragment.create())
                    .commit();
        }
    }
}
