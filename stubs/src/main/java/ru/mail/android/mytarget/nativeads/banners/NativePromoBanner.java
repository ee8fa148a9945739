/*
 * Stand-in for the myTarget SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package ru.mail.android.mytarget.nativeads.banners;

import ru.mail.android.mytarget.nativeads.models.ImageData;

/**
 * The ad NativePromoAd loaded; it has one picture, its icon, which serves as its image too.
 */
public class NativePromoBanner {
    private final String title;
    private final String description;
    private final String ctaText;
    private final String domain;
    private final ImageData icon;

    public NativePromoBanner(String title, String description, String ctaText, String domain, ImageData icon) {
        this.title = title;
        this.description = description;
        this.ctaText = ctaText;
        this.domain = domain;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getCtaText() {
        return ctaText;
    }

    public String getAdvertisingLabel() {
        return null;
    }

    public String getDomain() {
        return domain;
    }

    public float getRating() {
        return 0;
    }

    public ImageData getIcon() {
        return icon;
    }

    public ImageData getImage() {
        return icon;
    }
}
