/*
 * Supplies the content-provider authority for report data, built once from the app's package name
 * and then cached, and the report table URI built from it.
 */
package com.qihoo.security.lib.appbox.data.report;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

public final class ReportContract {
  static String authority;

  public static String getAuthority(Context context) {
    if (TextUtils.isEmpty(authority)) {
      authority = context.getPackageName() + ".appbox.stat.report";
    }
    return authority;
  }

  public static final class ReportColumns implements BaseColumns {
    /**
     * The URI is built when ReportColumns is first loaded, from whatever authority holds then, so
     * getAuthority must have run before.
     */
    public static final Uri contentUri = Uri.parse("content://" + authority + "/report");
  }
}
