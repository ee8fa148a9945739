/*
 * Keeps ad configuration and per-type ad entries as UTF-8 JSON files in an "adv" folder of
 * Volley's disk cache, one file per key, with the hashed key as the file name. Entries are looked
 * up by the string form of their type's mid, so saveCache must be given that same text for loadAdv
 * and hasCache to find the file.
 */
package com.meldabex.adv.data;

import android.content.Context;

import com.android.volley.RequestManager;
import com.meldabex.adv.core.entity.AdvConfig;
import com.meldabex.adv.core.model.AdvCacheEntry;
import com.meldabex.adv.core.model.AdvJsonParser;
import com.meldabex.adv.help.AdvType;
import com.meldabex.adv.util.CryptoUtils;
import com.meldabex.adv.util.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class AdvCache {
    /**
     * Any failure, such as a missing file or malformed JSON, is swallowed and the method returns
     * null.
     */
    static AdvConfig loadConfig(Context context, String str) {
        AdvConfig advConfig = null;
        try {
            byte[] readBytes = FileUtils.readBytes(getCacheFile(context, new StringBuilder().append(str).toString()));
            advConfig = AdvJsonParser.parseConfig(new JSONObject(new String(readBytes, "UTF-8")));
        } catch (Exception e) {
        }
        return advConfig;
    }

    static AdvCacheEntry loadAdv(Context context, AdvType advType) {
        AdvCacheEntry advCacheEntry;
        try {
            byte[] readBytes = FileUtils.readBytes(getCacheFile(context, new StringBuilder().append(advType.getMid()).toString()));
            advCacheEntry = AdvJsonParser.parseCacheEntry(new JSONObject(new String(readBytes, "UTF-8")));
            // The parsed entry is tagged with the type it was looked up by, because the stored
            // JSON is keyed only by mid.
            advCacheEntry.setAdvType(advType);
        } catch (Exception e) {
            advCacheEntry = null;
        }
        return advCacheEntry;
    }

    static void saveCache(Context context, String str, JSONObject jSONObject) {
        if (jSONObject != null) {
            File cacheFile = getCacheFile(context, new StringBuilder().append(str).toString());
            try {
                FileUtils.writeBytes(jSONObject.toString().getBytes("UTF-8"), cacheFile);
            } catch (UnsupportedEncodingException e) {
            }
        }
    }

    // Max age is in seconds and capped at seven days.
    static boolean isExpired(AdvCacheEntry advCacheEntry) {
        // The timestamp is compared with currentTimeMillis, so it is in milliseconds, and abs
        // counts a timestamp in the future as age too. Example: maxAge 3600 gives 3,600,000 ms, so
        // the entry expires once more than an hour lies between now and the timestamp. A null
        // entry always counts as expired.
        return advCacheEntry == null || Math.min(advCacheEntry.getMaxAge() * 1000L, 604800000L) < Math.abs(System.currentTimeMillis() - advCacheEntry.getTimestamp());
    }

    static boolean hasCache(Context context, AdvType advType) {
        File file = getCacheFile(context, new StringBuilder().append(advType.getMid()).toString());
        if (file != null) {
            return file.exists();
        }
        return false;
    }

    static File getCacheFile(Context context, String str) {
        File diskCacheDir = RequestManager.getDiskCacheDir(context, "adv");
        if (!diskCacheDir.exists()) {
            // The result of mkdirs is not checked, so a folder that cannot be created only shows
            // up later as a failed read or write.
            diskCacheDir.mkdirs();
        }
        return new File(diskCacheDir, toCacheKey(str));
    }

    static final String toCacheKey(String str) {
        // String.valueOf turns a null key into the text "null", so it hashes the same as that
        // string.
        return CryptoUtils.hashString(String.valueOf(str));
    }
}
