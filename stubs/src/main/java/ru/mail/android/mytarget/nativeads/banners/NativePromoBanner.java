/*
 * Stand-in for the myTarget SDK (not available here): a plain stand-in that loads nothing from a network
 * and answers through the callbacks the code registers. Only the members the app calls.
 */
package ru.mail.android.mytarget.nativeads.banners;

import ru.mail.android.mytarget.nativeads.models.ImageData;

public class NativePromoBanner {
    private String title;
    private String description;
    private String ctaText;
    private String advertisingLabel;
    private String domain;
    private float rating;
    private ImageData icon;
    private ImageData image;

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
        return advertisingLabel;
    }

    public String getDomain() {
        return domain;
    }

    public float getRating() {
        return rating;
    }

    public ImageData getIcon() {
        return icon;
    }

    public ImageData getImage() {
        return image;
    }
}
