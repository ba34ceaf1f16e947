/*
 * Persists download records in the download_list_new table, keyed by package name and version
 * code, and expiring key-value strings in the cache table, through the SQLite helper given to the
 * constructor. Every statement is built as a string, and text values pass through
 * AppUtil.escapeSingleQuotes before being wrapped in single quotes. Each database method catches
 * any Exception, prints it and falls back to null, -1 or doing nothing, so for lookups a failure
 * looks the same as a missing row. saveDownload, resetPendingStates and markMissingFiles move rows
 * between state values 0, 1 and 2.
 */
package cn.fendedex.gameclient.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fendedex.gameclient.cache.CacheEntry;
import cn.fendedex.gameclient.download.DownloadTask;
import cn.fendedex.gameclient.util.AppUtil;
import cn.fendedex.gameclient.util.NativeUtil;

import java.io.File;

public class DownloadDao {
    DatabaseHelper helper;

    public DownloadDao(DatabaseHelper helper) {
        this.helper = helper;
    }

    public SQLiteOpenHelper getHelper() {
        return this.helper;
    }

    /**
     * Streams every download row to the callback, newest timestamp first. The SELECT's column
     * order is the index order the callback reads, from 0 game_id through 14 category. An
     * exception from the callback is caught here and ends the walk early, and the cursor is still
     * closed.
     */
    public synchronized void queryAll(CursorCallback callback) {
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, file_length, state, game_type, category FROM download_list_new ORDER BY timestamp DESC", null);
            // moveToFirst is false on an empty table, so the callback is never called then.
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    callback.handleRow(cursor);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the row for one package version. The text is escaped, while version_code is an int
     * and goes in unquoted.
     */
    public void deleteDownload(String pkgName, int version_code) {
        try {
            this.helper.getWritableDatabase().execSQL(new StringBuilder("DELETE FROM download_list_new WHERE pkg_name='").append(AppUtil.escapeSingleQuotes(pkgName)).append('\'').append(" and version_code =" + version_code).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates only the columns whose argument is not -1 and chains them into one SET clause. With
     * downloadedBytes 500, fileLength 2000 and state -1 it runs SET downloaded_bytes=500,
     * file_length=2000 for the matching package and version.
     */
    public void updateProgress(String pkgName, int version_code, long downloadedBytes, long fileLength, int state) {
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            StringBuilder sb = null;
            // The first column that is not -1 starts the statement, and each later one adds a
            // comma-prefixed assignment.
            if (downloadedBytes != -1) {
                sb = new StringBuilder("UPDATE download_list_new SET downloaded_bytes=").append(downloadedBytes);
            }
            if (fileLength != -1) {
                if (sb != null) {
                    sb.append(", file_length=").append(fileLength);
                } else {
                    sb = new StringBuilder("UPDATE download_list_new SET file_length=").append(fileLength);
                }
            }
            if (state != -1) {
                if (sb != null) {
                    sb.append(", state=").append(state);
                } else {
                    sb = new StringBuilder("UPDATE download_list_new SET state=").append(state);
                }
            }
            // With all three arguments -1, no statement is built and nothing runs.
            if (sb != null) {
                sb.append(" WHERE pkg_name='").append(AppUtil.escapeSingleQuotes(pkgName)).append('\'').append(" and version_code =" + version_code);
                db.execSQL(sb.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a cache row with its absolute expiry in epoch seconds. INSERT OR REPLACE makes SQLite
     * delete any row that conflicts on a unique constraint before inserting, so a key the schema
     * keeps unique is overwritten.
     */
    public void putCache(String key, String value, long expireTime) {
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            key = AppUtil.escapeSingleQuotes(key);
            String escapedValue = AppUtil.escapeSingleQuotes(value);
            StringBuilder sb = AppUtil.obtainStringBuilder();
            sb.append("INSERT OR REPLACE INTO cache (key, value, expire_time) VALUES ").append("('").append(key).append("', '").append(escapedValue).append("', ").append(expireTime).append(')');
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Returns true when no row for this package and version existed yet, or when that could not be checked
    public synchronized boolean saveDownload(DownloadTask task) {
        boolean result = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db;
            StringBuilder sb;
            try {
                db = this.helper.getWritableDatabase();
                sb = AppUtil.obtainStringBuilder();
                sb.append("SELECT 1 FROM download_list_new WHERE pkg_name='").append(AppUtil.escapeSingleQuotes(task.pkgName)).append("' AND version_code=").append(task.versionCode);
                cursor = db.rawQuery(sb.toString(), null);
            } catch (Exception e) {
                // If the lookup cannot run, the task is reported as new and nothing is inserted.
                result = true;
                e.printStackTrace();
                return result;
            }
            try {
                // No first row means there is no record for this package and version yet.
                if (!cursor.moveToFirst() || cursor.isAfterLast()) {
                    result = true;
                } else {
                    // For an existing record the builder is reused. Every row of this package in
                    // state 2, whatever its version, is set to state 0, and false is returned
                    // without inserting.
                    sb.delete(0, sb.length());
                    sb.append("UPDATE download_list_new SET state=").append(0).append(" WHERE pkg_name='").append(AppUtil.escapeSingleQuotes(task.pkgName)).append("' AND state=").append(2);
                    db.execSQL(sb.toString());
                    return result;
                }
            } catch (Exception e) {
                result = true;
                e.printStackTrace();
                return result;
            }
            // Runs only where no row existed; a failure here does not change the result. OR
            // IGNORE makes SQLite skip, not fail, an insert that violates a uniqueness constraint.
            // downloaded_bytes, file_length and state are not written, so table defaults apply.
            try {
                sb.delete(0, sb.length());
                // version_code is written as quoted text, while game_id and game_type go in
                // unquoted. The column list and the order of the VALUES must stay in step.
                sb.append("INSERT OR IGNORE INTO download_list_new (game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, game_type, category) VALUES (").append(task.gameId).append(", '").append(AppUtil.escapeSingleQuotes(task.pkgName)).append("', '").append(AppUtil.escapeSingleQuotes(task.appName)).append("', '").append(AppUtil.escapeSingleQuotes(task.versionName)).append("', '").append(task.versionCode).append("', '").append(AppUtil.escapeSingleQuotes(task.downloadUrl)).append("', '").append(AppUtil.escapeSingleQuotes(task.destFile)).append("', '").append(AppUtil.escapeSingleQuotes(task.iconUrl)).append("', '").append(AppUtil.escapeSingleQuotes(task.iconDestFile)).append("', '").append(AppUtil.escapeSingleQuotes(task.sig)).append("', ").append(task.gameType).append(", '").append(AppUtil.escapeSingleQuotes(task.category)).append("')");
                db.execSQL(sb.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } finally {
            // Closes the cursor on every path, including the early returns above.
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Finds the row whose app_dest_path equals file, returns its package name and version code as
     * strings, and deletes every row with that path. It returns null when no row matches, or when
     * the query or the delete throws, even if a row was already read.
     */
    public String[] popByDestPath(String file) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT pkg_name, version_code FROM download_list_new WHERE app_dest_path='" + AppUtil.escapeSingleQuotes(file) + "'", null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                String pkgName = cursor.getString(0);
                // version_code is read as a string, so callers get "7" rather than the int 7.
                String versionCode = cursor.getString(1);
                db.execSQL("DELETE FROM download_list_new WHERE app_dest_path='" + AppUtil.escapeSingleQuotes(file) + "'");
                return new String[]{pkgName, versionCode};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row SQLite yields for the package, of any version, because the query has
     * no version filter and no ORDER BY. Returns null when there is no row or on error.
     */
    public DownloadTask findByPkg(String pkgName) {
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, file_length, state, game_type, category FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkgName) + "'", null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                int id = cursor.getInt(0);
                // The package name comes from the argument rather than column 1, which the WHERE
                // clause already makes equal.
                String pkg = pkgName;
                String name = cursor.getString(2);
                String versionName = cursor.getString(3);
                int versionCode = cursor.getInt(4);
                String url = cursor.getString(5);
                String dest = cursor.getString(6);
                String iconUrl = cursor.getString(7);
                String iconDest = cursor.getString(8);
                String sig = cursor.getString(9);
                long downloaded = cursor.getLong(10);
                long total = cursor.getLong(11);
                int state = cursor.getInt(12);
                return new DownloadTask(id, pkg, name, versionName, versionCode, url, dest, iconUrl, iconDest, sig, downloaded, total, state, cursor.getInt(13), cursor.getString(14));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Same read as findByPkg but pinned to one version; version_code comes from the argument
     * rather than column 4.
     */
    public DownloadTask findByPkgAndVersion(String pkgName, int version_code) {
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT game_id, pkg_name, app_name, version_name, version_code, app_url, app_dest_path, app_icon_url, app_icon_dest_path, signature, downloaded_bytes, file_length, state, game_type, category FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkgName) + "' and version_code=" + version_code, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                int game_id = cursor.getInt(0);
                String app_name = cursor.getString(2);
                String version_name = cursor.getString(3);
                String url = cursor.getString(5);
                String dest = cursor.getString(6);
                String iconUrl = cursor.getString(7);
                String iconDest = cursor.getString(8);
                String sig = cursor.getString(9);
                long downloaded = cursor.getLong(10);
                long total = cursor.getLong(11);
                int state = cursor.getInt(12);
                return new DownloadTask(game_id, pkgName, app_name, version_name, version_code, url, dest, iconUrl, iconDest, sig, downloaded, total, state, cursor.getInt(13), cursor.getString(14));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Moves every row in state 0 or 1 to state 2 in a single statement; rows in other states are
     * untouched.
     */
    public void resetPendingStates() {
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE download_list_new SET state=").append(2).append(" WHERE state=").append(0).append(" OR state=").append(1);
            db.execSQL(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans all rows and sets state 2 on each one whose app_dest_path NativeUtil.fileExists
     * reports as absent, with one UPDATE per row. Unlike removeMissingFiles, it keeps the rows in
     * the table.
     */
    public void markMissingFiles() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT pkg_name, version_code, app_dest_path FROM download_list_new", null);
            if (cursor.moveToFirst()) {
                StringBuilder sb = new StringBuilder();
                while (!cursor.isAfterLast()) {
                    String pkg = cursor.getString(0);
                    String ver = cursor.getString(1);
                    String dest = cursor.getString(2);
                    if (!NativeUtil.fileExists(dest)) {
                        // ver was read as a string from version_code and is appended unquoted.
                        sb.append("UPDATE download_list_new SET state=").append(2).append(" WHERE pkg_name='").append(AppUtil.escapeSingleQuotes(pkg)).append("' AND version_code=").append(ver);
                        db.execSQL(sb.toString());
                        // Clearing the builder after each update stops the next statement from
                        // being appended to the previous one.
                        sb.delete(0, sb.length());
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes one cache row by key, whatever its expiry.
     */
    public void deleteCache(String key) {
        try {
            this.helper.getWritableDatabase().execSQL("DELETE FROM cache WHERE key='" + AppUtil.escapeSingleQuotes(key) + "'");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns {state, version_code} for the matching row, so the second element matches the
     * argument. Returns null when there is no row or on error.
     */
    public int[] getStateAndVersion(String pkgName, int version_code) {
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT state, version_code FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkgName) + "' and version_code=" + version_code, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                return new int[]{cursor.getInt(0), cursor.getInt(1)};
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the row's state, or -1 when no row matches or the query fails.
     */
    public int getState(String pkgName, int version_code) {
        Cursor cursor = null;
        int state = -1;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT state FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkgName) + "' AND version_code=" + version_code, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                state = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return state;
    }

    /**
     * Uses the writable database because an expired row is deleted on read. Returns null for a
     * missing or expired key or on error, and otherwise a new CacheEntry.
     */
    public CacheEntry getCache(String key) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            String escapedKey = AppUtil.escapeSingleQuotes(key);
            cursor = db.rawQuery("SELECT value, expire_time FROM cache WHERE key='" + escapedKey + "'", null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                String value = cursor.getString(0);
                long expireTime = cursor.getLong(1);
                // Expiry is strict: a row with expire_time 500 is returned at second 500 and
                // deleted at second 501.
                if (expireTime < System.currentTimeMillis() / 1000) {
                    db.execSQL("DELETE FROM cache WHERE key='" + escapedKey + "'");
                    return null;
                }
                return new CacheEntry(value, expireTime);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Scans all rows and deletes each one whose app_dest_path does not exist according to
     * java.io.File, with one DELETE per row.
     */
    public void removeMissingFiles() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT pkg_name, version_code, app_dest_path FROM download_list_new", null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String pkg = cursor.getString(0);
                    String ver = cursor.getString(1);
                    String dest = cursor.getString(2);
                    // A NULL app_dest_path makes new File throw NullPointerException. It is caught
                    // outside the loop, which ends the scan for the remaining rows.
                    if (!new File(dest).exists()) {
                        db.execSQL("DELETE FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkg) + "' AND version_code=" + ver);
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the stored file_length for one package version, or -1 when no row matches or the
     * query fails. That is the same -1 that updateProgress treats as leave unchanged.
     */
    public long getFileLength(String pkgName, int version_code) {
        Cursor cursor = null;
        try {
            cursor = this.helper.getReadableDatabase().rawQuery("SELECT file_length FROM download_list_new WHERE pkg_name='" + AppUtil.escapeSingleQuotes(pkgName) + "' AND version_code=" + version_code, null);
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Deletes all cache rows whose expire_time is before the current second, the same cutoff
     * getCache applies to a single key.
     */
    public void deleteExpiredCache() {
        try {
            this.helper.getWritableDatabase().execSQL("DELETE FROM cache WHERE expire_time<" + (System.currentTimeMillis() / 1000));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
