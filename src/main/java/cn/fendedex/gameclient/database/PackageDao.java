/*
 * Looks up one package in the pkgs table and turns its category, game id and type into a
 * ResourceInfo, returning null when there is no match or the query throws.
 */
package cn.fendedex.gameclient.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.fendedex.gameclient.model.ResourceInfo;
import cn.fendedex.gameclient.util.AppUtil;

public class PackageDao {

    PkgsDbHelperProvider helper;

    public PackageDao(PkgsDbHelperProvider helper) {
        this.helper = helper;
    }

    /**
     * Returns the field as its SQLiteOpenHelper supertype.
     */
    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    public ResourceInfo getPackageInfo(String pkg) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            pkg = AppUtil.escapeSingleQuotes(pkg);
            cursor = db.rawQuery("SELECT category, game_id, type FROM pkgs"
                    + " WHERE pkg_name='" + pkg + "'", null);
            // Only the first matching row is read; any further rows are ignored.
            if (cursor.moveToFirst() && !cursor.isAfterLast()) {
                final String category = cursor.getString(0);
                final int gameId = cursor.getInt(1);
                final int gameType = cursor.getInt(2);
                // The ResourceInfo gets pkg after escaping, not the string the caller passed.
                return new ResourceInfo(pkg, category, gameId, gameType);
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

}
