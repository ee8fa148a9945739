package com.qihoo.security.lib.appbox.data.b;

import android.content.Context;
import android.net.Uri;

import com.qihoo.security.lib.appbox.data.d.b.AdEntry;

public class UrlBuilder {
    /**
     * The ad server's report url for an entry: command, type, entry id and the host package.
     */
    public static String build(Context context, AdEntry entry, String cmd, int type) {
        return Uri.parse(AdManager.InstanceHolder.instance.baseUrl + "report").buildUpon()
                .appendQueryParameter("cmd", cmd)
                .appendQueryParameter("type", String.valueOf(type))
                .appendQueryParameter("id", String.valueOf(entry.id))
                .appendQueryParameter("pkg", context.getPackageName())
                .build().toString();
    }
}
