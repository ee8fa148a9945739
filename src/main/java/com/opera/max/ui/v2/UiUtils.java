/*
 * Static helpers for the v2 screens: custom toasts, drawable and text styling, layout-direction
 * checks, network and keyboard probes, timeline and toolbar colouring, and activity transitions.
 * Layout-direction queries go through one helper built by reflection when the class loads, which
 * falls back to a left-to-right answer if the platform lacks the members it looks up. Starting an
 * activity forward or backward unwraps the context to its activity so the matching slide animation
 * can be applied right after the start. The answer from the first isNetworkConnected call is kept
 * in static fields for every later call, including those made by canShowTimeline.
 */
package com.opera.max.ui.v2;

import android.net.NetworkInfo;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.opera.max.R;
import com.opera.max.vpn.NetworkStateManager;
import com.opera.max.web.ConnectivityMonitor;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.ui.v2.timeline.TimelineDataMode;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.UidWhitelist;

import java.lang.reflect.Method;
import java.util.List;

public class UiUtils {

    /**
     * Hides whether the platform supports layout direction; one of the two implementations is
     * chosen once in createLayoutHelper.
     */
    private interface LayoutDirectionHelper {
        boolean isRtl(Configuration configuration);
        boolean forceLtr(Configuration configuration);
    }

    /**
     * Built during class initialisation, so every isLayoutRtl and forceLayoutLtr call shares the
     * same implementation for the life of the process.
     */
    private final static LayoutDirectionHelper layoutHelper = createLayoutHelper();

    /**
     * Looks up Configuration.getLayoutDirection and three int constants by reflection; if any
     * lookup throws, the fallback helper is returned, which reports every configuration as
     * left-to-right and reports forceLtr as not applied.
     */
    private static LayoutDirectionHelper createLayoutHelper() {
        LayoutDirectionHelper helper;

        try {
            final Method layoutDirectionMethod = Configuration.class.getMethod("getLayoutDirection");

            final int layoutDirectionRTL = View.class.getField("LAYOUT_DIRECTION_RTL").getInt(null);
            final int screenLayoutDirectionLTR = Configuration.class.getField("SCREENLAYOUT_LAYOUTDIR_LTR").getInt(null);
            final int screenLayoutDirectionMask = Configuration.class.getField("SCREENLAYOUT_LAYOUTDIR_RTL").getInt(null);

            helper = new LayoutDirectionHelper() {
                public boolean isRtl(Configuration configuration) {
                    boolean result = false;
                    try {
                        // The invoke result is unboxed and compared with
                        // View.LAYOUT_DIRECTION_RTL; any failure is logged and treated as not RTL.
                        result = ((Integer)layoutDirectionMethod.invoke(configuration))
                                == layoutDirectionRTL;
                    } catch (Throwable e) {
                        Logger.error(TAG, "isLayoutDirectionRTL error: ", e);
                    }
                    return result;
                }

                public boolean forceLtr(Configuration configuration) {
                    boolean result = true;
                    try {
                        // Changes the passed configuration in place by rewriting layout-direction
                        // bits of screenLayout; true only means the bits were written, and the
                        // caller still has to apply the configuration.
                        configuration.screenLayout &= ~screenLayoutDirectionMask;
                        configuration.screenLayout |= screenLayoutDirectionLTR;
                    } catch (Throwable e) {
                        Logger.error(TAG, "forceLayoutDirectionLTR error: ", e);
                        result = false;
                    }
                    return result;
                }
            };
        } catch (Throwable e) {
            helper = new LayoutDirectionHelper() {
                public boolean isRtl(Configuration configuration) {
                    return false;
                }

                public boolean forceLtr(Configuration configuration) {
                    return false;
                }
            };
        }

        return helper;
    }

    public static void showToast(Context context, String message, int duration) {
        // Normal buffer type and zero line spacing, so applyLineSpacing leaves the text view
        // unchanged.
        showTypedToast(context, message, TextView.BufferType.NORMAL, 0, duration);
    }

    /**
     * Inflates the v2_toast layout without a parent, sets the message with the given buffer type
     * so styled text such as a highlightSpan result can be shown, applies the extra line spacing
     * and hands the view to ToastManager for display.
     */
    public static void showTypedToast(Context context, CharSequence message, TextView.BufferType textType, int lineSpacing, int duration) {
        View customToast = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.v2_toast, null);

