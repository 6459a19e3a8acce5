// Stand-in for the Stock app's providers, content://stock/quotes and content://stockset/settings,
// and for the device's customization provider, content://customization_settings/SettingTable/NAME
// (a blob column "value" per NAME), all in one SQLite database.
package com.htc.android.Stock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class StockProvider extends ContentProvider {
    public static final String AUTHORITIES = "stock;stockset;customization_settings";
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "stock.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE quotes (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT,"
                        + " _symbol TEXT, _price REAL DEFAULT 0, _change REAL DEFAULT 0,"
                        + " _percent REAL DEFAULT 0, _open REAL DEFAULT 0, _high REAL DEFAULT 0,"
                        + " _low REAL DEFAULT 0, _volume INTEGER DEFAULT 0, _link TEXT,"
                        + " _type INTEGER, _sequence REAL, _updatetime INTEGER)");
                db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, _name TEXT, _value TEXT)");
                db.execSQL("CREATE TABLE SettingTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (uri.getAuthority()) {
            case "stock":
                return "quotes";
            case "stockset":
                return "settings";
            case "customization_settings":
                return "SettingTable";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The customization row's NAME, the last part of its URI, or null. */
    private static String name(Uri uri) {
        return "SettingTable".equals(table(uri)) && uri.getPathSegments().size() > 1
                ? uri.getLastPathSegment() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String name = name(uri);
        if (name != null) {
            selection = DatabaseUtils.concatenateWhere(selection, "name=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { name });
        }
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        values = new ContentValues(values);
        if (name(uri) != null)
            values.put("name", name(uri));
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
