/*
 * Models a data pass: either a built-in one-week free pass, or a pass parsed from a server JSON
 * object that is checked and rejected with PassException when malformed. After the fields are set,
 * each constructor calls updateApps and then updateState, so the derived activeApps set and
 * lifecycle state are ready before use. Callers must call updateState again as time passes, and
 * updateApps when installed apps change. getEndTime, getTimeLeft and the priority comparator all
 * read the cached state, so they are only as current as the last updateState call. The icon
 * helpers choose between a built-in icon, a remote logo from LogoCache, and default resource
 * drawables.
 */
package com.opera.max.pass;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.JsonReader;

import com.opera.max.R;
import com.opera.max.ui.v2.BoostSettings;
import com.opera.max.util.BitFlags;
import com.opera.max.util.JsonReaderUtils;
import com.opera.max.util.Logger;
import com.opera.max.util.StringUtils;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.ApplicationManager;
import com.opera.max.web.ServerTimeManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Pass {
    public final PassType type;
    public final PassStatus status;
    public final String id;
    public final String name;
    public final String briefDescription;
    public final String detailedDescription;
    public final String shareMessage;
    public final String customTnc;
    private final PassConstants icon;
    public final long duration; // milliseconds. 0 : unlimited
    /**
     * Byte cap on the pass; 0 means no cap, as hasDataCap shows, and the JSON parser rejects
     * negative values.
     */
    public final long dataCap;
    public final PassEvent activation;
    /**
     * Nullable; the JSON parser requires it for PREMIUM passes, and getPrice falls back to it when
     * newPrice is absent.
     */
    public final Long basePrice;
    public final Long newPrice;
    public final String currencyCode;

    public static class PassException extends Exception {
        public final String passId;

        public PassException(String passId, String msg) {
            // The id is appended only when known, so a failure such as a missing title reads "Pass
            // title can't be empty (pass_id=42)". A missing id gives the bare message.
            super(msg + (passId != null ? " (pass_id=" + passId + ")" : ""));
            this.passId = passId;
        }
    }

    /**
     * Both constructors set this to false.
     */
    public final boolean local;

    // App entries, either plain names or '*' patterns
    public final List<String> apps = new ArrayList<String>();

    /**
     * Package names of enabled installed apps matched by the entries in apps. updateApps rebuilds
     * it, and it stays empty when no app snapshot is given.
     */
    public final Set<String> activeApps = new HashSet<String>();

    public final MaxPromo maxPromo;
    public final MaxReminder maxReminder;

    public final String templateName;
    public final String localCache;

    /**
     * Activation instant in server-time milliseconds; 0 means the pass has not started.
     */
    public final long activationTime;

    /**
     * Non-zero only for passes built with a server timestamp; any non-zero value makes updateState
     * treat a started pass as expired, and getEndTime uses it to cap the end time.
     */
    private final long serverNow;

    public final String expiredReason;
    /**
     * True only when the raw "expired" value was exactly "data_cap".
     */
    private final boolean dataCapExpired;

    public final UnavailableInfo unavailable;

    /**
     * Cached lifecycle state; only updateState assigns it, and each constructor calls it once at
     * the end.
     */
    private PassState state;

    public static class UnavailableInfo {
        public final PassConstants icon;
        public final String message;
        public final String button;

        public UnavailableInfo() {
            icon = null;
            message = null;
            button = null;
        }

        public UnavailableInfo(PassConstants icon, final String message, final String button) {
            this.icon = icon;
            this.message = message;
            this.button = button;
        }
    }

    /**
     * Orders passes with a finite duration first, shortest first; unlimited passes come after,
     * sorted by name. For example, 1 day before 7 days before an unlimited "A" before an unlimited
     * "B".
     */
    public static int compareOrder(Pass first, Pass second) {
        if (first.hasDuration() && second.hasDuration()) {
            return BitFlags.compare(first.duration, second.duration);
        } else if (!first.hasDuration() && !second.hasDuration()) {
            return first.name.compareTo(second.name);
        }

        // Exactly one pass is unlimited here, so it goes after the pass that has a duration.
        return !first.hasDuration() ? 1 : -1;
    }

    private static class PassComparator implements Comparator<Pass> {
        @Override
        public int compare(Pass lhs, Pass rhs) {
            return compareByPriority(lhs, rhs);
        }

        /**
         * Sorts by later end time first, then later activation time first, then by name ascending.
         * getEndTime is 0 for any pass that is not expired, so such passes all tie on the first
         * key and are ordered by activation time.
         */
        public int compareByPriority(Pass lhs, Pass rhs) {
            int result = BitFlags.compare(rhs.getEndTime(), lhs.getEndTime());
            if (result == 0) {
                result = BitFlags.compare(rhs.activationTime, lhs.activationTime);
                if (result == 0) {
                    result = lhs.name.compareTo(rhs.name);
                }
            }

            return result;
        }
    }

    public static final Comparator<Pass> comparator = new PassComparator();

    public enum PassType {
        FREE,
        PREMIUM;

        public boolean isPremium() {
            return this == PREMIUM;
        }
    }

    public enum PassStatus {
        AVAILABLE,
        UNAVAILABLE,
        HIDDEN;

        public boolean isAvailable() {
            return this == AVAILABLE;
        }

        public boolean isUnavailable() {
            return this == UNAVAILABLE;
        }

        public boolean isHidden() {
            return this == HIDDEN;
        }
    }

    public enum PassState {
        PASS_INACTIVE,
        PASS_ACTIVE,
        PASS_EXPIRING_SOON,
        PASS_EXPIRED;

        public boolean isActive() {
            return this == PASS_ACTIVE || this == PASS_EXPIRING_SOON;
        }

        public boolean isExpired() {
            return this == PASS_EXPIRED;
        }
    }

    /**
     * countryCode is not read here; the pass is free, lasts one week, has no data cap and has
     * activationTime 0, so updateState leaves it PASS_INACTIVE.
     */
    private Pass(final Context context, final String countryCode) {
        // Build the default pass
        Resources r = context.getResources();
        type = PassType.FREE;
        id = "1";
        name = r.getString(R.string.v2_savings_pass_name);
        briefDescription = "Unlimited data";
        detailedDescription = r.getString(R.string.v2_first_run_savings_msg);
        status = PassStatus.AVAILABLE;
        shareMessage = "";
        customTnc = r.getString(R.string.v2_app_pass_default_terms_and_conditions);
        icon = new PassConstants(
                R.drawable.v2_default_pass_44,
                R.drawable.v2_default_pass_44,
                R.drawable.v2_default_pass_88,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_44_red,
                R.drawable.v2_default_pass_44_red,
                R.drawable.v2_default_pass_88_red,
                R.drawable.v2_default_pass_162,
                R.drawable.v2_default_pass_162
        );
        duration = DateUtils.WEEK_IN_MILLIS;
        dataCap = 0;
        activation = new Activation();
        local = false;
        activationTime = 0;
        maxPromo = null;
        maxReminder = null;
        templateName = null;
        localCache = null;
        serverNow = 0;
        expiredReason = null;
        dataCapExpired = false;
        unavailable = new UnavailableInfo();
        basePrice = null;
        newPrice = null;
        currencyCode = null;

        updateState();
    }

    public static Pass create(final Context context, final String countryCode) {
        return new Pass(context, countryCode);
    }

    /**
     * Reads one JSON object field by field into locals, skipping unknown keys, and assigns the
     * final fields only after every check passes. A throw therefore leaves no half-built pass
     * behind. Localized strings are picked by language and countryCode.
     */
    private Pass(JsonReader reader, String language, String countryCode, long serverNow,
            ApplicationManager.AppSnapshot appSnapshot)
            throws PassException, IOException {
        String id = null;
        PassType type = null;
        String name = null;
        String briefDescription = null;
        String detailedDescription = null;
        String shareMessage = null;
        String customTnc = null;
        String status = null;
        String icon = null;
        String unavailableIcon = null;
        // 0 stays as the default when "duration" is absent, which makes the pass unlimited.
        long duration = 0;
        long dataCap = 0;
        String activationType = null;
        String appName = null;
        String appInstallUrl = null;
        String appDownloadPass = null;
        long activationTime = 0;
        List<String> apps = null;
        String localCache = null;
        MaxPromo maxPromo = MaxPromo.empty();
        MaxReminder maxReminder = MaxReminder.empty();
        String templateName = null;
        String unavailableMessage = null;
        String unavailableButton = null;
        String expiredReason = null;
        Long basePrice = null;
        Long newPrice = null;
        String currencyCode = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String name2 = reader.nextName();
            if (name2.equals("id")) {
                id = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("type")) {
                String value = JsonReaderUtils.readNonEmptyString(reader);
                // Any type string other than "free" or "premium" leaves type null, which is
                // rejected after parsing.
                if ("free".equals(value))
                    type = PassType.FREE;
                else if ("premium".equals(value))
                    type = PassType.PREMIUM;
            } else if (name2.equals("name")) {
                name = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name2.equals("brief_description")) {
                briefDescription = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name2.equals("detailed_description")) {
                detailedDescription = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name2.equals("status")) {
                status = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("share_msg")) {
                shareMessage = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name2.equals("custom_tnc")) {
                customTnc = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name2.equals("icon")) {
                icon = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("unavailable_icon")) {
                unavailableIcon = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("duration")) {
                // The server sends seconds; for example, 86400 becomes 86,400,000 ms, one day.
                duration = DateUtils.SECOND_IN_MILLIS * reader.nextLong();
            } else if (name2.equals("data_cap")) {
                dataCap = reader.nextLong();
            } else if (name2.equals("activation_type")) {
                activationType = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("app_name")) {
                appName = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("app_install_url")) {
                appInstallUrl = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("app_download_pass")) {
                appDownloadPass = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("activation_time")) {
                // Also given in seconds and converted to milliseconds, like duration.
                activationTime = DateUtils.SECOND_IN_MILLIS * reader.nextLong();
            } else if (name2.equals("apps")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    String entry = JsonReaderUtils.readNonEmptyString(reader);
                    // Null entries are dropped; the list stays null if no usable entry is seen,
                    // which the app-install check below treats like an empty list.
                    if (entry != null) {
                        if (apps == null)
                            apps = new ArrayList<String>();
                        apps.add(entry);
                    }
                }

                reader.endArray();
            } else if (name2.equals("max_promo")) {
                maxPromo = MaxPromo.parse(reader, language, countryCode);
            } else if (name2.equals("max_reminder")) {
                maxReminder = MaxReminder.parse(reader, language, countryCode);
            } else if (name2.equals("template_name")) {
                templateName = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("__local_cache")) {
                localCache = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("unavailable_strings")) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // The nested object reuses name2; only "button" and "message" are read, and
                    // other keys are skipped so the reader stays in step.
                    name2 = reader.nextName();
                    if (name2.equals("button")) {
                        unavailableButton = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
                    } else if (name2.equals("message")) {
                        unavailableMessage = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
                    } else {
                        reader.skipValue();
                    }
                }

                reader.endObject();
            } else if (name2.equals("expired")) {
                expiredReason = JsonReaderUtils.readNonEmptyString(reader);
            } else if (name2.equals("base_price")) {
                basePrice = reader.nextLong();
            } else if (name2.equals("new_price")) {
                newPrice = reader.nextLong();
            } else if (name2.equals("currency_code")) {
                currencyCode = JsonReaderUtils.readNonEmptyString(reader);
            } else {
                // Skipping unknown values keeps the reader positioned on the next name, so new
                // server fields do not break parsing.
                reader.skipValue();
            }
        }

        reader.endObject();

        // The id is checked first so every later exception can carry it.
        if (id == null) {
            throw new PassException(null, "Pass ID can't be empty");
        }

        if (type == null) {
            throw new PassException(id, "Pass type can't be empty");
        } else if (type == PassType.PREMIUM) {
            // A premium pass needs a base price and a non-empty currency; newPrice is optional.
            if (basePrice == null || TextUtils.isEmpty(currencyCode)) {
                throw new PassException(id, "Premium pass needs price and currency");
            }
        }

        if (name == null) {
            throw new PassException(id, "Pass title can't be empty");
        }

        if (duration < 0) {
            throw new PassException(id, "Invalid Pass duration");
        }

        if (dataCap < 0) {
            throw new PassException(id, "Invalid Pass data cap");
        }

        PassStatus passStatus;
        // A missing status, "active" or "preview" all count as available; any unlisted status
        // fails the whole pass.
        if (status == null || "active".equals(status) || "preview".equals(status))
            passStatus = PassStatus.AVAILABLE;
        else if ("unavailable".equals(status))
            passStatus = PassStatus.UNAVAILABLE;
        else if ("hidden".equals(status))
            passStatus = PassStatus.HIDDEN;
        else
            throw new PassException(id, "Unknown pass status, status=" + status);

        PassEvent activation;
        // With no activation type, a plain Activation is used; "app-install" tracks only the first
        // entry of apps, and any other type leaves activation null and is rejected below.
        if (activationType == null) {
            activation = new Activation();
        } else if ("app-install".equals(activationType)) {
            if (apps == null || apps.isEmpty()) {
                throw new PassException(id, "Install pass should define \"apps\" to track");
            }

            activation = new AppInstallActivation(new AppInstallActivation.AppInstallConfig(
                    apps.get(0), appName, appInstallUrl, appDownloadPass));
        } else {
            activation = null;
        }

        if (activation == null) {
            throw new PassException(id, "Invalid pass activation");
        }

        if (activationTime < 0) {
            throw new PassException(id, "Invalid Pass activation time");
        }

        this.type = type;
        this.status = passStatus;
        this.id = id;
        this.name = name;
        this.briefDescription = StringUtils.nullToEmpty(briefDescription);
        this.detailedDescription = StringUtils.nullToEmpty(detailedDescription);
        this.shareMessage = StringUtils.nullToEmpty(shareMessage);
        this.customTnc = customTnc;
        // An empty or missing icon name leaves icon null, so getDrawableOrDefault falls back to
        // the default drawables.
        this.icon = StringUtils.isEmpty(icon) ? null : new PassConstants(icon);
        this.duration = duration;
        this.dataCap = dataCap;
        this.activation = activation;
        this.local = false;
        this.activationTime = activationTime;
        if (apps != null) {
            this.apps.addAll(apps);
        }

        this.maxPromo = maxPromo;
        this.maxReminder = maxReminder;
        this.templateName = templateName;
        this.localCache = localCache;
        this.serverNow = serverNow;
        this.expiredReason = StringUtils.emptyToNull(expiredReason);
        // This reads the raw string, before emptyToNull is applied to the stored field.
        this.dataCapExpired = expiredReason != null && expiredReason.equals("data_cap");
        this.unavailable = new UnavailableInfo(
                StringUtils.isEmpty(unavailableIcon) ? null : new PassConstants(unavailableIcon),
                unavailableMessage,
                unavailableButton);
        this.basePrice = basePrice;
        this.newPrice = newPrice;
        this.currencyCode = currencyCode;

        // Must come after apps is filled; then updateState sets the initial state from
        // activationTime, serverNow and expiredReason.
        updateApps(appSnapshot);
        updateState();
    }

    public Pass(JsonReader reader, String language, String countryCode,
            ApplicationManager.AppSnapshot appSnapshot)
            throws PassException, IOException {
        // Passes serverNow as 0, so updateState judges expiry against the live server clock.
        this(reader, language, countryCode, 0, appSnapshot);
    }

    public Pass(JsonReader reader, String language, String countryCode, long serverNow)
            throws PassException, IOException {
        // No app snapshot is given, so resolveApps returns null and activeApps stays empty. A
        // non-zero serverNow also makes a started pass expired.
        this(reader, language, countryCode, serverNow, null);
    }

    public boolean handleEvent(PassEvent.PassEventInfo eventInfo) {
        // Delegates to the activation strategy chosen at parse time, which receives this pass.
        return this.activation.handleEvent(this, eventInfo);
    }

    /**
     * True only for a remote icon whose URL equals the given name; built-in icons never match.
     */
    public boolean matchesIcon(String iconName) {
        PassConstants icon = getIcon();
        return icon != null
                && icon.getSource().isRemote()
                && StringUtils.areEqual(iconName, icon.getUrl());
    }

    public Drawable getDrawable(Context context, PassConstants.PassSize passSize, boolean allowDefault) {
        // Expired passes get the EXPIRED validity, which picks the red default drawables.
        return getDrawableOrDefault(context, passSize, getState().isExpired()
                ? PassConstants.PassValidity.EXPIRED : PassConstants.PassValidity.VALID, allowDefault);
    }

    public Drawable getDrawableGrayscale(Context context, PassConstants.PassSize passSize,
                                         PassConstants.PassValidity validity, boolean allowDefault,
                                         boolean grayscale) {
        Drawable drawable = getDrawableOrDefault(context, passSize, validity, allowDefault);
        // The gray filter is skipped when a cached dedicated unavailable icon exists, since that
        // icon is shown as is.
        if (grayscale && drawable != null
                && (unavailable.icon == null || !LogoCache.getInstance(context).hasIcon(unavailable.icon))) {
            // A new drawable from the constant state, then mutate, keeps the color filter off the
            // shared state that other users of the same resource see.
            drawable = drawable.getConstantState().newDrawable(context.getResources());
            ColorMatrix matrix = new ColorMatrix();
            // Saturation 0 turns the drawable grayscale.
            matrix.setSaturation(0);
            drawable.mutate().setColorFilter(new ColorMatrixColorFilter(matrix));
        }

        return drawable;
    }

    public Drawable getDrawableOrDefault(Context context, PassConstants.PassSize passSize,
                                         PassConstants.PassValidity validity, boolean allowDefault) {
        Drawable drawable;
        PassConstants icon = getIcon();
        if (icon != null) {
            // Built-in icons return directly, even when allowDefault is false.
            if (icon.getSource().isBuiltIn()) {
                return icon.getDrawable(context, passSize, validity);
            } else {
                drawable = LogoCache.getInstance(context).getDrawable(icon.getUrl());
                if (drawable != null) {
                    return drawable;
                } else if (!allowDefault) {
                    return null;
                }
            }
        }

        Resources r = context.getResources();
        // Expired validity selects the red variant of the default drawable.
        boolean red = validity.isExpired();
        switch (passSize) {
            case TINY:
            case SMALL:
                drawable = r.getDrawable(red
                        ? R.drawable.v2_default_pass_44_red : R.drawable.v2_default_pass_44);
                break;
            case MEDIUM:
                drawable = r.getDrawable(red
                        ? R.drawable.v2_default_pass_88_red : R.drawable.v2_default_pass_88);
                break;
            // Sizes other than TINY, SMALL and MEDIUM use the largest default drawable.
            default:
                drawable = r.getDrawable(red
                        ? R.drawable.v2_default_pass_162_red : R.drawable.v2_default_pass_162);
                break;
        }

        return drawable;
    }

    public void cacheIcon(Context context) {
        PassConstants icon = getIcon();
        if (icon != null && icon.getSource().isRemote()) {
            LogoCache cache = LogoCache.getInstance(context);
            // A request is made only when the logo is not already cached, so repeated calls do not
            // re-request a logo once it is in the cache.
            if (cache.getDrawable(icon.getUrl()) == null) {
                cache.requestLogo(icon.getUrl());
            }
        }
    }

    public PassConstants getIcon() {
        // For an UNAVAILABLE pass, a supplied unavailable icon replaces the normal icon; otherwise
        // the normal icon is used, which may be null.
        return status.isUnavailable() && unavailable.icon != null ? unavailable.icon : icon;
    }

    public boolean isSamePass(Pass other) {
        return id.equals(other.id);
    }

    public boolean isSameTemplate(Pass other) {
        // Passes without a template name never match, not even each other.
        return templateName != null && other.templateName != null
                && templateName.equals(other.templateName);
    }

    public boolean hasStarted() {
        return activationTime > 0;
    }

    public boolean hasDuration() {
        return duration != 0;
    }

    public boolean hasDataCap() {
        return dataCap != 0;
    }

    public boolean hasExpiredReason() {
        return expiredReason != null;
    }

    public boolean isDataCapExpired() {
        return dataCapExpired;
    }

    /**
     * Returns 0 unless the cached state is expired. For an expired unlimited pass it uses
     * serverNow when set, else activationTime. For a pass with a duration it uses activationTime +
     * duration, capped by serverNow. For example, activation 1000, duration 500 and serverNow 1200
     * give 1200; with serverNow 0 they give 1500.
     */
    public long getEndTime() {
        long result = 0;

        if (state.isExpired()) {
            if (duration == 0) {
                if (serverNow != 0) {
                    result = serverNow;
                } else {
                    result = activationTime;
                }
            } else {
                result = (activationTime + duration);
                if (serverNow != 0) {
                    result = Math.min(result, serverNow);
                }
            }
        }

        return result;
    }

    public long getTimeLeft() {
        long timeLeft = 0;
        if (hasStarted() && hasDuration() && state != PassState.PASS_EXPIRED) {
            // A negative difference means the end is still ahead. For example, server time 1300,
            // activation 1000 and duration 500 give -200, so 200 ms are left.
            long timeElapsed = ServerTimeManager.getInstance().getServerTime() - (activationTime + duration);
            if (timeElapsed < 0) {
                // Still time left, timeLeft is the complement of timeElapsed
                timeLeft = -timeElapsed;
            }
        }

        return timeLeft;
    }

    public TimeSpan getTimeRange() {
        TimeSpan span = null;
        ServerTimeManager stm = ServerTimeManager.getInstance();
        // Null when the pass has not started or no ServerTimeManager instance exists.
        if (hasStarted() && stm != null) {
            long start = stm.toLocalTime(activationTime);
            // For unlimited passes, Long.MAX_VALUE - start makes start + end add up to exactly
            // Long.MAX_VALUE, so the sum cannot overflow.
            long end = duration > 0 ? duration : Long.MAX_VALUE - start;
            span = new TimeSpan(start, end);
        }

        return span;
    }

    public PassState getState() {
        return state;
    }

    public boolean updateState() {
        PassState newState;

        // The state is computed in this order: not started means inactive. Live-clock evaluation
        // applies only when no serverNow snapshot and no expired reason exist; otherwise a started
        // pass is expired.
        if (!hasStarted()) {
            newState = PassState.PASS_INACTIVE;
        } else if (serverNow == 0 && expiredReason == null) {
            if (!hasDuration()) {
                newState = PassState.PASS_ACTIVE;
            } else {
                // Example: a pass started at T with a one-week duration and cutoff C is active
                // until T + week - C, expiring soon until T + week, and expired from then on. C
                // comes from BoostSettings.
                long timeCutoff = BoostSettings.getExpiringSoonPeriod(duration);
                long durationEnd = activationTime + duration;
                // This local shadows the serverNow field, which is known to be 0 in this branch;
                // it holds the live server clock.
                long serverNow = ServerTimeManager.getInstance().getServerTime();

                if (serverNow < durationEnd - timeCutoff) {
                    newState = PassState.PASS_ACTIVE;
                } else if (serverNow < durationEnd) {
                    newState = PassState.PASS_EXPIRING_SOON;
                } else {
                    newState = PassState.PASS_EXPIRED;
                }
            }
        } else {
            newState = PassState.PASS_EXPIRED;
        }

        // Returns true only on a real transition, so callers can react to changes alone.
        boolean stateChanged = state != newState;
        state = newState;

        return stateChanged;
    }

    public long getActiveTimeLeft() {
        long activeTimeLeft = 0;
        // The result is an absolute time, not a difference: activationTime + duration, minus the
        // expiring-soon period while PASS_ACTIVE. For example, with activation 1000, duration 500
        // and period 100, PASS_ACTIVE gives 1400 and PASS_EXPIRING_SOON gives 1500. It is 0 for
        // unstarted, unlimited or expired passes.
        if (hasStarted() && hasDuration() && state != PassState.PASS_EXPIRED) {

            long endTime = activationTime + duration;

            switch (state) {
                case PASS_ACTIVE:
                    endTime -= BoostSettings.getExpiringSoonPeriod(duration);
                    break;
                case PASS_EXPIRING_SOON:
                    break;
                default:
                    assert false;
                    endTime = 0;
                    break;
            }

            activeTimeLeft = endTime;
        }
        return activeTimeLeft;
    }

    public boolean updateApps(ApplicationManager.AppSnapshot appSnapshot) {
        boolean activeAppsChanged = false;

        // A null result means nothing resolved, either because there is no snapshot, there are no
        // entries, or no app matched. activeApps is then emptied.
        Set<String> resolvedApps = resolveApps(apps, appSnapshot);

        if (resolvedApps == null) {
            if (!activeApps.isEmpty()) {
                activeApps.clear();
                activeAppsChanged = true;
            }
        } else {
            // Equal sizes plus containsAll mean the sets are equal, so activeApps is replaced only
            // when its contents differ, and the return value reports that.
            if (resolvedApps.size() != activeApps.size() || !resolvedApps.containsAll(activeApps)) {
                activeApps.clear();
                activeApps.addAll(resolvedApps);
                activeAppsChanged = true;
            }
        }

        return activeAppsChanged;
    }

    private static Set<String> resolveApps(List<String> apps, ApplicationManager.AppSnapshot appSnapshot) {
        // With no snapshot, such as passes built with serverNow, nothing can be resolved.
        if (apps.isEmpty() || appSnapshot == null) {
            return null;
        }

        List<Pattern> patterns = null;
        List<String> names = null;

        for (String app : apps) {
            Pattern pattern = null;
            // Only entries containing '*' are compiled as regexes. If compiling fails, the entry
            // is logged and falls through to exact name matching below.
            if (app.indexOf('*') >= 0) {
                try {
                    pattern = Pattern.compile(app);
                } catch (Exception ex) {
                    Logger.error("Pass", "Failed to compile pass app pattern=", app);
                }
            }

            if (pattern != null) {
                if (patterns == null) {
                    patterns = new ArrayList<Pattern>();
                }
                patterns.add(pattern);
            } else {
                if (names == null) {
                    names = new ArrayList<String>();
                }
                names.add(app);
            }
        }

        Map<String, ApplicationManager.AppInfo> primary = appSnapshot.getPrimaryApps();
        Map<String, ApplicationManager.AppInfo> secondary = appSnapshot.getSecondaryApps();

        // Matches are collected as uids, so an app found by both a pattern and a name, or in both
        // maps, is counted once.
        Set<Integer> matches = new HashSet<Integer>();

        if (patterns != null) {
            for (Pattern pattern : patterns) {
                for (ApplicationManager.AppInfo appInfo : primary.values()) {
                    if (appInfo.isEnabled() && appInfo.matches(pattern)) {
                        matches.add(appInfo.getUid());
                    }
                }

                for (ApplicationManager.AppInfo appInfo : secondary.values()) {
                    if (appInfo.isEnabled() && appInfo.matches(pattern)) {
                        matches.add(appInfo.getUid());
                    }
                }
            }
        }

        if (names != null) {
            for (String name : names) {
                ApplicationManager.AppInfo appInfo;
                appInfo = primary.get(name);
                if (appInfo != null && appInfo.isEnabled()) {
                    matches.add(appInfo.getUid());
                }
                appInfo = secondary.get(name);
                if (appInfo != null && appInfo.isEnabled()) {
                    matches.add(appInfo.getUid());
                }
            }
        }

        Set<String> resultApps = null;
        if (!matches.isEmpty()) {
            for (Integer match : matches) {
                // Each matched uid is looked up again in the snapshot, and only apps that are
                // still found and enabled add their package name to the result.
                ApplicationManager.AppInfo appInfo = appSnapshot.getApp(match, 3);
                if (appInfo != null && appInfo.isEnabled()) {
                    if (resultApps == null)
                        resultApps = new HashSet<String>();
                    resultApps.add(appInfo.getPackageName());
                }
            }
        }

        return resultApps;
    }

    public Long getPrice() {
        // A discounted newPrice wins over basePrice; the result is null when neither is set.
        return newPrice != null ? newPrice : basePrice;
    }

    public String getButtonLabel(Context context) {
        // App-install passes show the install label whatever their type; other free passes show
        // the free label, and other premium passes get an empty string.
        return activation.type.isAppInstall() ? context.getString(R.string.v2_label_install) :
                type == PassType.FREE ? context
                        .getString(R.string.v2_app_pass_price_free) : "";
    }
}
