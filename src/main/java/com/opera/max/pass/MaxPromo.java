package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.util.JsonReaderUtils;

import java.io.IOException;

/**
 * A promotion the server attaches to a pass: a text in the user's language, and an optional link.
 */
public class MaxPromo {
    public final String text;
    public final String url;

    private MaxPromo(String text, String url) {
        this.text = text;
        this.url = url;
    }

    public static MaxPromo empty() {
        return new MaxPromo(null, null);
    }

    public boolean isEmpty() {
        return text == null;
    }

    /** Reads {"text": localized, "url": "..."}; unknown fields are skipped. */
    public static MaxPromo parse(JsonReader reader, String language, String countryCode) throws IOException {
        String text = null;
        String url = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("text")) {
                text = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else if (name.equals("url")) {
                url = JsonReaderUtils.readNonEmptyString(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new MaxPromo(text, url);
    }
}
