package com.opera.max.pass;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * A pass icon: either built into the app (one drawable per size and validity) or a remote logo
 * fetched by LogoCache, whose key is its URL template.
 */
public class PassConstants {

    public enum PassSize {
        TINY,
        SMALL,
        MEDIUM,
        LARGE,
        LARGE_DOUBLE_WIDTH
    }

    public enum PassValidity {
        VALID,
        EXPIRED;

        public boolean isExpired() {
            return this == EXPIRED;
        }
    }

    public enum Source {
        BUILT_IN,
        REMOTE;

        public boolean isBuiltIn() {
            return this == BUILT_IN;
        }

        public boolean isRemote() {
            return this == REMOTE;
        }
    }

    private final Source source;
    private final String url;
    private final int[] validIcons;
    private final int[] expiredIcons;

    /** Built-in icon: the drawables for TINY, SMALL, MEDIUM, LARGE, LARGE_DOUBLE_WIDTH, valid then expired. */
    public PassConstants(int validTiny, int validSmall, int validMedium, int validLarge, int validDouble,
                         int expiredTiny, int expiredSmall, int expiredMedium, int expiredLarge, int expiredDouble) {
        source = Source.BUILT_IN;
        url = null;
        validIcons = new int[] {validTiny, validSmall, validMedium, validLarge, validDouble};
        expiredIcons = new int[] {expiredTiny, expiredSmall, expiredMedium, expiredLarge, expiredDouble};
    }

    /** Remote logo, named by its URL template. */
    public PassConstants(String url) {
        source = Source.REMOTE;
        this.url = url;
        validIcons = null;
        expiredIcons = null;
    }

    public Source getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    /** The built-in drawable for a size and validity; null for a remote logo. */
    public Drawable getDrawable(Context context, PassSize size, PassValidity validity) {
        if (!source.isBuiltIn()) {
            return null;
        }
        int[] icons = validity.isExpired() ? expiredIcons : validIcons;
        return context.getResources().getDrawable(icons[size.ordinal()]);
    }
}
