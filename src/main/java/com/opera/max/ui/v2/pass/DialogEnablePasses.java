/*
 * Dialog-styled activity asking the user to enable passes, either in general or for one pass given
 * by id. onCreate wires the connect and later buttons, resolves the optional pass, and fills in
 * the title and icon. It then picks a single-pass or multi-pass background. When the pass icon is
 * not ready yet, the inner listener registers with LogoCache and swaps in the logo once it
 * arrives. It unregisters on that event or in onDestroy.
 */
package com.opera.max.ui.v2.pass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.LogoCache;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LaunchIntents;

public class DialogEnablePasses extends BoostBaseActivity {
    private class PassIconListener implements LogoCache.LogoLoadCallback {
        /**
         * Tracks membership in LogoCache so that repeated register or unregister calls are no-ops.
         */
        private boolean registered;

        @Override
        public void onLogoLoaded(String packageName, BitmapDrawable drawable) {
            // Only logos matching this pass are applied. The first match also unregisters the
            // listener, so later logos are ignored.
            if (pass.matchesIcon(packageName)) {
                passIcon.setImageDrawable(drawable);
                setRegistered(false);
            }
        }

        public void setRegistered(boolean register) {
            if (register && !registered) {
                LogoCache.getInstance(DialogEnablePasses.this).addListener(this);
                registered = true;
            } else if (!register && registered) {
                LogoCache.getInstance(DialogEnablePasses.this).removeListener(this);
                registered = false;
            }
        }
    }

    private Pass pass;
    private final PassIconListener passIconListener = new PassIconListener();
    private ImageView passIcon;

    /**
     * Prefixed with the class name to keep the extra key distinct from other intents' extras.
     */
    private static final String EXTRA_PASS_ID = DialogEnablePasses.class.getName() + ".EXTRA_PASS_ID";

    public static void start(Context context) {
        // A null id yields the generic dialog, with no title change, no icon and the multi-pass
        // background.
        startWithPass(context, null);
    }

    public static void startWithPass(Context context, String passId) {
        Intent intent = new Intent(context, DialogEnablePasses.class);
        if (!StringUtils.isEmpty(passId)) {
            intent.putExtra(EXTRA_PASS_ID, passId);
        }
        // A non-activity context needs NEW_TASK to start an activity. The dialog is also kept out
        // of history and out of recents.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        try {
            context.startActivity(intent);
        } catch (Throwable ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.v2_dialog_enable_passes);

        Button button;

        button = (Button) findViewById(R.id.v2_dialog_enable_passes_button_connect);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(LaunchIntents.createMadIntent7(DialogEnablePasses.this));
                finish();
            }
        });

        button = (Button) findViewById(R.id.v2_dialog_enable_passes_button_later);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        String passId = intent != null ? intent.getStringExtra(EXTRA_PASS_ID) : null;
        // An empty or missing id leaves pass null. The repeated lookup returns the same map entry.
        if (!StringUtils.isEmpty(passId)) {
            pass = PassManager.getInstance(this).getPassStore().getPassMap().get(passId);
            if (pass == null) {
                pass = PassManager.getInstance(this).getPassStore().getPassMap().get(passId);
                if (pass == null) {
                    // Only the id "1" gets a pass built on the spot from the default locale's
                    // country when the store has none.
                    if (passId.equals("1")) {
                        pass = Pass.create(this, java.util.Locale.getDefault().getCountry());
                    }
                }
            }
        }
        if (pass != null) {
            String title = getString(R.string.v2_enable_pass, pass.name);
            TextView titleView;

            titleView = (TextView) findViewById(R.id.v2_dialog_enable_passes_title);
            titleView.setText(title);

            passIcon = (ImageView) findViewById(R.id.v2_dialog_enable_passes_pass_icon);
            passIcon.setVisibility(View.VISIBLE);
            Drawable drawable = pass.getDrawableOrDefault(this, PassConstants.PassSize.SMALL, PassConstants.PassValidity.VALID, false);
            // A null drawable means the icon is not cached yet. In that case the listener is
            // registered before cacheIcon, so a logo delivered during that call is still caught.
            if (drawable == null) {
                passIconListener.setRegistered(true);
                pass.cacheIcon(this);
                // Asking again with the last argument true supplies the drawable shown until the
                // logo arrives.
                drawable = pass.getDrawableOrDefault(this, PassConstants.PassSize.SMALL, PassConstants.PassValidity.VALID, true);
            }
            passIcon.setImageDrawable(drawable);
        }

        Resources res = getResources();
        // The single-pass or multi-pass background is chosen by whether a pass was resolved, and
        // centered horizontally.
        Drawable backgroundDrawable = UiUtils.withGravity(res.getDrawable(pass != null
                ? R.drawable.v2_dlg_pass
                : R.drawable.v2_dlg_passes), Gravity.CENTER_HORIZONTAL, res);
        ImageView background = (ImageView) findViewById(R.id.v2_dialog_enable_passes_background);
        background.setBackgroundDrawable(backgroundDrawable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregisters the listener if the logo never arrived, so the cache does not keep calling
        // this destroyed activity.
        passIconListener.setRegistered(false);
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.noTransition(this);
    }
}
