/*
 * Answers every lookup from the Properties and image directory it was built with, through three
 * private helpers: text for strings, color for colours and image for PNG drawables. A missing or
 * empty value, a colour string that Color.parseColor rejects, or a missing directory, missing file
 * or undecodable file all count as absent. The getter then returns its default, or null for the
 * icon getters. Nothing is cached, so each image getter decodes its file again on every call.
 */
package com.opera.max;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.File;
import java.util.Properties;

/**
 * An operator's co-branding as CoBrandingManager unpacks it from a co-branding archive: texts
 * and colours from its properties, images (PNG files named after their role) from its
 * directory. The default (no co-branding) has no hash, no texts and no images; every getter
 * returns the caller's default where the co-branding has nothing.
 */
public class OperatorInfo {
    // Property keys of the co-branding archive.
    public static final String KEY_NAME = "name";
    public static final String KEY_OPERATOR_NAME = "operator_name";
    public static final String KEY_TITLE = "title";
    public static final String KEY_FIRST_TEXT = "text_1";
    public static final String KEY_SECOND_TEXT = "text_2";
    public static final String KEY_FAQ_URL = "faq_url";
    public static final String KEY_FOREGROUND_COLOR = "foreground_color";
    public static final String KEY_BACKGROUND_COLOR = "background_color";

    // Image files of the co-branding archive.
    public static final String IMAGE_LOGO = "logo.png";
    public static final String IMAGE_LOGO_WITH_NAME = "logo_with_name.png";
    public static final String IMAGE_INACTIVE_LOGO = "logo_inactive.png";
    public static final String IMAGE_FALLBACK_LOGO = "logo_fallback.png";
    public static final String IMAGE_MAIN_ICON = "icon_main.png";
    public static final String IMAGE_FIRST_ICON = "icon_1.png";
    public static final String IMAGE_SECOND_ICON = "icon_2.png";

    /**
     * Null only for the default info; isValid tests nothing else.
     */
    private final String hash;
    private final Properties properties;
    private final File imageDir;

    /**
     * hash null, empty properties and no directory make the default (not co-branded) info.
     */
    public OperatorInfo(String hash, Properties properties, File imageDir) {
        this.hash = hash;
        // A null properties becomes an empty set so text and color can query it without null
        // checks; a non-null one is kept by reference, so later changes to it show through here.
        this.properties = properties != null ? properties : new Properties();
        this.imageDir = imageDir;
    }

    public String getHash() {
        return hash;
    }

    /**
     * A co-branding loaded from an archive (the default is not).
     */
    public boolean isValid() {
        return hash != null;
    }

    public boolean isCoBranded() {
        // Needs both a hash and a non-empty name, so a loaded archive with no name property is
        // valid but not co-branded.
        return isValid() && !TextUtils.isEmpty(properties.getProperty(KEY_NAME));
    }

    public String getName(String def) {
        return text(KEY_NAME, def);
    }

    public String getOperatorName(String def) {
        return text(KEY_OPERATOR_NAME, def);
    }

    public String getTitle(String def) {
        return text(KEY_TITLE, def);
    }

    public String getFirstText(String def) {
        return text(KEY_FIRST_TEXT, def);
    }

    public String getSecondText(String def) {
        return text(KEY_SECOND_TEXT, def);
    }

    public String getFaqUrl(String def) {
        return text(KEY_FAQ_URL, def);
    }

    public boolean hasCustomColors() {
        // Both colours must parse; with only one usable colour this is false, even though that
        // colour's getter still returns it.
        return color(KEY_FOREGROUND_COLOR) != null && color(KEY_BACKGROUND_COLOR) != null;
    }

    public int getForegroundColor(int def) {
        Integer color = color(KEY_FOREGROUND_COLOR);
        return color != null ? color : def;
    }

    public int getBackgroundColor(int def) {
        Integer color = color(KEY_BACKGROUND_COLOR);
        return color != null ? color : def;
    }

    public Drawable getLogo(Drawable def) {
        return image(IMAGE_LOGO, def);
    }

    public Drawable getLogoWithName(Drawable def) {
        return image(IMAGE_LOGO_WITH_NAME, def);
    }

    public Drawable getInactiveLogo(Drawable def) {
        return image(IMAGE_INACTIVE_LOGO, def);
    }

    public Drawable getFallbackLogo(Drawable def) {
        return image(IMAGE_FALLBACK_LOGO, def);
    }

    /**
     * Unlike the logo getters, the icon getters take the caller's Resources and return null
     * instead of a default when the image is absent.
     */
    public Drawable getMainIcon(Resources resources) {
        return image(resources, IMAGE_MAIN_ICON);
    }

    public Drawable getFirstIcon(Resources resources) {
        return image(resources, IMAGE_FIRST_ICON);
    }

    public Drawable getSecondIcon(Resources resources) {
        return image(resources, IMAGE_SECOND_ICON);
    }

    private String text(String key, String def) {
        String value = properties.getProperty(key);
        // A key that is present but has an empty value still yields def.
        return TextUtils.isEmpty(value) ? def : value;
    }

    private Integer color(String key) {
        String value = properties.getProperty(key);
        if (TextUtils.isEmpty(value))
            return null;
        try {
            // Accepts forms such as "#RRGGBB" and "#AARRGGBB"; for example "#FF0000" gives
            // 0xFFFF0000. Any other form throws IllegalArgumentException, which is caught below so
            // that a malformed colour reads as absent.
            return Color.parseColor(value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Drawable image(String fileName, Drawable def) {
        // Uses the application's Resources, so the default-taking getters need no Context from the
        // caller.
        Drawable drawable = image(BoostApplication.getAppContext().getResources(), fileName);
        return drawable != null ? drawable : def;
    }

    private Drawable image(Resources resources, String fileName) {
        if (imageDir == null)
            return null;
        File file = new File(imageDir, fileName);
        // isFile is false both for a missing entry and for a directory with that name.
        if (!file.isFile())
            return null;
        // decodeFile returns null for a file it cannot decode, and that null passes through.
        // Wrapping the bitmap with resources gives the drawable that display's density for
        // scaling.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap != null ? new BitmapDrawable(resources, bitmap) : null;
    }
}