        TextView textView = (TextView) customToast.findViewById(R.id.v2_toast_text);
        textView.setText(message, textType);
        applyLineSpacing(textView, lineSpacing);

        ToastManager.getInstance(context).show(customToast, duration);
    }

    /**
     * TAG is a compile-time constant, so it is inlined and already usable by the helpers that
     * createLayoutHelper builds during the earlier static initialisation.
     */
    private final static String TAG = "UiUtils";

    public static boolean isShown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Only a BitmapDrawable gets the gravity, set on a new drawable made from its constant state
     * with the given resources; any other drawable, including null, comes back unchanged.
     */
    public static Drawable withGravity(Drawable icon, int gravity, Resources resources) {
        if (icon instanceof BitmapDrawable) {
            BitmapDrawable bmpIcon = (BitmapDrawable) icon.getConstantState().newDrawable(resources);
            bmpIcon.setGravity(gravity);
            return bmpIcon;
        }
        return icon;
    }

    /**
     * Cache for isNetworkConnected: once networkChecked is true the stored answer is returned on
     * every later call and never recomputed.
     */
    private static boolean networkChecked;
    private static boolean networkConnected;
    public static boolean isNetworkConnected(Context context) {
        if (!networkChecked) {
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The stored value is true when the connectivity manager returns a NetworkInfo for the
            // mobile type; the connected state of that info is not read.
            networkConnected = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null;
            networkChecked = true;
        }
        return networkConnected;
    }

    /**
     * Whether the active network is one the mode covers: a mobile network for Mobile, any other
     * network for Wi-Fi, either for Both.
     */
    public static boolean isModeNetworkConnected(Context context, TimelineDataMode mode) {
        // With no active network, or one that is not connected, no mode counts as connected.
        NetworkInfo info = ConnectivityMonitor.getInstance(context).getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return NetworkStateManager.isMobileType(info.getType()) ? mode.includesMobile() : mode.includesWifi();
    }

    /**
     * Treats the keyboard as up when a running service whose class name matches an installed input
     * method's service has more than one client; any exception, a null input method list or a null
     * service list yields false.
     */
    public static boolean isKeyboardUp(Context context) {
        try {
            String[] inputServices = getInputMethodServices(context);
            if (inputServices == null) {
                Logger.info(TAG, "No input method services detected");
                return false;
            }

            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service the platform will report, so no
            // input method service is cut off by the limit.
            List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(Integer.MAX_VALUE);

            if (runningServices == null) {
                Logger.error(TAG, "Error in getting running services");
                return false;
            }

            for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                for (String inputServiceName : inputServices) {
                    if (inputServiceName.equals(serviceInfo.service.getClassName())) {
                        // There should be more than one client when the keyboard is shown:
                        // the input service and the activity's main view
                        if (serviceInfo.clientCount > 1) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Error in detecting keyboard up", e);
        }
        return false;
    }

    /**
     * Returns one service class name per installed input method, in the manager's order; an empty
     * list gives an empty array, which makes isKeyboardUp return false, and only a null list gives
     * null.
     */
    private static String[] getInputMethodServices(Context context) {
        String[] services = null;

        InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethods = manager.getInputMethodList();

        if (inputMethods != null) {
            services = new String[inputMethods.size()];

            int i = 0;
            for (InputMethodInfo inputMethod : inputMethods) {
                services[i] = inputMethod.getServiceName();
                ++i;
            }
        }
        return services;
    }

    /**
     * Raises the line height towards lineSpacingPx pixels and never lowers it. Example: with a
     * current line height of 30 and a target of 40, spacingAdd is 10, so the extra spacing set is
     * 40 minus the font's recommended line spacing from getFontMetricsInt, with multiplier 1; a
     * target of 0, or of 30 or less here, changes nothing.
     */
    public static void applyLineSpacing(TextView view, int lineSpacingPx) {
        if (lineSpacingPx > 0) {
            int spacingAdd = lineSpacingPx - view.getLineHeight();
            if (spacingAdd > 0) {
                view.setLineSpacing(lineSpacingPx - view.getPaint().getFontMetricsInt(null), 1);
            }
        }
    }

    /**
     * Mobile mode can always show the timeline; any other mode cannot when isNetworkConnected
     * reports true and VpnSettings reports direct mode on Wi-Fi.
     */
    public static boolean canShowTimeline(Context context, TimelineDataMode mode) {
        boolean ret = true;

        switch (mode) {
            case Mobile:
                break;
            default:
                if (UiUtils.isNetworkConnected(context) && VpnSettings.isDirectModeOnWifi(context)) {
                    ret = false;
                }
        }

        return ret;
    }

    /**
     * The toolbar becomes the support action bar before the colours are applied, because
     * applyToolbarColors reads getSupportActionBar and needs one set; the up arrow is enabled and
     * the gray material palette is used.
     */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar) {
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        int primaryColor = activity.getResources().getColor(R.color.v2_material_gray_primary);
        int primaryDark = activity.getResources().getColor(R.color.v2_material_gray_primary_dark);

        applyToolbarColors(activity, primaryColor, primaryDark);
    }

    /**
     * NewApi is suppressed because setStatusBarColor exists only from API 21; the
     * BoostSettings.isApi21 check limits older platforms to the action bar background.
     */
    @SuppressLint("NewApi")
    public static void applyToolbarColors(AppCompatActivity activity, int primaryColor, int primaryDarkColor) {
        activity.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));

        if (BoostSettings.isApi21) {
            activity.getWindow().setStatusBarColor(primaryDarkColor);
        }
    }

    public static void applyTimelineColors(AppCompatActivity activity, TimelineDataMode mode) {
        int primaryColor = getTimelineColor(activity, mode, false);
        int primaryDarkColor = getTimelineColor(activity, mode, true);

        applyToolbarColors(activity, primaryColor, primaryDarkColor);
    }

    /**
     * Mobile maps to the blue palette and every other mode to teal; dark selects the primary_dark
     * variant used for the status bar, otherwise the primary one used for the action bar.
     */
    public static int getTimelineColor(Context context, TimelineDataMode mode, boolean dark) {

        int colorId;

        if (dark) {
            colorId = mode == TimelineDataMode.Mobile
                    ? R.color.v2_material_blue_primary_dark
                    : R.color.v2_material_teal_primary_dark;
        } else {
            colorId = mode == TimelineDataMode.Mobile
                    ? R.color.v2_material_blue_primary
                    : R.color.v2_material_teal_primary;
        }

        return context.getResources().getColor(colorId);
    }

    /**
     * Returns 1 for left, -1 for right or 0 for centre. ALIGN_NORMAL gives -1 under an RTL layout
     * and 1 otherwise, and ALIGN_OPPOSITE gives the reverse.
     */
    public static int getTextDirection(int layoutDir, Layout.Alignment align) {
        int dir = 1;

        switch (align) {
            case ALIGN_NORMAL:
                dir = (layoutDir == View.LAYOUT_DIRECTION_RTL ? -1 : 1);
                break;
            case ALIGN_OPPOSITE:
                dir = (layoutDir == View.LAYOUT_DIRECTION_RTL ? 1 : -1);
                break;
            case ALIGN_CENTER:
                dir = 0;
                break;
            default:
                // Other alignments (ALIGN_LEFT, ALIGN_RIGHT) are matched by name
                String alignStr = align.toString();
                // Any alignment name other than ALIGN_RIGHT, including ALIGN_LEFT, counts as left.
                if ("ALIGN_RIGHT".equals(alignStr)) {
                    dir = -1;
                } else {
                    dir = 1;
                }
                break;
        }

        return dir;
    }

    /**
     * Delegates to the reflection helper, so on platforms without layout-direction support this is
     * always false.
     */
    public static boolean isLayoutRtl(Configuration config) {
        return layoutHelper.isRtl(config);
    }

    /**
     * Mutates config in place; returns false when the platform lacks layout-direction support or
     * the write failed.
     */
    public static boolean forceLayoutLtr(Configuration config) {
        return layoutHelper.forceLtr(config);
    }

    public static final class TextGravity {
        @TargetApi(17)
        public static void setGravityByDirection(TextView tv) {
            if (Build.VERSION.SDK_INT >= 17) {
                int layoutDirection = tv.getResources().getConfiguration().getLayoutDirection();
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    return;
                }
            }
            tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        }
    }

    /**
     * Must be called right after startActivity or finish, since overridePendingTransition only
     * affects the transition about to run; the two slide helpers pick mirrored animations and
     * noTransition passes 0 for both to disable them.
     */
    public static void slideInEndToStart(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_end_to_start, R.anim.slide_out_end_to_start);
    }

    public static void slideInStartToEnd(Activity activity) {
        activity.overridePendingTransition(R.anim.slide_in_start_to_end, R.anim.slide_out_start_to_end);
    }

    public static void noTransition(Activity activity) {
        activity.overridePendingTransition(0, 0);
    }

    public static boolean isPortrait(Configuration configuration) {
        return configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Reads the v2_isTablet resource flag, so the answer follows whichever resource qualifier
     * supplied that value.
     */
    public static boolean isTablet(Resources resources) {
        return resources.getBoolean(R.bool.v2_isTablet);
    }

    /**
     * Prefixes an almost-equal sign only when the string is non-empty and UidWhitelist reports the
     * uid as foreground; null or empty input is returned as is.
     */
    public static String prefixApproximate(int uid, String bytesString) {
        if (!StringUtils.isEmpty(bytesString) && UidWhitelist.getInstance().isForeground(uid)) {
            bytesString = "\u2248" + bytesString;
        }

        return bytesString;
    }

    /**
     * Replaces length characters at index with the app's name in bold; a null app or text, or a
     * range outside the text, returns the original text unchanged.
     */
    public static CharSequence highlightSpan(Context context, ApplicationManager.AppInfo appInfo, CharSequence text, int index, int length, int iconSize) {
        if (appInfo == null || text == null
                || index < 0 || length < 0
                || index + length > text.length())
            return text;

        SpannableStringBuilder b = new SpannableStringBuilder(text);
        String prefix;
        String title;

        if (iconSize > 0) {
            // Two no-break spaces: the first is covered by the icon span and the second keeps a
            // gap before the bold name. Example: replacing index 8, length 1 with the name "Maps"
            // inserts six characters, bolds 10 to 14 and puts the icon over 8 to 9.
            prefix = "\u00A0\u00A0";
            title = prefix + appInfo.getName();
            b.replace(index, index + length, title);
            b.setSpan(new StyleSpan(Typeface.BOLD), index + prefix.length(), title.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // A one-off icon cache is built here, and a new drawable is made from the cached
            // icon's constant state before the cache is released; it gets iconSize-square bounds
            // so the span can draw it.
            AppIconCache appIconeCache = new AppIconCache(context, 1);
            Drawable appIcon = appIconeCache.getIcon(appInfo.getUid()).getConstantState().newDrawable(context.getResources());
            appIconeCache.release();
            appIcon.setBounds(new Rect(0, 0, iconSize, iconSize));
            b.setSpan(new StringUtils.DrawableSpan(appIcon, DynamicDrawableSpan.ALIGN_BOTTOM), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            title = appInfo.getName();
            b.replace(index, index + length, title);
            b.setSpan(new StyleSpan(Typeface.BOLD), index, title.length() + index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /**
     * Walks the ContextWrapper base chain until it meets an Activity; a context at the end of the
     * chain that is neither gives null.
     */
    public static Activity getActivity(Context context) {
        Context ctx = context;
        while (ctx != null) {
            if (ctx instanceof Activity) {
                return (Activity) ctx;
            }
            if (ctx instanceof ContextWrapper) {
                ctx = ((ContextWrapper) ctx).getBaseContext();
            } else {
                return null;
            }
        }
        return null;
    }

    /**
     * The activity is started first and the slide applied after, as overridePendingTransition
     * requires; a context with no activity behind it starts the intent without a custom animation.
     */
    public static void startActivityForward(Context context, Intent intent) {
        context.startActivity(intent);
        Activity activity = getActivity(context);
        if (activity != null) {
            slideInEndToStart(activity);
        }
    }

    public static void startActivityBackward(Context context, Intent intent) {
        context.startActivity(intent);
        Activity activity = getActivity(context);
        if (activity != null) {
            slideInStartToEnd(activity);
        }
    }

}
