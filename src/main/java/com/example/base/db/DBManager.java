/*
 * Stores key/value settings and print records in SQLite through static helpers. Each helper opens
 * a fresh DBManager, runs one query or insert and closes it again. Every helper takes its context
 * from Global, so they work only after Global.init has run. All writes go through one insert path
 * that replaces a row on conflict, which makes setOtherConfig an upsert keyed by key.
 */
package com.example.base.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.base.util.Global;

/**
 * 本地数据库：配置项(other_config)和打印记录(print_record)
 */
public class DBManager extends SQLiteOpenHelper {

    private DBManager(Context context) {
        // Database version 1; onUpgrade is empty, so raising this number leaves the existing
        // tables unchanged.
        super(context, "gw_print.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE other_config (key TEXT PRIMARY KEY, value TEXT)");
        // AUTOINCREMENT gives rows ascending ids, and time holds the epoch milliseconds written by
        // savePrintRecord.
        db.execSQL("CREATE TABLE print_record (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void setOtherConfig(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        insert("other_config", values);
    }

    /** 配置项的值；没有时取字符串资源 defaultRes */
    public static String getOtherConfig(String key, int defaultRes) {
        Context context = Global.getAppContext();
        DBManager helper = new DBManager(context);
        try (Cursor cursor = helper.getReadableDatabase().query("other_config", new String[]{"value"}, "key=?",
                new String[]{key}, null, null, null)) {
            // With no row for key, the string resource defaultRes is returned instead;
            // BaseRequestor, for example, falls back to server_url for serverUrl.
            return cursor.moveToFirst() ? cursor.getString(0) : context.getString(defaultRes);
        } finally {
            helper.close();
        }
    }

    public static void savePrintRecord(int type) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("time", System.currentTimeMillis());
        insert("print_record", values);
    }

    private static void insert(String table, ContentValues values) {
        DBManager helper = new DBManager(Global.getAppContext());
        try {
            // CONFLICT_REPLACE deletes any row with the same primary key before inserting;
            // print_record rows never carry an id, so each call adds a new row.
            helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            helper.close();
        }
    }
}
