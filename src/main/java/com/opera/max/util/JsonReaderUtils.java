/*
 * Helpers that read one JSON value from an android.util.JsonReader and turn null, blank or badly
 * typed values into null or a default. Each helper consumes exactly one value, so the reader stays
 * positioned for the caller's next name. readLocalizedString builds on readNonEmptyString to
 * choose one entry from a map of localized strings.
 */
package com.opera.max.util;

import android.graphics.Color;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;

public class JsonReaderUtils {
    /**
     * A JSON null is consumed and gives null; strings are trimmed, and a blank one also gives
     * null. A non-string value such as an object makes nextString throw.
     */
    public static String readNonEmptyString(JsonReader reader) throws IOException {
        String result = null;
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
        } else {
            String string = reader.nextString().trim();
            result = string.isEmpty() ? null : string;
        }
        return result;
    }

    /**
     * Unlike readNonEmptyString, a value of the wrong type is skipped and yields defValue, as do
     * null and blank strings.
     */
    public static String readStringOr(JsonReader reader, String defValue) throws IOException {
        String result;
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            result = defValue;
        } else {
            try {
                result = reader.nextString().trim();
            } catch (IllegalStateException e) {
                reader.skipValue();
                result = "";
            }

            if (result.isEmpty()) {
                result = defValue;
            }
        }
        return result;
    }

    /**
     * A value that Color.parseColor rejects, or a null or blank value, gives def.
     */
    public static Integer readColor(JsonReader reader, Integer def) throws IOException {
        Integer color = null;
        String value = readNonEmptyString(reader);
        if (value != null) {
            try {
                color = Color.parseColor(value);
            } catch (IllegalArgumentException ignore) {
            }
        }

        if (color == null) {
            color = def;
        }

        return color;
    }

    /**
     * A value of a non-numeric type is skipped and gives defValue.
     */
    public static int readInt(JsonReader reader, int defValue) throws IOException {
        int result;
        try {
            result = reader.nextInt();
        } catch (IllegalStateException e) {
            reader.skipValue();
            result = defValue;
        }
        return result;
    }

    /**
     * Accepts a plain string or an object of name to string. An entry named excludeName wins
     * outright; otherwise, with allowFallback, the entry named locale wins, then the first
     * non-empty entry of any name. For example, {"fr":"Salut","de":"Hallo"} with locale "de" gives
     * "Hallo", and with locale "es" gives "Salut". Without allowFallback only excludeName can
     * match.
     */
    public static String readLocalizedString(JsonReader reader, String excludeName, String locale, boolean allowFallback) throws IOException {
        String result = null;
        String enValue = null;
        String localeValue = null;

        if (reader.peek() == JsonToken.NULL || reader.peek() == JsonToken.STRING) {
            // Plain string value
            result = readNonEmptyString(reader);
        } else {
            // Any locale that is not two characters long, such as "en_US" or null, is looked up as
            // "en".
            if (allowFallback && (locale == null || locale.length() != 2)) {
                locale = "en";
            }

            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();

                // Once the excludeName value is found, the remaining entries are still consumed so
                // that endObject succeeds.
                if (result != null) {
                    reader.skipValue();
                    continue;
                }

                String value = readNonEmptyString(reader);

                if (value == null) {
                    continue;
                }

                if (name.equals(excludeName)) {
                    // A value under this name takes precedence over all others
                    result = value;
                } else if (allowFallback) {
                    if (enValue == null) {
                        enValue = value;
                    }

                    if (localeValue == null && name.equals(locale)) {
                        localeValue = value;
                    }
                }
            }

            reader.endObject();

            if (result == null) {
                result = localeValue != null ? localeValue : enValue;
            }
        }

        return result;
    }

    /**
     * Expects the caller to have called beginObject already; skips the remaining entries and
     * consumes the closing brace.
     */
    public static void skipObject(JsonReader reader) throws IOException {
        while (reader.hasNext()) {
            reader.nextName();
            reader.skipValue();
        }
        reader.endObject();
    }
}
