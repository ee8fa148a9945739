/*
 * Content provider over one SQLite table. Every query, insert, update and delete goes to t_a_b_r
 * whatever the uri, with selection, arguments and ordering passed through unchanged. The database
 * helper is made in onCreate, before any call reaches these methods.
 */
package com.qihoo.security.lib.appbox.data.report;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The report database behind ReportContract's authority; the "report" path is table t_a_b_r.
 */
public class ReportProvider extends ContentProvider {
    private static final String TABLE = "t_a_b_r";

    private ReportDbHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = new ReportDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/report";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which becomes a null uri. Otherwise the new
        // row id is appended, e.g. id 12 gives the given uri plus /12.
        long id = dbHelper.getWritableDatabase().insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed. A null selection removes every row.
        return dbHelper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed.
        return dbHelper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
