package com.opera.max.ui.v2.pass;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.max.OperatorInfo;
import com.opera.max.R;
import com.opera.max.pass.ChannelPass;
import com.opera.max.pass.CoBrandingManager;
import com.opera.max.pass.LogoCache;
import com.opera.max.pass.Pass;
import com.opera.max.pass.PassConstants;
import com.opera.max.pass.PassMapUtils;
import com.opera.max.pass.PassManager;
import com.opera.max.ui.v2.BoostBaseActivity;
import com.opera.max.ui.v2.LegacyHooks;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.util.Callback;
import com.opera.max.util.StringUtils;
import com.opera.max.web.LocaleUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class TicketPopupActivityBase extends BoostBaseActivity {
    protected PassManager passManager;
    protected boolean debugMode;
    protected ImageView logoView;
    protected String logoKey;
    protected Pass pass;
    protected AppPassTicketWidget passWidget;
    private boolean listening;

    private final ChannelPass.PassDataListener refreshListener = new ChannelPass.PassDataListener() {
        @Override
        public void onDataChanged() {
            onPassesChanged();
        }
    };

    private final PassManager.PassStateListener passStateListener = new PassManager.PassStateListener() {
        @Override
        public void onPassStateChanged(Pass pass, Pass.PassState state) {
            onPassesChanged();
        }
    };

    private final List<Callback> subscriptions = new ArrayList<>();

    private final PassManager.PassChangeListener passIdListener = new PassManager.PassChangeListener() {
        @Override
        public void onPassChanged(String passId) {
            if (pass.matchesIcon(passId)) {
                passWidget.bind(pass, false);
                setListening(false);
            }
        }
    };

    private final LogoListener logoListener = new LogoListener();
    private class LogoListener implements LogoCache.LogoLoadCallback {
        private boolean registered;

        @Override
        public void onLogoLoaded(String key, BitmapDrawable logo) {
            if (logoKey != null && logo != null && StringUtils.areEqual(logoKey, key)) {
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageDrawable(logo);
                setListening(false);
            }
        }

        public void setListening(boolean listening) {
            if (listening && !registered) {
                LogoCache.getInstance(TicketPopupActivityBase.this).addListener(this);
                registered = true;
            } else if (!listening && registered) {
                LogoCache.getInstance(TicketPopupActivityBase.this).removeListener(this);
                registered = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        passManager = PassManager.getInstance(this);

        debugMode = LegacyHooks.hasIntent(getIntent());
        if (!debugMode) {
            setFinishOnTouchOutside(false);
            subscribeToChanges();
        }

        pass = resolvePass();
        if (pass == null) {
            finish();
        } else {
            setContentView(R.layout.v2_activity_ticket_popup);

            logoView = (ImageView) findViewById(R.id.v2_ticket_popup_logo);

            OperatorInfo operatorInfo = CoBrandingManager.getOperatorInfo(this);
            Drawable operatorLogo = (operatorInfo == null ? null : operatorInfo.getLogo(null));
            if (operatorLogo != null) {
                logoView.setVisibility(View.VISIBLE);
                logoView.setImageDrawable(operatorLogo);
            } else {
                logoKey = passManager.getPassStore().getLogoKey();
                if (logoKey != null) {
                    LogoCache logoCache = LogoCache.getInstance(this);
                    BitmapDrawable logo = logoCache.getDrawable(logoKey);
                    logoView.setVisibility(logo != null ? View.VISIBLE : View.GONE);
                    if (logo != null) {
                        logoView.setImageDrawable(logo);
                    } else {
                        logoListener.setListening(true);
                        logoCache.requestLogo(logoKey);
                    }
                } else {
                    logoView.setVisibility(View.GONE);
                }
            }

            TextView messageView = (TextView) findViewById(R.id.v2_ticket_popup_message);
            messageView.setText(getMessageText());

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPopupClick(v);
                }
            };

            passWidget = (AppPassTicketWidget) findViewById(R.id.v2_ticket_popup_pass);
            ensurePassLoaded();
            passWidget.setPriceVisible(shouldShowPrice());
            passWidget.bind(pass, false);
            passWidget.setOnClickListener(clickListener);

            findViewById(R.id.v2_ticket_popup_button).setOnClickListener(clickListener);

            findViewById(R.id.v2_ticket_popup_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            setupButtons();
        }
    }

    protected abstract void setupButtons();

    protected abstract void onPopupClick(View v);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setListening(false);
        logoListener.setListening(false);
        if (!debugMode) {
            unsubscribe();
        }
    }

    @Override
    public void finish() {
        super.finish();
        UiUtils.noTransition(this);
    }

    private void ensurePassLoaded() {
        if (pass.getDrawableOrDefault(this, PassConstants.PassSize.LARGE,
                PassConstants.PassValidity.VALID, false) != null) {
            return;
        }

        setListening(true);
        pass.cacheIcon(this);
    }

    private void setListening(boolean enable) {
        if (enable && !listening) {
            passManager.addListener(passIdListener);
            listening = true;
        } else if (!enable && listening) {
            passManager.removeListener(passIdListener);
            listening = false;
        }
    }

    private String getMessageText() {
        String message = "";
        if (debugMode) {
            message = getString(R.string.v2_app_pass_ticket_popup_intro_debug);
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                message = intent.getStringExtra("message");
                if (message == null) {
                    message = "";
                }
            }
        }
        return message;
    }

    @Override
    protected Map buildStartParams() {
        Map params = super.buildStartParams();
        PassMapUtils.putPassFields(params, pass);
        return params;
    }

    private Pass resolvePass() {
        Pass pass = null;
        if (debugMode) {
            pass = Pass.create(this, LocaleUtils.getLocale());
        } else {
            String id = null;
            Intent intent = getIntent();
            if (intent != null) {
                id = intent.getStringExtra("pass_id");
            }

            if (id != null) {
                pass = findPass(id);
            }
        }
        return pass;
    }

    protected abstract Pass findPass(String id);

    protected boolean shouldShowPrice() {
        return false;
    }

    // Closes the popup once the shown pass no longer qualifies for it
    private void onPassesChanged() {
        runSubscriptionCallbacks();
        if (pass != null && findPass(pass.id) == null) {
            finish();
        }
    }

    private void subscribeToChanges() {
        subscriptions.add(passManager.getPassStore().subscribe(refreshListener));
        subscriptions.add(passManager.getPassStore().subscribe(refreshListener));
        subscriptions.add(passManager.addListener(passStateListener));
    }

    private void unsubscribe() {
        subscriptions.clear();
        passManager.getPassStore().unsubscribe(refreshListener);
        passManager.getPassStore().unsubscribe(refreshListener);
        passManager.removeListener(passStateListener);
    }

    private void runSubscriptionCallbacks() {
        for (Callback callback : subscriptions) {
            callback.onComplete();
        }
    }
}
