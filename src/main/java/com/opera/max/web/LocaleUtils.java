/*
 * Remembers the default locale as text and tells listeners when it changes. A change is noticed
 * either through the ACTION_LOCALE_CHANGED broadcast or when an activity calls applyLocale, and
 * both paths go through checkChanged. That method compares the new text with lastLocale under the
 * instance lock and posts every notifier only on a difference. The static helpers read
 * Locale.getDefault on each call, so they always reflect the current locale. formatTime builds a
 * time string whose AM/PM part can be styled separately.
 */
package com.opera.max.web;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.TextAppearanceSpan;

import com.opera.max.BoostApplication;
import com.opera.max.util.TargetedTask;
import com.opera.max.util.TaskRegistry;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The current locale and the texts that depend on it. Listeners hear when the system locale
 * changes.
 */
public class LocaleUtils {

    public interface LocaleListener {
        void onLocaleChanged();
    }

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LocaleUtils instance;

    private final TaskRegistry listeners = new TaskRegistry();
    /**
     * Captured when the singleton is built, so the first change is measured against the locale at
     * that moment.
     */
    private String lastLocale = getCurrentLocale();

    /**
     * The intent's content is ignored; checkChanged reads the default locale itself.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkChanged();
        }
    };

    /**
     * Passes no value, so a listener reads whatever locale is current when it runs.
     */
    private static class ListenerNotifier extends TargetedTask {
        ListenerNotifier(LocaleListener listener) {
            super(listener);
        }

        @Override
        protected void execute() {
            ((LocaleListener) getTarget()).onLocaleChanged();
        }
    }

    public static synchronized LocaleUtils getInstance() {
        // Takes the context from BoostApplication, which is why getInstance needs no argument.
        if (instance == null)
            instance = new LocaleUtils(BoostApplication.getAppContext());
        return instance;
    }

    private LocaleUtils(Context context) {
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
    }

    public void addListener(LocaleListener listener) {
        listeners.add(new ListenerNotifier(listener));
    }

    public void removeListener(LocaleListener listener) {
        listeners.remove(listener);
    }

    /**
     * The default locale as text, e.g. "en_US".
     */
    public static String getCurrentLocale() {
        return Locale.getDefault().toString();
    }

    public static String getLanguage() {
        // Language code only, e.g. "en" for en_US.
        return Locale.getDefault().getLanguage();
    }

    /**
     * The country of the default locale, e.g. "US".
     */
    public static String getLocale() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isArabicLocale() {
        // Compares only the language, so every Arabic region matches, e.g. ar_EG and ar_SA.
        return "ar".equals(getLanguage());
    }

    public static char getDecimalSeparator() {
        // Taken from the default locale at call time, e.g. ',' for de_DE and '.' for en_US.
        return DecimalFormatSymbols.getInstance().getDecimalSeparator();
    }

    /**
     * The time of day in the user's 12/24-hour format; in the 12-hour format the AM/PM designator
     * gets the given text appearance.
     */
    public static SpannableString formatTime(Context context, long timestamp, int designatorAppearance) {
        boolean hours24 = DateFormat.is24HourFormat(context);
        // For 21:05, "H:mm" gives "21:05" and "h:mm a" gives "9:05 PM" in en_US.
        SimpleDateFormat format = new SimpleDateFormat(hours24 ? "H:mm" : "h:mm a", Locale.getDefault());
        String text = format.format(new Date(timestamp));
        SpannableString result = new SpannableString(text);
        if (!hours24) {
            // Formats the designator alone, with the same locale and time, so its text matches
            // what the full pattern produced. For "9:05 PM" the designator "PM" starts at 5 and
            // the span covers 5 to 7.
            String designator = new SimpleDateFormat("a", Locale.getDefault()).format(new Date(timestamp));
            int start = text.lastIndexOf(designator);
            // If the designator is not found, the plain text is returned without a span.
            if (start >= 0)
                result.setSpan(new TextAppearanceSpan(context, designatorAppearance), start, start + designator.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }

    /**
     * Brings the activity's resources to the current default locale (it may have changed while the
     * activity was stopped), and tells the listeners of a change.
     */
    @SuppressWarnings("deprecation")
    public static void applyLocale(Activity activity) {
        Resources resources = activity.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = Locale.getDefault();
        // Resources are updated only when their locale differs; updateConfiguration is deprecated,
        // hence the suppression.
        if (!locale.equals(configuration.locale)) {
            Configuration updated = new Configuration(configuration);
            updated.setLocale(locale);
            resources.updateConfiguration(updated, resources.getDisplayMetrics());
        }
        // Runs even when the resources already matched, because lastLocale tracks the default
        // locale separately from any activity's resources.
        getInstance().checkChanged();
    }

    private void checkChanged() {
        String current = getCurrentLocale();
        boolean changed;
        synchronized (this) {
            // The compare and the set share one lock; listeners are posted outside it.
            changed = !current.equals(lastLocale);
            lastLocale = current;
        }
        if (changed)
            listeners.postAll();
    }
}
