package com.opera.max.pass;

import android.util.JsonReader;

import com.opera.max.util.JsonReaderUtils;

import java.io.IOException;

/**
 * The server's reminder for a pass running out: the text shown when the pass expires.
 */
public class MaxReminder {
    public final String message;

    private MaxReminder(String message) {
        this.message = message;
    }

    public static MaxReminder empty() {
        return new MaxReminder(null);
    }

    public boolean isEmpty() {
        return message == null;
    }

    /** Reads {"message": localized}; unknown fields are skipped. */
    public static MaxReminder parse(JsonReader reader, String language, String countryCode) throws IOException {
        String message = null;
        reader.beginObject();
        while (reader.hasNext()) {
            if (reader.nextName().equals("message")) {
                message = JsonReaderUtils.readLocalizedString(reader, language, countryCode, true);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return new MaxReminder(message);
    }
}
