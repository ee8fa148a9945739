package com.opera.max.ui.v2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.opera.max.BoostApplication;
import com.opera.max.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Feature hints: a dot drawn over the control of a feature (the gift button, a blocking tab, an
 * app row...) until the user has used the feature. Some slots hint only after being activated
 * (pending until showPending). Use, activation and the last reported action persist.
 */
public final class AppBoxManager {
    public interface HintListener {
        void onHintChanged();
    }

    /**
     * A view's link to a slot. A binding of a given level keeps hinting while the highest action
     * reported for the slot is at most that level (for tabs: 1 shown in the strip, 2 entered).
     */
    public static final class AppBoxBinding {
        private final AppBoxSlot slot;
        private final int level;
        private HintListener listener;

        AppBoxBinding(AppBoxSlot slot, int level) {
            this.slot = slot;
            this.level = level;
        }

        public boolean hasHint() {
            return slot != null && slot.isHinted() && slot.getReportedAction() <= level;
        }

        public void setListener(HintListener listener) {
            this.listener = listener;
        }

        void notifyChanged() {
            if (listener != null) {
                listener.onHintChanged();
            }
        }
    }

    public static final AppBoxBinding NO_FEATURES = new AppBoxBinding(null, 0);

    public enum AppBoxSlot {
        AppBox(true),
        AppSavingsBlocking(false),
        AppMobileBlocking(false),
        AppWifiBlocking(false),
        AppBackgroundBlocking(false),
        AppDetails(false),
        LaunchApplicationButton(false),
        SummaryCardToggle(false),
        SummaryCardToggleBgFg(true);

        private final boolean needsActivation;
        private final List<WeakReference<AppBoxBinding>> bindings = new ArrayList<>();
        private AppBoxBinding sharedBinding;

        AppBoxSlot(boolean needsActivation) {
            this.needsActivation = needsActivation;
        }

        public AppBoxBinding getBinding() {
            return getBinding(0);
        }

        /**
         * The binding shared by the views of this slot at that level.
         */
        public synchronized AppBoxBinding getBinding(int level) {
            if (sharedBinding == null || sharedBinding.level != level) {
                sharedBinding = createBinding(level);
            }
            return sharedBinding;
        }

        public synchronized AppBoxBinding createBinding(int level) {
            AppBoxBinding binding = new AppBoxBinding(this, level);
            bindings.add(new WeakReference<>(binding));
            return binding;
        }

        boolean isHinted() {
            SharedPreferences prefs = prefs();
            return !prefs.getBoolean(name() + "_used", false)
                    && (!needsActivation || prefs.getBoolean(name() + "_active", false));
        }

        int getReportedAction() {
            return prefs().getInt(name() + "_action", 0);
        }

        /**
         * Records the highest action the user took on the slot's control.
         */
        public void report(Context context, int action) {
            if (action > getReportedAction()) {
                prefs().edit().putInt(name() + "_action", action).apply();
                notifyBindings();
            }
        }

        public void markUsed(Context context) {
            if (!prefs().getBoolean(name() + "_used", false)) {
                prefs().edit().putBoolean(name() + "_used", true).apply();
                notifyBindings();
            }
        }

        public void onOpened(Context context) {
            markUsed(context);
        }

        synchronized void notifyBindings() {
            for (Iterator<WeakReference<AppBoxBinding>> it = bindings.iterator(); it.hasNext(); ) {
                AppBoxBinding binding = it.next().get();
                if (binding == null) {
                    it.remove();
                } else {
                    binding.notifyChanged();
                }
            }
        }
    }

    /**
     * Features whose use clears the hint of the slot of the same name.
     */
    public enum Feature {
        SummaryCardToggle, SummaryCardToggleBgFg;

        public void markUsed(Context context) {
            AppBoxSlot.valueOf(name()).markUsed(context);
        }
    }

    private static AppBoxManager instance;

    private final Set<AppBoxSlot> pending = EnumSet.noneOf(AppBoxSlot.class);
    private final Paint hintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float hintRadius;

    private AppBoxManager(Context context) {
        hintPaint.setColor(context.getResources().getColor(R.color.v2_app_box_hint));
        hintRadius = context.getResources().getDisplayMetrics().density * 4;
    }

    public static synchronized AppBoxManager getInstance(Context context) {
        if (instance == null) {
            instance = new AppBoxManager(context.getApplicationContext());
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return BoostApplication.getAppContext().getSharedPreferences("app_box_hints", Context.MODE_PRIVATE);
    }

    /**
     * A slot that needs activation starts hinting at the next showPending.
     */
    public synchronized void activate(AppBoxSlot slot) {
        pending.add(slot);
    }

    public void showPending() {
        List<AppBoxSlot> slots;
        synchronized (this) {
            slots = new ArrayList<>(pending);
            pending.clear();
        }
        for (AppBoxSlot slot : slots) {
            prefs().edit().putBoolean(slot.name() + "_active", true).apply();
            slot.notifyBindings();
        }
    }

    /**
     * Draws the hint dot at the top end corner of anchor, which is host itself or a child of it.
     */
    public void drawHint(Canvas canvas, View anchor, View host) {
        float left = anchor == host ? 0 : anchor.getLeft();
        float top = anchor == host ? 0 : anchor.getTop();
        canvas.drawCircle(left + anchor.getWidth() - hintRadius, top + hintRadius, hintRadius, hintPaint);
    }
}
