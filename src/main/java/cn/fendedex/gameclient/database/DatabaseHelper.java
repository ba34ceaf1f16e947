/*
 * Keeps the app's local SQLite schema: the constructor fixes the file name and schema version 2,
 * onCreate builds five tables on a fresh database, and onUpgrade runs the same five create
 * statements before checking for a version-1 download table. Every statement uses IF NOT EXISTS,
 * so running them on a database that already has the tables leaves those tables and their rows as
 * they are. The only state kept outside the database is a boolean in the FendeDexClient shared
 * preferences, which is set during a 1-to-2 upgrade.
 */
package cn.fendedex.gameclient.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens fendedex.db at schema version 2 and creates the tables for downloads, bookmarks, favorites,
 * cache and ignored upgrades.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Read only when the constructor runs, so changing it affects helpers built afterwards, not
     * ones already open.
     */
    public static String databaseName = "fendedex.db";

    /**
     * Kept only so onUpgrade can reach shared preferences.
     */
    private Context context;

    public DatabaseHelper(final Context context) {
        super(context, databaseName, null, 2);
        this.context = context;
    }

    private void createDownloadListTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS download_list_new (id INTEGER,game_id int, pkg_name text, app_name text"
                + ", version_name text, version_code int, app_url text, app_dest_path text"
                + ", app_icon_url text, app_icon_dest_path text, signature text"
                + ", downloaded_bytes int DEFAULT 0, file_length int DEFAULT 0, state int DEFAULT 0"
                + ", timestamp DATETIME DEFAULT (datetime('now', 'localtime')), game_type tinyint, category text, primary key (id))");
    } 
     
	private void createBookmarksTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS bookmarks (_id integer primary key AUTOINCREMENT, title text, url text, url_hash text, timestamp DATETIME DEFAULT (datetime('now', 'localtime')))");
		// The unique index makes a second insert with an existing url_hash fail, so there is at
		// most one bookmark per hash.
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS bookmarks_url_hash_idx ON bookmarks(url_hash)");
	}

    private void createFavoritesTable(final SQLiteDatabase db) {
        // game_id is the key, so each game has at most one favorite row.
        db.execSQL("CREATE TABLE IF NOT EXISTS favorites(game_id int primary key, title text, version_name text, version_code int, url text, app_url text, app_icon_url text, file_length int, game_type tinyint, category text, timestamp DATETIME DEFAULT (datetime('now', 'localtime')))");
    }
	
	private void createCacheTable(final SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS cache(key text, value text, expire_time DATETIME DEFAULT (datetime('now', 'localtime')), primary key (key))");
	}

    private void createIgnoreUpgradeTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS ignore_upgrade(pkg_name text primary key)");
    }

	@Override
	public void onCreate(final SQLiteDatabase db) {
        createDownloadListTable(db);
		createBookmarksTable(db);
        createFavoritesTable(db);
		createCacheTable(db);
        createIgnoreUpgradeTable(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        createDownloadListTable(db);
		createBookmarksTable(db);
        createFavoritesTable(db);
		createCacheTable(db);
        createIgnoreUpgradeTable(db);

        Cursor cursor = null;
        if (oldVersion == 1 && newVersion == 2) {
            // If the old download_list table is present, flag it so its rows are migrated later
            try {
                // count(*) always yields one row, so moveToFirst succeeds even when the old table
                // is empty. If the table does not exist, rawQuery throws, the catch below swallows
                // it and no flag is written.
                cursor = db.rawQuery("SELECT count(*) from download_list", null);
                if (cursor.moveToFirst()) {
                    SharedPreferences preferences = this.context.getSharedPreferences(
                            "FendeDexClient", Context.MODE_PRIVATE);
                    preferences.edit().putBoolean("pref_need_upgrade_download_list_table", true).commit();
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
	}

}
