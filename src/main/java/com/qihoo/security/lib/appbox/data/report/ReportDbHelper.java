/*
 * Opens a version-1 SQLite database and, on first creation, makes two tables: a report table whose
 * columns match the keys ReportRecord.toContentValues writes, and a second table of ad content
 * fields.
 */
package com.qihoo.security.lib.appbox.data.report;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ReportDbHelper extends SQLiteOpenHelper {
  public ReportDbHelper(Context context) {
    super(context, "l_a_b_s_r.db", null, 1);
  }

  @Override
  public final void onCreate(SQLiteDatabase db) {
    StringBuilder sql = new StringBuilder(512);
    // IF NOT EXISTS keeps the statement harmless if the table already exists; period stores the
    // record's millisecond timestamp and falls back to 0.
    sql.append("CREATE TABLE IF NOT EXISTS t_a_b_r (_id INTEGER PRIMARY KEY,type INTEGER NOT NULL DEFAULT 0,adid TEXT,mid INTEGER DEFAULT 0,pid INTEGER DEFAULT 0,p1 TEXT,p2 TEXT,c1 TEXT,c2 TEXT,c3 TEXT,cache TEXT,spid TEXT,period BIGINT NOT NULL DEFAULT 0,pkg TEXT,code")
        .append(" INTEGER DEFAULT 0,t1 TEXT,t2 TEXT);");
    db.execSQL(sql.toString());
    StringBuilder sb = new StringBuilder(512);
    sb.append("CREATE TABLE IF NOT EXISTS t_a_c (_id INTEGER PRIMARY KEY,cid INTEGER DEFAULT 0,adid TEXT,mid INTEGER DEFAULT 0,pid INTEGER DEFAULT 0,sid INTEGER DEFAULT 0,type INTEGER DEFAULT 0,url TEXT,title TEXT,icon_url TEXT,pic_url TEXT);");
    db.execSQL(sb.toString());
  }

  @Override
  public final void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
  }
}
