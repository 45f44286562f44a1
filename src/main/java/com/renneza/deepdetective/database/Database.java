package com.renneza.deepdetective.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.spyware.Spyware;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored spyware signatures (SQLite), with the version of the list and the time of the last
 * check. DeepDetective makes the one instance; the static getters reach it through DeepDetective.
 */
public class Database extends SQLiteOpenHelper {

    private static final String NAME = "deepdetective.db";
    private static final int SCHEMA = 1;

    // Version until the first list is stored; ActivityDeepDetective compares with it.
    private static final String NO_VERSION = "dd-live-0";
    private static final String KEY_VERSION = "version";
    private static final String KEY_LAST_CHECK = "last_check";

    public Database(Context context) {
        super(context, NAME, null, SCHEMA);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE spyware (_id INTEGER PRIMARY KEY AUTOINCREMENT, malware_name TEXT NOT NULL, package_name TEXT NOT NULL, sha256 TEXT NOT NULL)");
        db.execSQL("CREATE INDEX spyware_package ON spyware (package_name)");
        db.execSQL("CREATE TABLE info (name TEXT PRIMARY KEY, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static Database of(Context context) {
        return DeepDetective.initialize(context).database();
    }

    /**
     * The version of the stored signature list, "dd-live-0" before any download.
     */
    public static String getVersion(Context context) {
        String version = of(context).readInfo(KEY_VERSION);
        return version == null ? NO_VERSION : version;
    }

    /**
     * Millisecond time of the last check with the server, 0 before the first.
     */
    public static long getLastCheck(Context context) {
        String lastCheck = of(context).readInfo(KEY_LAST_CHECK);
        return lastCheck == null ? 0 : Long.parseLong(lastCheck);
    }

    private String readInfo(String name) {
        Cursor cursor = getReadableDatabase().query("info", new String[]{"value"}, "name = ?", new String[]{name}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static void writeInfo(SQLiteDatabase db, String name, String value) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("value", value);
        db.insertWithOnConflict("info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void setLastCheck(long time) {
        writeInfo(getWritableDatabase(), KEY_LAST_CHECK, String.valueOf(time));
    }

    /**
     * Replaces all stored entries and the version in one transaction, so a failure leaves the old
     * list and version as they were.
     */
    public void replaceEntries(String version, List<Spyware> entries) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("spyware", null, null);
            for (Spyware spyware : entries) {
                ContentValues values = new ContentValues();
                values.put("malware_name", spyware.getMalwareName());
                values.put("package_name", spyware.getPackageName());
                values.put("sha256", spyware.getSha256());
                db.insertOrThrow("spyware", null, values);
            }
            writeInfo(db, KEY_VERSION, version);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The entries stored for the given package name.
     */
    public List<Spyware> getEntries(String packageName) {
        List<Spyware> result = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("spyware", new String[]{"malware_name", "package_name", "sha256"}, "package_name = ?", new String[]{packageName}, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                result.add(new Spyware(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return result;
    }
}
