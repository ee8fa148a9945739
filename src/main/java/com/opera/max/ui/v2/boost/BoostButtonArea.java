/*
 * A frame view holding a boost button, a dial gauge and two message lines, driving a boost
 * sequence that subclasses finish in doBoost. A click or a boost call sets the boosting flag;
 * startBoost then runs after the click animation or the given delay. If VPN preparation has to
 * start first, the boost is parked in pendingBoost and retried after the next SHOW event;
 * otherwise the dial drains to zero when allowed, fills to 100, and doBoost runs shortly after.
 * Dial progress is mapped through level colour schemes and changed colours go to the listener;
 * HIDE calls stopBoost, and every delayed step checks boosting.
 */
package com.opera.max.ui.v2.boost;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.ui.v2.UiUtils;
import com.opera.max.ui.v2.VisibilityAware;
import com.opera.max.ui.v2.VpnSettings;
import com.opera.max.ui.v2.boost.components.BoostDialView;
import com.opera.max.ui.v2.boost.components.ElasticImageButton;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.util.BitFlags;
import com.opera.max.util.ColorMapper;
import com.opera.max.util.LevelColorSchemes;
import com.opera.max.web.DataSaverState;
import com.opera.max.web.VpnStateManager;
import com.opera.max.web.VpnStateManagerUtils;

public abstract class BoostButtonArea extends FrameLayout implements VisibilityAware {

    /**
     * Views found by id in init from the inflated v2_boost_button layout; subclasses read and
     * change them directly.
     */
    protected BoostDialView dial;
    protected ElasticImageButton boostButton;
    protected TextView primaryMessage;
    protected TextView secondaryMessage;
    private boolean visible;
    /**
     * True from a click or boost call until stopBoost; it blocks a second start, and every delayed
     * step checks it, so stopping mid-sequence prevents doBoost.
     */
    private boolean boosting;
    /**
     * Set when startBoost had to begin VPN preparation; the next SHOW event consumes it and
     * retries the boost.
     */
    private boolean pendingBoost;
    /**
     * Default schemes until a boost starts, then schemes for the dial level at that moment;
     * stopBoost restores the defaults.
     */
    private ColorMapper lightColors = LevelColorSchemes.getScheme(false);
    private ColorMapper darkColors = LevelColorSchemes.getScheme(true);
    private ColorListener colorListener;
    /**
     * Last colours passed through setColors; 0 until the first change.
     */
    private int color = 0;
    private int darkColor = 0;
    /**
     * When true the boost button scales to zero as the dial starts moving; a SHOW event restores
     * its scale.
     */
    protected boolean shrinkOnBoost = true;

    public BoostButtonArea(Context context) {
        super(context);
        init();
    }

