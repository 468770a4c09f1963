/*
 * Stand-in for the Cocos2d-x engine's local storage: a key/value table in an SQLite database of
 * the app, the store that the game's scripts and this Java side share.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class Cocos2dxLocalStorage {
    private static Context context;
    private static SQLiteDatabase database;
    private static String tableName;

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Opens (or creates) the database and its table. Returns false when that fails.
     */
    public static boolean init(String dbName, String table) {
        try {
            if (database != null) {
                database.close();
            }
            database = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            tableName = table;
            database.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (key TEXT PRIMARY KEY, value TEXT)");
            return true;
        } catch (Exception e) {
            Log.e("cocos2d-x", "Local storage init failed: " + e);
            database = null;
            return false;
        }
    }

    public static String getItem(String key) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM " + tableName + " WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void setItem(String key, String value) {
        database.execSQL("REPLACE INTO " + tableName + " (key, value) VALUES (?, ?)", new Object[]{key, value});
    }
}
