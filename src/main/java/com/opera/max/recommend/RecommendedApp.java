/*
 * Holds one recommended app parsed from a JSON object, plus a mutable count of how often it has
 * been handed out. Ordering compares that count, so sorting puts the least-shown apps first.
 */
package com.opera.max.recommend;

import android.text.TextUtils;
import android.util.JsonReader;

import com.opera.max.util.JsonReaderUtils;

import java.io.IOException;

public final class RecommendedApp implements Comparable<RecommendedApp> {
    public final String packageName;
    public final String name;
    public final float savings;
    public final String iconUrl;
    public final String installUrl;

    /**
     * Package-private, raised by RecommendedAppsManager.takeApps each time the app is returned.
     */
    int shownCount;

    @Override
    public int compareTo(RecommendedApp another) {
        return compareByShownCount(another);
    }

    public int compareByShownCount(RecommendedApp another) {
        // Ascending order: an app shown 2 times sorts before one shown 5 times (2 - 5 = -3).
        return shownCount - another.shownCount;
    }

    /**
     * Reads exactly one JSON object from the reader, skipping unknown keys. Throws IOException
     * when the package name, name or icon is missing or empty.
     */
    RecommendedApp(JsonReader reader) throws IOException {
        String packageName = null;
        String name = null;
        String rawSavings = null;
        String iconUrl = null;
        String installUrl = null;

        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            if ("app_package".equals(key)) {
                packageName = JsonReaderUtils.readNonEmptyString(reader);
            } else if ("app_name".equals(key)) {
                name = JsonReaderUtils.readNonEmptyString(reader);
            } else if ("savings".equals(key)) {
                rawSavings = JsonReaderUtils.readNonEmptyString(reader);
            } else if ("icon".equals(key)) {
                iconUrl = JsonReaderUtils.readNonEmptyString(reader);
            } else if ("install_url".equals(key)) {
                installUrl = JsonReaderUtils.readNonEmptyString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();

        if (TextUtils.isEmpty(packageName)) {
            throw new IOException("RecommendedApp.packageName is empty.");
        }
        this.packageName = packageName;

        if (TextUtils.isEmpty(name)) {
            throw new IOException("RecommendedApp.name is empty.");
        }
        this.name = name;

        // A missing savings value makes parseFloat throw NullPointerException, and a non-numeric
        // one throws NumberFormatException.
        savings = Float.parseFloat(rawSavings);

        if (TextUtils.isEmpty(iconUrl)) {
            throw new IOException("RecommendedApp.iconUrl is empty.");
        }
        this.iconUrl = iconUrl;

        // The install URL is optional and stays null when absent.
        this.installUrl = installUrl;
    }
}