    public BoostButtonArea(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BoostButtonArea(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void boost() {
        boost(0L);
    }

    /**
     * Ignored while a boost is already running; otherwise a delay of zero or less starts the boost
     * at once.
     */
    public void boost(long delay) {
        if (!boosting) {
            boosting = true;
            boostAfterDelay(delay);
        }
    }

    /**
     * @return true if VPN preparation was started, false otherwise.
     */
    private boolean handleVpnPreparation() {
        // The disconnect flag is cleared even when no preparation starts. Preparation starts only
        // when DataSaverState has flags, BitFlags.isSet(flags, 4) is false, and the activity
        // behind this view implements VpnPreparationActivity, which is passed as both listener
        // arguments to connect with the subclass's data mode.
        Context context = getContext();

        // Reset disconnect flag:
        VpnSettings.setDisconnectedByUser(context, false);

        VpnStateManager.refresh();
        DataSaverState dataSaverState = DataSaverState.getInstance(context);
        int dataSaverFlags = dataSaverState.getFlags();

        if (dataSaverFlags != 0 && !BitFlags.isSet(dataSaverFlags, 4)) {
            Activity activity = UiUtils.getActivity(context);
            if (activity != null && activity instanceof VpnStateManagerUtils.VpnPreparationActivity) {
                VpnStateManagerUtils.VpnPreparationActivity vpnPreparationActivity = (VpnStateManagerUtils.VpnPreparationActivity) activity;
                dataSaverState.connect(vpnPreparationActivity, vpnPreparationActivity, getConnectDataMode());
                return true;
            }
        }

        return false;
    }

    private void boostAfterDelay(long delay) {
        if (delay <= 0L) {
            startBoost();
        } else {
            // A Handler made here posts to the looper of the calling thread; the runnable rechecks
            // boosting, so a stop during the wait cancels the start.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (boosting) {
                        startBoost();
                    }
                }
            }, delay);
        }
    }

    /**
     * Either defers the whole boost until VPN preparation ends and the view is shown again, or
     * runs the dial sequence now, with colour schemes fixed to the level the dial shows at this
     * moment.
     */
    protected void startBoost() {
        if (handleVpnPreparation()) {
            pendingBoost = true;
        } else {
            onStartBoost();

            int progress = dial.getProgress();
            lightColors = LevelColorSchemes.getSchemeForLevel(progress, false);
            darkColors = LevelColorSchemes.getSchemeForLevel(progress, true);

            dial.fadeInNeedleWithDuraton(200);
            if (shrinkOnBoost) {
                boostButton.animate().scaleX(0f).scaleY(0f).setDuration(200L).start();
            }

            // Subclasses can override canAnimateDown; by default a dial above zero first drains to
            // zero.
            if (canAnimateDown()) {
                animateDialToZero();
            } else {
                animateDialToFull();
            }
        }
    }

    protected boolean canAnimateDown() {
        return dial.getProgress() > 0;
    }

    private void animateDialToZero() {
        final long cycleDuration = 1000;
        // Duration scales with the current level so the drop speed stays constant: progress 50
        // gives 500 ms, progress 100 gives 1000 ms.
        long currentAnimationTime = cycleDuration * dial.getProgress() / 100;

        dial.animTo(0, 0, currentAnimationTime, new BoostDialView.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
                animateDialToFull();
            }
        });
    }

    private void animateDialToFull() {
        // Skipped if the boost was stopped while draining; otherwise the dial fills to 100 over
        // 2000 ms and doBoost runs 200 ms after the fill ends, again only if still boosting.
        if (boosting) {
            dial.animTo(100, 0, 2000, new BoostDialView.AnimationEndListener() {
                @Override
                public void onAnimationEnd() {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (boosting) {
                                doBoost();
                            }
                        }
                    }, 200);
                }
            });
        }
    }

    /**
     * Hooks for subclasses: onButtonPressed runs on the click after the press animation is
     * started, onStartBoost when no preparation is needed and the dial sequence begins.
     */
    protected void onButtonPressed() {};

    protected void onStartBoost() {};

    /**
     * Only clears state and the launch_context tag; a dial animation already running is left
     * alone, but the boosting checks keep it from reaching doBoost.
     */
    protected void stopBoost() {
        lightColors = LevelColorSchemes.getScheme(false);
        darkColors = LevelColorSchemes.getScheme(true);
        boosting = false;
        setTag(R.id.launch_context, null);
    }

    protected boolean isVisible() {
        return visible;
    }

    public boolean isBoosting() {
        return boosting;
    }

    /**
     * Called from each constructor, before any subclass constructor body runs; it inflates the
     * layout, wires progress changes to colour updates, and makes a click start the boost once the
     * click animation finishes.
     */
    protected void init() {
        View boostView = inflate(getContext(), R.layout.v2_boost_button, null);
        addView(boostView);

        boostButton = (ElasticImageButton) findViewById(R.id.v2_boost_button);
        dial = (BoostDialView) findViewById(R.id.v2_boost_gauge);
        primaryMessage = (TextView) findViewById(R.id.v2_boost_message_primary);
        secondaryMessage = (TextView) findViewById(R.id.v2_boost_message_secondary);

        dial.setProgressChangeListener(new BoostDialView.ProgressChangeListener() {
            @Override
            public void onProgressChanged(int progress) {
                // Each progress step maps through the current light and dark schemes, so the
                // colours follow whichever schemes startBoost or stopBoost last set.
                setColors(lightColors.map(progress), darkColors.map(progress));
            }
        });

        boostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!boosting) {
                    boosting = true;
                    boostButton.playClickAnimation();
                    onButtonPressed();
                }
            }
        });
        boostButton.setButtonAnimatorListener(new ElasticImageButton.ButtonAnimatorListener() {
            @Override
            public void onAnimationFinished() {
                if (boosting) {
                    startBoost();
                }
            }
        });
    }

    protected abstract void doBoost();

    protected abstract TimelineDataMode getConnectDataMode();

    protected void setPrimaryMessage(CharSequence message) {
        primaryMessage.setText(message);
    }

    protected void setSecondaryMessage(CharSequence message) {
        secondaryMessage.setText(message);
    }


    /**
     * SHOW hides the needle and undoes any shrink, then resumes a pending boost after 1000 ms
     * unless DataSaverState reports it blocked; HIDE stops the boost; REMOVE changes nothing here.
     */
    public void onVisibilityEvent(VisibilityAware.VisibilityState state) {
        switch (state) {
            case SHOW:
                visible = true;
                dial.setShowNeedle(false);
                boostButton.clearAnimation();
                boostButton.animate().cancel();
                boostButton.setScaleX(1.0f);
                boostButton.setScaleY(1.0f);
                if (pendingBoost) {
                    pendingBoost = false;
                    DataSaverState dataSaverState = DataSaverState.getInstance(getContext());
                    if (!dataSaverState.isBlocked()) {
                        boost(1000);
                    }
                }
                break;
            case HIDE:
                visible = false;
                stopBoost();
                break;
        }
    }

    public void setColorListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    public int getColor() { return color; }

    public int getDarkColor() { return darkColor; }

    /**
     * The listener gets the pair only when at least one value differs from the stored one; with no
     * listener the values are still stored.
     */
    protected void setColors(int color, int darkColor) {
        if (this.color != color || this.darkColor != darkColor) {
            this.color = color;
            this.darkColor = darkColor;
            if (colorListener != null) {
                colorListener.onColorsChanged(color, darkColor);
            }
        }
    }

    /**
     * INVISIBLE keeps the gauge's layout space, so hiding it does not shift the other views.
     */
    protected void setGaugeVisiblity(boolean visible) {
        dial.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

}
