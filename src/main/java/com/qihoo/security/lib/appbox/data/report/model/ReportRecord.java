/*
 * Holds one report row in memory. It is filled either from a module, type and result code or from
 * an ad entry, stamped with the current time, and turned into ContentValues keyed by the report
 * table's column names.
 */
package com.qihoo.security.lib.appbox.data.report.model;

import android.content.ContentValues;

import com.qihoo.security.lib.appbox.data.d.b.AdEntry;

import java.io.Serializable;

public final class ReportRecord implements Serializable {
  public int type;
  public String adid = "";
  public int mid;
  public int pid;
  public String p1 = "";
  public String p2 = "";
  public String c1 = "";
  public String c2 = "";
  public String c3 = "";
  public int cache;
  public int spid;
  public long period;
  public String pkg;
  public int code;
  public String t1;
  public String t2;

  /**
   * Sets only module id, type, result code and timestamp; the string fields keep their "" defaults
   * while pkg, t1 and t2 stay null.
   */
  public static ReportRecord obtain(int mid, int type, int resultCode) {
    ReportRecord record = new ReportRecord();
    record.mid = mid;
    record.type = type;
    record.code = resultCode;
    record.period = System.currentTimeMillis();
    return record;
  }

  /**
   * Each key equals its column name, so a null pkg, t1 or t2 is stored as SQL NULL.
   */
  public final ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("adid", adid);
    values.put("mid", mid);
    values.put("pid", pid);
    values.put("p1", p1);
    values.put("p2", p2);
    values.put("c1", c1);
    values.put("c2", c2);
    values.put("c3", c3);
    values.put("cache", cache);
    values.put("spid", spid);
    values.put("period", period);
    values.put("pkg", pkg);
    values.put("code", code);
    values.put("t1", t1);
    values.put("t2", t2);
    return values;
  }

  public static ReportRecord fromAdEntry(AdEntry adEntry, int type) {
    ReportRecord record = new ReportRecord();
    // source type 2 carries its own local ad data
    boolean local = adEntry.slotType == 2;
    record.type = type;
    // For a non-local entry the id is the slot type as text, so slotType 1 gives "1", and c1 to c3
    // and pkg become "". Only slot type 2 copies its local ad fields and sets cache to 1.
    record.adid = local ? adEntry.localAd.adId : String.valueOf(adEntry.slotType);
    record.mid = adEntry.placement.module.id;
    record.pid = adEntry.placement.id;
    record.p1 = adEntry.param1;
    record.p2 = adEntry.param2;
    record.c1 = local ? adEntry.localAd.extra1 : "";
    record.c2 = local ? adEntry.localAd.extra2 : "";
    record.c3 = local ? adEntry.localAd.extra3 : "";
    record.cache = local ? 1 : 0;
    record.spid = adEntry.spid;
    record.period = System.currentTimeMillis();
    record.t1 = adEntry.placement.tag1;
    record.t2 = adEntry.placement.tag2;
    record.pkg = local ? adEntry.localAd.packageName : "";
    return record;
  }
}
